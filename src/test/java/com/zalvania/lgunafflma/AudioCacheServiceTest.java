/*
 * Drives AudioCacheService through its intents and watches the local broadcasts it sends back.
 * Intents go straight to Host.startService, and the files come from ExampleWeb. Every broadcast
 * seen since setUp, or since the last clear, is kept in a list that awaitBroadcast polls while
 * Host runs the service's work. The cases cover download, delete, saving and reloading the map,
 * refusing pages and HTTP errors, and leaving the foreground when a request downloads nothing.
 */
package com.zalvania.lgunafflma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvania.lgunafflma.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.zalvania.lgunafflma.";
    private static final String TRACK = "http://example.com/cache/track.mp3";
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Drops any map an earlier test left under this file name, so the cache starts empty.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A broadcast matches only if the filter holds all of its categories, so adding this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // Calls onStartCommand at once on the test thread, instead of queuing the intent the way
        // Context.startService would.
        Host.startService(intent);
    }

    private Intent awaitBroadcast(String name) {
        String action = P + "AudioCache.broadcast." + name;
        Host.await(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(action)));
        // Returns the first match in the whole list, so an older broadcast of the same kind wins
        // over a newer one.
        return broadcasts.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
    }

    private File download(String url) {
        send("DOWNLOAD", url);
        return new File(awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        File file = download(TRACK);
        // ExampleWeb serves this same resource file, so the stored bytes must equal it exactly.
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/web/example.com/cache/track.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
        assertEquals(file.getPath(), service.getCachePath(TRACK));
    }

    @Test
    public void deleteRemovesTheFile() {
        File file = download(TRACK);
        send("DELETE", TRACK);
        assertEquals(TRACK, awaitBroadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(Host.service(AudioCacheService.class).isCached(TRACK));
    }

    @Test
    public void savedMapComesBackInANewService() {
        File file = download(TRACK);
        Host.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        awaitBroadcast("SAVED");
        // Destroys the service, so the next Host.service call builds a fresh one.
        Host.stopService(AudioCacheService.class);
        // A new process: nothing is left of the old map but its file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // From here on, only broadcasts from the new service count.
        broadcasts.clear();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        Host.startService(load);
        AudioCacheService service = Host.service(AudioCacheService.class);
        // isCached is polled because the load need not be finished when onStartCommand returns.
        Host.await(() -> service.isCached(TRACK));
        awaitBroadcast("LOADED");
        assertEquals(file.getPath(), service.getCachePath(TRACK));
    }

    @Test
    public void htmlPagesAndHttpErrorsAreNotStored() {
        // ExampleWeb serves page.html as text/html and has no missing.mp3, so that request gets a
        // 404.
        for (String url : new String[]{"http://example.com/cache/page.html", "http://example.com/cache/missing.mp3"}) {
            send("DOWNLOAD", url);
            AudioCacheService service = Host.service(AudioCacheService.class);
            Host.await(() -> service.getCacheItem(url).state == CacheState.ERROR);
            awaitBroadcast("ERROR");
            assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCached(url));
            // getCachePath still gives a path for a failed item, but nothing may be left at that
            // path.
            assertFalse(new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void aRequestThatDownloadsNothingEndsTheForeground() {
        download(TRACK);
        AudioCacheService service = Host.service(AudioCacheService.class);
        send("DOWNLOAD", TRACK);
        // No await runs after send, so this checks what onStartCommand has done by the time it
        // returns; the track is already cached, so nothing downloads.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Removes the active network, so the second request runs without one.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "http://example.com/cache/page.html");
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
