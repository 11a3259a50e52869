/*
 * Marks one key as downloaded in the cache map named by AUDIO_CACHE_FILENAME. It uses the map
 * AudioCacheService holds under that name, loads the file if there is none, or starts an empty map
 * if the file is missing. It records the downloaded file's name, sets saved and DOWNLOADED, and
 * writes the map back. It then broadcasts SAVED or ERROR, carrying the key, the path and the
 * autoplay extras it was given.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvania.lgunafflma.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.zalvania.lgunafflma.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Only the last part of PATH is stored; getPath later joins it to the cache directory.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setSaved(key, true);
            // A map loaded or created here has no itemListener, so the status change is only
            // reported when a registered map has a listener set.
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "KEY", key);
        intent.putExtra(EXTRA + "PATH", path);
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
