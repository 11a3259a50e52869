/*
 * Gives screens two ad calls, one to fill a container and one to refresh, and both return without
 * doing anything.
 */
package com.zalvania.lgunafflma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it leaves the ad container empty.
 */
public final class AdLoader {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
