/*
 * Acts as the test device's system side for services. service() keeps one controller per service
 * class. startService delivers an intent straight to onStartCommand with a rising start id.
 * runStartedServices repeatedly idles the main looper, ends IntentServices that stopped themselves
 * after their last start, and feeds in intents the app queued with Context.startService. await
 * polls a condition while that loop runs, and install must run first in each test to reset the
 * shared state and wire up storage, the media store, the MediaPlayer and the bound player service.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does for the app and Robolectric doesn't: it runs the services that the app
 * starts, binds the player service, tells the MediaPlayer how long each track is, mounts the
 * external storage and stands in for the media store (MediaStoreStandIn). A started service keeps running; an IntentService ends
 * when it has stopped itself after its last intent. ExampleWeb answers for the example hosts of
 * the app's data.
 */
final class Host {
    /**
     * The length of every track that the MediaPlayer plays.
     */
    static final int TRACK_LENGTH = 10000;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the start id each service was last started with; a stopSelf must carry this id for the
     * service to end.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Every intent that a service was started with.
     */
    static final List<Intent> started = new ArrayList<>();
    /**
     * Never reset, so ids keep rising across all services and all tests.
     */
    private static int startId;
    static MediaStoreStandIn mediaStore;

    static void install() throws ReflectiveOperationException, IOException {
        running.clear();
        started.clear();
        // Each test is a new process: the broadcast manager of the last one goes with it.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ExampleWeb.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Every data source reports a length of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
        // The app's bindService gets this same AudioService, because its binder is registered for
        // the component, and tests reach the same object through service().
        AudioService service = service(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Keyed by class name: a service is created, with onCreate, on first use and reused until
        // stopService.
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
            started.add(intent);
            // Ids are counted across all services; for example, with the counter at 0, starting A,
            // then B, then A gives A the ids 1 and 3, and only a stop with id 3 ends A.
            lastStartIds.put(type.getName(), ++startId);
            // Flags are 0, as for a first delivery, and the call runs on the test thread.
            service(type).onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper and the services that the app started, until nothing is left to do.
     */
    static void runStartedServices() {
        // Bounded at 100 rounds; once the limit is reached it returns, even if intents are still
        // queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because stopService removes entries from running.
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                ShadowService shadow = shadowOf(service);
                // As with stopSelf(startId), a stop that carries an older id leaves the service
                // running, since a later intent is still to be handled.
                if (service instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(name)) {
                    stopService(service.getClass());
                }
            }
            // Intents the app started with Context.startService wait in the application shadow
            // until they are taken here, one per round.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            startService(intent);
        }
    }

    /**
     * Runs the app until the IntentServices have done their work.
     */
    static void awaitServices() {
        // Holds once every IntentService has stopped itself after its last start and been removed.
        await(() -> running.values().stream().noneMatch(controller -> controller.get() instanceof IntentService));
    }

    /**
     * Runs the app until done holds: services and tasks work on their own threads and post their
     * results to the main looper.
     */
    static void await(BooleanSupplier done) {
        // The limit is ten seconds, and the 5 ms sleep lets worker threads make progress between
        // rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Checked after the round, so results posted to the main looper have already been
            // handled.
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
