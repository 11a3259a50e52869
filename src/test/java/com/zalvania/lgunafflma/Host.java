package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does for the app and Robolectric doesn't: it runs the services that the app
 * starts, binds the player service, and tells the MediaPlayer how long each track is. A service
 * keeps running between starts; an IntentService handles its intent and ends. The example hosts of
 * the app's data are answered by ExampleWeb.
 */
final class Host {
    /**
     * The length of every track that the MediaPlayer plays.
     */
    static final int TRACK_LENGTH = 10000;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    static void reset() {
        running.clear();
    }

    static void install() throws IOException {
        reset();
        ExampleWeb.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
        AudioService service = service(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    static void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    static void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the started services and the main looper until nothing is left to do.
     */
    static void runStartedServices() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            startService(intent);
        }
    }

    /**
     * Runs the app until done holds: background tasks post their results to the main looper.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
