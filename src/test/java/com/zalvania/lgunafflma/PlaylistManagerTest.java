/*
 * Runs each playlist manager service, one per screen name plus some extra names, through its LOAD,
 * EXPAND, SAVE and CANCEL actions and checks the local broadcasts it sends back. setUp resolves
 * the manager class from the name, registers a receiver that records each broadcast as its last
 * action segment plus any STATUS extra, and seeds the manager's static Playlist fields with an
 * empty placeholder. start builds the action intent with the file name, the resource ids of
 * Audio271155's track arrays and the save-after-expanding flag. received drains the recorded
 * broadcasts as one string, so each assertion sees only what the latest steps sent.
 */
package com.zalvania.lgunafflma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every PlaylistManager loads, expands, saves and cancels when started with its intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key; unlike the action and broadcast names it holds no screen name,
     * so prefix() is not used for extras.
     */
    private static final String EXTRA = "com.zalvania.lgunafflma.PlaylistManager.extra.";
    private final String name;
    /**
     * Broadcasts in arrival order, each as for example "PLAYLIST_NOT_LOADED NOT_FOUND"; received()
     * empties it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Class<?> manager;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Copies Screen.ALL into a new list, so the names added below never change the shared
        // list.
        List<Object[]> managers = new ArrayList<>(Screen.ALL);
        // The managers whose screens are absent from the app.
        for (String number : new String[]{"156", "158", "161", "174", "175", "185", "203", "204", "212", "216", "224"}) {
            // Each becomes a name such as "Audio271156" and runs through the same steps as the
            // screens.
            managers.add(new Object[]{"Audio271" + number});
        }
        return managers;
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Class.forName throws ClassNotFoundException when a name has no matching _PlaylistManager
        // class, so that run fails in setUp.
        manager = Class.forName("com.zalvania.lgunafflma." + name + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // Builds names such as
        // com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_LOADED, since
        // each manager sends under its own name.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + action);
        }
        // An intent matches only if the filter holds all of its categories, so this keeps
        // broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy ".*\\." strips everything up to the last dot, leaving for example
                // "ERROR", and " CANCELLED_EXPANDING" is appended only when a STATUS extra is
                // present.
                broadcasts.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
        // The playlist that the screen would hand over before an EXPAND: an empty one with its key.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The key follows the name, for example "Audio271155/playlist".
        placeholder.key = name + "/playlist";
        for (Field field : manager.getDeclaredFields()) {
            // Fields are matched by type and staticness, not by name, and setAccessible lets a
            // private field be written.
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, placeholder.build());
            }
        }
    }

    private String prefix() {
        return "com.zalvania.lgunafflma." + name + ".PlaylistManager.";
    }

    private void start(String action, boolean await) {
        // An explicit intent: the action plus the manager class as component, so startService
        // reaches that manager directly.
        Intent intent = new Intent(prefix() + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Always Audio271155's arrays, whatever name runs: TRACK_TYPES maps to
            // Audio271155_track_types, the others to their lower-case kind, such as
            // Audio271155_track_files.
            String array = "Audio271155_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
            // getIdentifier returns 0 when no such array exists.
            intent.putExtra(EXTRA + kind + "_RES_ID", RuntimeEnvironment.getApplication().getResources().getIdentifier(array, "array", "com.zalvania.lgunafflma"));
        }
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        RuntimeEnvironment.getApplication().startService(intent);
        // With await false the intent stays queued, so the caller can slip another intent in
        // before it is handled.
        if (await) {
            Host.awaitServices();
        }
    }

    private String received() {
        // List.toString gives for example "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", the form the
        // assertions compare against.
        String text = broadcasts.toString();
        broadcasts.clear();
        return text;
    }

    @Test
    public void loadExpandSaveAndCancel() throws Exception {
        start("LOAD", true);
        // No playlist file exists yet, so the first LOAD reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", received());
        start("EXPAND", true);
        // SAVE_AFTER_EXPANDING makes the expansion also write the file, which is why the next LOAD
        // succeeds.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received());
        start("LOAD", true);
        assertEquals("[PLAYLIST_LOADED]", received());
        start("SAVE", true);
        assertEquals("[PLAYLIST_SAVED]", received());

        // A one-count gate, counted down only after the CANCEL has run; the request count read
        // next lets the wait below see the expansion's request arrive.
        ExampleWeb.gate = new CountDownLatch(1);
        int requests = ExampleWeb.requests.get();
        start("EXPAND", false);
        // Returns once the request count rises above the value read before, that is once the
        // expansion has asked for its feed.
        Host.await(() -> ExampleWeb.requests.get() > requests);
        start("CANCEL", false);
        // The cancel reaches the manager while the expansion still waits for the feed.
        Host.runStartedServices();
        ExampleWeb.gate.countDown();
        Host.awaitServices();
        // Once released, the held expansion ends with the cancel error and sends neither EXPANDED
        // nor SAVED.
        assertEquals("[ERROR CANCELLED_EXPANDING]", received());
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
        // With await false neither intent is handled yet; both stay queued as started services in
        // this order.
        start("CANCEL", false);
        start("EXPAND", false);
        // Both reach the same manager before its worker handles the CANCEL, which would otherwise
        // stop it, so the EXPAND is handled with the cancel flag set.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Drains the queue in start order, CANCEL first, handing each intent to the same
            // running manager.
            Host.startService(intent);
        }
        Host.awaitServices();
        // Exactly one ERROR broadcast, although both intents were handled.
        assertEquals("[ERROR CANCELLED_EXPANDING]", received());
        // The manager's readStatus or getStatus tells the status it leaves.
        Method readStatus = null;
        for (Method method : manager.getDeclaredMethods()) {
            // The parameter array must equal exactly {ContextWrapper.class}, so a method taking a
            // plain Context would not match; if several match, the last one found is kept.
            if (method.getReturnType() == PlaylistStatus.class && Arrays.equals(method.getParameterTypes(), new Class<?>[]{ContextWrapper.class})) {
                readStatus = method;
            }
        }
        readStatus.setAccessible(true);
        // Passing null as the receiver needs the reader to be static; the application serves as
        // the ContextWrapper.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.invoke(null, RuntimeEnvironment.getApplication()));
    }
}
