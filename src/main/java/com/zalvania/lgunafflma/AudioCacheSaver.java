/*
 * On the IntentService worker thread, saves the cache map that AudioCacheService holds under the
 * FILENAME extra to that same file. It then sends a local broadcast ending in SAVED or ERROR,
 * carrying the file name. The service stays in the foreground with a notification for as long as
 * it lives.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.zalvania.lgunafflma.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as foreground services, the saver and the updater show this while they write.
     */
    static Notification createNotification(Context context) {
        // Posts to the audio_cache channel. On API 26 and later, a notification shows only if that
        // channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, before any intent is handled, so the service is
        // in the foreground from the moment it starts.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the name, nothing is written and the result stays ERROR.
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.zalvania.lgunafflma.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
