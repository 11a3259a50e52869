/*
 * Keeps one CacheItem per track URL, holding its file name, saved flag, download state and
 * progress, and maps URLs to files under the audio_cache directory. Setters create an item the
 * first time a URL is seen. Readers return CacheItem.empty() for unknown URLs. merge takes in
 * another map and deletes the files it replaces through FileDeleteTask, telling the
 * CacheMapListener the result. save and load turn the map into a JSON array and back; the loader,
 * saver and updater services call them.
 */
package com.zalvania.lgunafflma;

import android.content.Context;

import com.zalvania.lgunafflma.CacheItem.CacheState;
import com.zalvania.lgunafflma.FileDeleteTask.DeleteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by URL. The main thread changes it while the saver reads it, so every
 * access is synchronized. Its file is a JSON array of the items.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String url, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called after setStatus has released the lock, on the thread that called setStatus.
     */
    public ItemListener itemListener;
    public CacheMapListener cacheMapListener;
    /**
     * LinkedHashMap keeps URLs in the order they were first added, and snapshot, save and merge
     * all follow that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheMapListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
    }

    public static String getDirectory() {
        Context context = AudioApplication.getContext();
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized boolean contains(String url) {
        // A null URL is answered false without a lookup.
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // An entry counts as cached only once its saved flag is set; an entry that merely exists
        // does not.
        return item != null && item.saved;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Unknown or null URLs get CacheItem.empty() instead of null, so getStatus can read the
        // state without a check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Callers hold the lock, or own a map no one else can see yet, as load does. A new item gets
     * its key as its url, so each entry's url always matches its key.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheState state) {
        synchronized (this) {
            obtain(url).state = state;
        }
        // The listener runs outside the lock, so a listener that reads the map back does not run
        // while the lock is held.
        if (itemListener != null) {
            itemListener.onItemStatus(url, state);
        }
    }

    public synchronized void setSaved(String url, boolean saved) {
        obtain(url).saved = saved;
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setFilename(String url, String filename) {
        obtain(url).fileName = filename;
    }

    /**
     * The same URL always gets the same name: a hash plus the extension of the URL's file.
     */
    public String createFilename(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        try {
            // The MD5 of the whole URL, query included, is printed as 32 zero-padded hex digits.
            // Signum 1 keeps the BigInteger positive, so no minus sign appears.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            // If MD5 or UTF-8 is unavailable, the hex of the URL's hashCode is used, which is
            // still the same for the same URL.
            return Integer.toHexString(url.hashCode()) + extension;
        }
    }

    /**
     * The file of the item with this URL, or of a file name in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // A key that is not a known URL is taken as a file name itself. An empty key, or an item
        // without a file name, gives an empty path.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes the other map's entries. A saved entry replaces this one; the file that it replaces is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        // Iterates a copy of the other map, so its lock is not held while this map's lock is
        // taken.
        for (CacheItem item : other.snapshot()) {
            CacheItem old;
            synchronized (this) {
                old = items.get(item.url);
                // An unsaved incoming item never replaces an existing entry; it is added only when
                // its URL is new.
                if (old != null && !item.saved) {
                    continue;
                }
                items.put(item.url, item);
            }
            // Runs outside the lock. The old file is deleted only if it was saved and the name
            // changed: old a.mp3 saved and incoming b.mp3 deletes a.mp3, while the same name keeps
            // the file.
            if (old != null && old.saved && !old.fileName.equals(item.fileName)) {
                deleteFile(item.url, old.fileName);
            }
        }
    }

    /**
     * The file is deleted in a FileDeleteTask, and the listener learns the result afterwards along
     * with the URL and the file name.
     */
    private void deleteFile(final String url, final String filename) {
        (new FileDeleteTask(new DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (cacheMapListener != null) {
                    cacheMapListener.onFileDeleted(url, filename, result);
                }
            }
        })).execute(new File(getDirectory(), filename).getPath());
    }

    private synchronized CacheItem[] snapshot() {
        // Copies the values under the lock so callers can loop over them without holding it while
        // the main thread changes the map.
        return items.values().toArray(new CacheItem[0]);
    }

    /**
     * Writes the map to a private file, through a temporary file so that a reader never sees half
     * of it.
     */
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : snapshot()) {
            // Each item becomes an object with url, fileName, saved, state (by enum name) and
            // progress, the same keys that load reads.
            array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                    .put("saved", item.saved).put("state", item.state.name()).put("progress", item.progress));
        }
        // The temporary file sits beside the target in the app's private files directory, so the
        // rename stays within one directory.
        File temp = context.getFileStreamPath(filename + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // If the rename fails, the existing file is left as it was and the caller gets an
        // IOException.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Throws FileNotFoundException when the file doesn't exist.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Copies until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // url is required, and a missing one throws JSONException for the whole load. The
            // other fields default to an empty string, false and 0.
            CacheItem item = map.obtain(object.getString("url"));
            item.fileName = object.optString("fileName");
            item.saved = object.optBoolean("saved");
            item.progress = object.optInt("progress");
            try {
                // A missing or unknown state name falls back to NONE instead of failing the load.
                item.state = CacheState.valueOf(object.optString("state"));
            } catch (IllegalArgumentException e) {
                item.state = CacheState.NONE;
            }
        }
        return map;
    }
}
