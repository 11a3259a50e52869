/*
 * On the IntentService worker thread, reads the cache map file named in the FILENAME extra and
 * registers it with AudioCacheService. It then sends a local broadcast ending in LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the file name and the MERGE_AND_DELETE flag.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file and registers the map with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.zalvania.lgunafflma.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.zalvania.lgunafflma.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The flag is only passed back to the receiver; this service does not act on it.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
