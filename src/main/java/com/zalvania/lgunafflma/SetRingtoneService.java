/*
 * Runs on the IntentService worker thread, one intent at a time. The intent gives the track, an
 * asset folder and the sound type. The track is read from the cache, the app's assets or its URL,
 * then copied into the public folder for that type. The copy is registered with the media store
 * and made the default for the type. Every run ends with a local broadcast whose action tells
 * success or failure.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: it copies the track's
 * file to the shared storage, adds it to the media store and makes it the default sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and for the result broadcast actions.
     */
    private static final String PREFIX = "com.zalvania.lgunafflma.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any exception below turns this into ERROR; the broadcast is sent either way.
        String result = "RINGTONE_SET";
        try {
            // Alarms and notifications get their own public folders, and any other type, ringtone
            // included, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder cannot be made, the copy fails with an
            // IOException and the run reports ERROR.
            dir.mkdirs();
            // Drops any query or fragment, then keeps the last path segment as the file name, so
            // tracks/ep1.mp3?t=30 gives ep1.mp3; an existing file of that name is overwritten.
            String name = item.uri.replaceFirst("[?#].*", "");
            File file = new File(dir, name.substring(name.lastIndexOf('/') + 1));
            copy(open(item, folder), file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true for the ringtone, notification and alarm
            // types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null URI is treated like an I/O failure, so it reports ERROR.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            // Reached only after the file is written and the media entry exists.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's filter must list the default category, because every category of the intent
        // has to be in the filter to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The track's cached file, its asset, or its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A cached copy comes first, so no network read happens when one exists.
        String cachedPath = AudioService.getCachedPath(item);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        if (item.isAsset()) {
            // Asset paths are relative to the folder when one is given: folder tracks and uri
            // a.mp3 open tracks/a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Otherwise the uri is read as a URL; a malformed one throws MalformedURLException, which
        // is an IOException.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            // read returns -1 at the end of the stream, which stops the loop; 0 cannot occur with
            // this non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write fails, so the stream from open is
            // owned and closed here.
            out.close();
            in.close();
        }
    }
}
