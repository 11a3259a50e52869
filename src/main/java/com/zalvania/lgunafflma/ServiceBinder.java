/*
 * Wraps a service in a weak reference read through serviceReference; get() returns null once the
 * service is collected.
 */
package com.zalvania.lgunafflma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services; clients take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
