/*
 * Keeps an in-memory map of cached audio downloads keyed by URL and hands the actual work to other
 * services (loader, saver, downloader, updater) by intent. It learns their outcomes through four
 * local broadcast receivers registered in onCreate. Requests arrive as start-command actions or as
 * direct calls through the binder. Each download raises activeDownloads and puts the service in
 * the foreground, and each finishing path calls downloadEnded, which saves a changed map and
 * leaves the foreground at zero. Maps are shared through a static registry keyed by cache file
 * name, and item status changes, re-broadcast under this service's own actions, stamp lastLoadTime
 * against lastSaveTime to decide when to save.
 */
package com.zalvania.lgunafflma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalvania.lgunafflma.CacheItem.CacheState;
import com.zalvania.lgunafflma.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHolder {
    /**
     * One id is used for both startForeground and the progress updates, so each progress notify
     * replaces the content of the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION = R.id.audio_download_notification;
    /**
     * Static registry of maps keyed by cache file name, created lazily by putCacheMap. Because it
     * is static it outlives any one service instance, and it is concurrent so lookups and puts
     * need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads holding the foreground state. startDownload raises it before any check,
     * and every finishing path lowers it through downloadEnded.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose map is in cacheMap. It stays empty until switchCache runs in
     * onCreate, and receivers compare it with the AUDIO_CACHE_FILENAME extra to tell whether a
     * download belongs to the current file.
     */
    private String currentFilename = "";
    // Time of the last change to the cache map; compared against lastSaveTime to decide whether to save.
    private long lastLoadTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves needsSave true.
     */
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a loader was last started for. startLoader refuses to start the same name
     * again until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for it clears this back
     * to empty.
     */
    private String loadingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs handed to the downloader and not yet finished. The set is replaced by null whenever it
     * becomes empty, so every reader must check for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * File name whose load waits for the running save. Each saver outcome starts it and clears it,
     * and startLoader clears it when the load starts directly.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a saver is running for. startSaver ignores a second request for the same
     * name until the saver receiver clears this.
     */
    private String savingFilename;
    private ItemListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Ignores a null or empty key and creates the registry on first use. A non-null map is stored
     * under the key, replacing any earlier one, and a null map removes the key instead. For
     * example, putCacheMap("a.dat", null) drops whatever was registered as "a.dat".
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                    return;
                }
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing has been registered yet, or when the key
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Writes the flag "notfound_" plus the file name into the AudioCacheService preferences, which
     * preloadCache reads to skip that file later. apply() writes asynchronously, so the flag is
     * visible in memory at once but may reach disk later.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map to the current file only when an item changed after the last confirmed
     * save. startSaver still drops the request if a save of the same file is already running.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            long timestamp = System.currentTimeMillis();
            startSaver(this.currentFilename, cacheMap);
        }
    }

    /**
     * One download fewer. The count is floored at zero. At zero the map is saved if it changed,
     * and the foreground state ends, removing the notification.
     */
    private void downloadEnded() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only the file name travels in the intent, so the map is first put into the static registry
     * under that name. startForegroundService is used because the service may be started while the
     * app is in the background.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
            this.savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    // Makes the map registered under filename the current one, or starts loading it when none is registered yet.
    private void applyCache(String filename, boolean save) {
        // With no map registered under the name, a fresh empty map becomes current at once, is
        // registered and a load is started. Status changes made before the load answers go into
        // this placeholder. When LOADED later calls applyCache with save true, a different map
        // found in the registry under the name receives the placeholder's items through merge.
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(this.cacheMapListener);
            cacheMap.itemListener = this.itemListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Listeners are moved onto the map taken from the registry so its status changes and
            // file deletions are reported by this instance.
            audioCacheMap.cacheMapListener = this.cacheMapListener;
            audioCacheMap.itemListener = this.itemListener;
            // Merging only when save is true and the maps differ keeps one file's items out of
            // another: switchCache passes false after it has already saved the old map under its
            // own name.
            if (save && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * True when an item changed after the last confirmed save. For example, a status change at
     * 5000 ms and a save at 4000 ms give true, and a later save at 6000 ms makes it false again.
     */
    private boolean needsSave() {
        return this.lastLoadTime > this.lastSaveTime;
    }

    /**
     * The builder is made once and reused. Callers set the content text and progress each time
     * before building, so values from an earlier download carry over unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * An ArraySet keeps one entry per URL, so adding a URL that is already pending is harmless and
     * a single remove clears it.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service through the ServiceHolder methods it implements.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder, or the notification has no channel to
        // post to.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // If the field holds nothing or the EMPTY map, a fresh map is made so this instance never
        // writes into AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        // Attaching itemListener makes each status change stamp lastLoadTime and go out as a
        // STATUS_CHANGE broadcast.
        this.cacheMap.itemListener = this.itemListener;
        if (this.downloaderReceiver == null) {
            // All four receivers are registered with LocalBroadcastManager, so only broadcasts
            // sent inside this process reach them. The actions added to each filter must match the
            // ones tested in the matching onReceive.
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalvania.lgunafflma.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalvania.lgunafflma.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvania.lgunafflma.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Starts with no save in progress, so the first startSaver call for any name goes
                // ahead.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
        // The shared cache file that the screens would pick is made current here, since their
        // cache connection is never bound.
        switchCache("audio_cache.dat");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only keep the service started and do nothing more here. SAVE_CACHE
        // and LOAD_CACHE fall back to currentFilename when no FILENAME extra is given, while
        // DOWNLOAD and DELETE read the URL from FROM_URI.
        String action = intent.getAction();
        if (!action.equals("com.zalvania.lgunafflma.AudioCache.action.START")) {
            if (action.equals("com.zalvania.lgunafflma.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Without ONLY_IF_CHANGED, or with it false, the save always runs. With it true,
                // the save runs only when needsSave reports a change.
                if (!intent.getBooleanExtra("com.zalvania.lgunafflma.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.zalvania.lgunafflma.AudioCache.action.LOAD_CACHE")) {
                String filename2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if ((filename2 == null || filename2.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename2 = this.currentFilename;
                }
                startLoader(filename2);
            } else if (!action.equals("com.zalvania.lgunafflma.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI"), intent.getBooleanExtra("com.zalvania.lgunafflma.extra.OVERWRITE", false), intent.getBooleanExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.zalvania.lgunafflma.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI");
                    deleteCache(fromUri);
                }
            }
        }
        return 2;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches the service while it is torn
        // down. The map is then saved if it changed. Finally the listeners are detached, because
        // the map stays in the static registry and would otherwise keep calling back into this
        // destroyed instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ignores null or empty names and a name that is already loading. If the name was waiting in
     * queuedFilename, that entry is cleared, since the load is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    // Loads another cache file so that it is merged into the current map and then deleted.
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", 0);
                if (sharedPrefs != null) {
                    skip = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
                intent.putExtra("com.zalvania.lgunafflma.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for an empty name or the current name. On the first call, from onCreate with no
     * current name, applyCache runs with save true so items already in cacheMap merge into a
     * registered map. Otherwise the current map is registered and saved under its old name before
     * the new one is applied without merging. For example, moving from "a.dat" to "b.dat" saves
     * "a.dat" and then uses or loads the map for "b.dat".
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    applyCache(filename, true);
                    return;
                } else {
                    putCacheMap(this.currentFilename, this.cacheMap);
                    saveCache(this.currentFilename);
                }
            }
            applyCache(filename, false);
        }
    }

    /**
     * These ServiceHolder queries read the current map. When there is none they answer false, an
     * empty item or an empty path, never null.
     */
    @Override
    public final boolean hasItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * These setters forward to the current map and do nothing when there is none.
     */
    public final void setItemProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemSaved(String url, boolean saved) {
        if (this.cacheMap != null) {
            this.cacheMap.setSaved(url, saved);
        }
    }

    public final void setItemStatus(String url, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    /**
     * Returns true at once for a URL that is already pending, without touching the counter.
     * Otherwise the counter is raised and the foreground started before any check, so every path
     * must either call downloadEnded or leave the URL pending until a receiver ends it. There are
     * three outcomes: a file already on disk gives READY and ALREADY_IN_CACHE, returning true; an
     * allowed network starts the downloader, returning true; anything else returns false.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(NOTIFICATION, notification);
        if (this.cacheMap != null) {
            if (url != null && url.length() > 0) {
                // overwrite true skips this branch. A map entry whose file has gone from disk also
                // falls through to a fresh download.
                if (!overwrite && this.cacheMap.isCached(url)) {
                    String toPath = this.cacheMap.getPath(url);
                    if (new File(toPath).exists()) {
                        this.cacheMap.setStatus(url, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", url);
                        intent.putExtra("com.zalvania.lgunafflma.extra.TO_PATH", toPath);
                        this.localBroadcastManager.sendBroadcast(intent);
                        downloadEnded();
                        return true;
                    }
                }
                if (NetworkUtils.canDownload()) {
                    this.cacheMap.setStatus(url, CacheState.QUEUED);
                    // Creates the cache directory if it is missing; the result of mkdirs is not
                    // checked.
                    new File(this.cacheMap.getDirectory()).mkdirs();
                    // A new file name is stored before getPath is read, so TO_PATH points at the
                    // new name.
                    String filename = this.cacheMap.createFilename(url);
                    this.cacheMap.setFilename(url, filename);
                    Intent intent2 = new Intent(this, FileDownloader.class);
                    intent2.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", url);
                    intent2.putExtra("com.zalvania.lgunafflma.extra.TO_PATH", this.cacheMap.getPath(url));
                    intent2.putExtra("com.zalvania.lgunafflma.extra.ACCEPT_HEADER", "audio/*");
                    intent2.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file it was started for, so the receivers
                    // can still route its result after switchCache changes the current file.
                    intent2.putExtra("com.zalvania.lgunafflma.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent2.putExtra("com.zalvania.lgunafflma.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent2.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent2.putExtra("com.zalvania.lgunafflma.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    intent2.putStringArrayListExtra("com.zalvania.lgunafflma.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(intent2);
                    // The URL becomes pending only after the downloader is started; the counter
                    // stays raised until a receiver removes it.
                    addPendingDownload(url);
                    return true;
                }
            }
        }
        downloadEnded();
        return false;
    }

    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. Cleanup of the pending set and counter
     * happens when a CANCELLED broadcast arrives in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheState state = this.cacheMap.getStatus(url);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.zalvania.lgunafflma.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", url);
                    intent.putExtra("com.zalvania.lgunafflma.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.zalvania.lgunafflma.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any cached URL with a path, whether or not a file exists on disk. An
     * existing file is deleted asynchronously, and a missing file just resets the entry to unsaved
     * and READY. It returns false when there is no map, the URL is empty, NetworkUtils.canDownload
     * is false or the URL is not cached.
     */
    public final boolean deleteCache(String url) {
        if (this.cacheMap != null) {
            if (url != null && url.length() > 0 && NetworkUtils.canDownload()) {
                if (this.cacheMap.isCached(url)) {
                    final String str = url;
                    final String toPath = this.cacheMap.getPath(url);
                    if (toPath != null && toPath.length() > 0) {
                        if (new File(toPath).exists()) {
                            // Runs once FileDeleteTask reports. On success the entry becomes
                            // unsaved and READY and a DELETED broadcast is sent; on failure an
                            // ERROR broadcast carries the formatted message and the entry is left
                            // unchanged.
                            DeleteCallback callback = new DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        AudioCacheService.this.cacheMap.setSaved(str, false);
                                        AudioCacheService.this.cacheMap.setStatus(str, CacheState.READY);
                                        AudioCacheService.this.sendDeleted(str, toPath);
                                        return;
                                    }
                                    String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                                    AudioCacheService.this.sendErrorFor(str, errorMessage);
                                }
                            };
                            (new FileDeleteTask(callback)).execute(new String[]{toPath});
                            return true;
                        }
                        this.cacheMap.setSaved(url, false);
                        this.cacheMap.setStatus(url, CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each branch acts only for a non-empty URL that either was downloaded for the current cache
     * file or is already in the current map. Within onReceive, the local boolean currentFilename
     * shadows the field of the same name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.zalvania.lgunafflma.extra.AUDIO_CACHE_FILENAME");
            boolean currentFilename = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.zalvania.lgunafflma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI");
                if (url2 != null && url2.length() > 0 && (currentFilename || AudioCacheService.this.cacheMap.contains(url2))) {
                    String toPath2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(url2, CacheState.DOWNLOADING);
                    // Adds the URL to the pending set even for downloads started elsewhere, so a
                    // later DOWNLOADED or CANCELLED for it counts as pending.
                    AudioCacheService.this.addPendingDownload(url2);
                    Intent status = new Intent();
                    status.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.DOWNLOADING");
                    status.addCategory("android.intent.category.DEFAULT");
                    status.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", url2);
                    status.putExtra("com.zalvania.lgunafflma.extra.TO_PATH", toPath2);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(status);
                }
            }
            if ("com.zalvania.lgunafflma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url3 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI");
                if (url3 != null && url3.length() > 0) {
                    if (currentFilename || AudioCacheService.this.cacheMap.contains(url3)) {
                        String toPath3 = intent.getStringExtra("com.zalvania.lgunafflma.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setSaved(url3, true);
                        AudioCacheService.this.cacheMap.setStatus(url3, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false)) {
                            PendingIntent parcelable = (PendingIntent) intent.getParcelableExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT");
                            if (parcelable != null) {
                                try {
                                    parcelable.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed, because isPending would be false
                        // afterwards. A download for the current file counts as pending even if it
                        // is not in the set.
                        boolean wasPending = currentFilename || AudioCacheService.this.isPending(url3);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url3);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(url3, toPath3);
                        // Only downloads counted as pending lower activeDownloads, so a result
                        // from elsewhere does not end the foreground of downloads that are still
                        // running.
                        if (wasPending) {
                            AudioCacheService.this.downloadEnded();
                        }
                    }
                    // Downloads started for another cache file are recorded in that file by the updater.
                    if (!currentFilename) {
                        String toPath = intent.getStringExtra("com.zalvania.lgunafflma.extra.TO_PATH");
                        // All three values are needed to record the result in another cache file.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && url3 != null && !url3.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intent2 = new Intent("com.zalvania.lgunafflma.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones, and
                                // then sets the cache file name, KEY and PATH explicitly.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.zalvania.lgunafflma.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            intent2.putExtra("com.zalvania.lgunafflma.extra.KEY", url3);
                            intent2.putExtra("com.zalvania.lgunafflma.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            if ("com.zalvania.lgunafflma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url4 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI");
                if (url4 != null && url4.length() > 0 && (currentFilename || AudioCacheService.this.cacheMap.contains(url4))) {
                    // Byte counts default to 0 when the extra is missing.
                    long current = intent.getLongExtra("com.zalvania.lgunafflma.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.zalvania.lgunafflma.extra.TOTAL_BYTES", 0L);
                    String toPath4 = intent.getStringExtra("com.zalvania.lgunafflma.extra.TO_PATH");
                    String toPathPart = "";
                    if (toPath4 != null) {
                        // File name part after the last '/' or '\'
                        int pos = toPath4.lastIndexOf(47);
                        if (pos < 0) {
                            pos = toPath4.lastIndexOf(92);
                        }
                        if (pos >= 0) {
                            toPathPart = toPath4.substring(pos + 1);
                        } else {
                            toPathPart = toPath4;
                        }
                    }
                    // Byte counts are narrowed to int for setProgress. For example, total
                    // 2,000,000 and current 500,000 show the bar at a quarter.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toPathPart).setProgress((int) total, (int) current, false).build();
                    AudioCacheService.this.notificationManager.notify(AudioCacheService.NOTIFICATION, notification);
                }
            }
            if ("com.zalvania.lgunafflma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0 && (currentFilename || AudioCacheService.this.cacheMap.contains(fromUri2))) {
                    // The entry becomes CANCELLED. Pending cleanup and downloadEnded follow only
                    // for downloads counted as pending, as in the DOWNLOADED branch.
                    AudioCacheService.this.cacheMap.setStatus(fromUri2, CacheState.CANCELLED);
                    if (currentFilename || AudioCacheService.this.isPending(fromUri2)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri2);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.downloadEnded();
                    }
                }
            }
            // The entry becomes ERROR. A non-empty ERROR_MESSAGE, read into filename3, is
            // re-broadcast under the FILE extra; otherwise sendError sends an ERROR with an empty
            // FILE.
            if ("com.zalvania.lgunafflma.FileDownloader.broadcast.ERROR".equals(action) && (fromUri = intent.getStringExtra("com.zalvania.lgunafflma.extra.FROM_URI")) != null && fromUri.length() > 0 && (currentFilename || AudioCacheService.this.cacheMap.contains(fromUri))) {
                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.ERROR);
                String filename3 = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (filename3 != null && filename3.length() > 0) {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.ERROR");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.zalvania.lgunafflma.extra.FILE", filename3);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent3);
                } else {
                    AudioCacheService.this.sendError();
                }
                if (currentFilename || AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.downloadEnded();
                }
            }
        }
    }

    /**
     * LOADED has two paths: a MERGE_AND_DELETE load folds another file into the current map, while
     * a plain load is applied only if its file is still the current one. Failures of merge loads
     * are either recorded as not found or ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zalvania.lgunafflma.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file and forget it.
                        boolean ok = false;
                        // A load of the current file itself is never merged into itself.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
                            if (audioCacheMap != null) {
                                audioCacheMap.cacheMapListener = AudioCacheService.this.cacheMapListener;
                                audioCacheMap.itemListener = AudioCacheService.this.itemListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current and is registered under the current file
                                // name rather than the loaded one.
                                if (audioCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    audioCacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = audioCacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // The merged file is resolved in the app's private files directory
                                // and deleted asynchronously; the delete result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteCallback callback = new DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    };
                                    (new FileDeleteTask(callback)).execute(new String[]{path});
                                }
                                // Marked not found so preloadCache will not request it again, and
                                // its registry entry is dropped.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // Stamping lastLoadTime makes needsSave true, so the merged map
                            // reaches the current file on the next saveIfChanged.
                            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(filename);
                            return;
                        }
                        return;
                    }
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // save true lets the placeholder made by applyCache merge into the map
                        // found under the name. A LOADED for a file that is no longer current is
                        // not applied.
                        AudioCacheService.this.applyCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadingFilename = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if (loadingFilename != null && loadingFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.sendCancelled(loadingFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                // A missing merge source is marked so it is skipped later. A missing plain load
                // reports an error only if it is the load being waited for.
                if (intent.getBooleanExtra("com.zalvania.lgunafflma.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename2);
                } else if (filename2 != null && filename2.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.zalvania.lgunafflma.extra.MERGE_AND_DELETE", false)) {
                String filename3 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if (filename3 != null && filename3.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Any outcome for the file being saved clears savingFilename and starts a queued load, so a
     * queued load waits for the running save. Only SAVED stamps lastSaveTime; a cancel or error
     * leaves needsSave as it was, so a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                // Replies for any other file name are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if (filename2 != null && filename2.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.sendCancelled(filename2);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename3 = intent.getStringExtra("com.zalvania.lgunafflma.extra.FILENAME");
                if (filename3 != null && filename3.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of recording downloads in another cache file. SAVED fires the autoplay
     * intent if one was sent and always broadcasts DOWNLOADED. For a pending URL it also clears
     * the pending entry and lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.zalvania.lgunafflma.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalvania.lgunafflma.extra.PATH");
                    if (intent.getBooleanExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.this.downloadEnded();
                        return;
                    }
                    AudioCacheService.this.sendDownloaded(key, path);
                    return;
                }
                return;
            }
            // CANCELLED and ERROR only clean up pending state for a pending key; no broadcast is
            // sent.
            if ("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.zalvania.lgunafflma.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.downloadEnded();
                }
            } else if ("com.zalvania.lgunafflma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.KEY");
                if (key2 != null && key2.length() > 0 && AudioCacheService.this.isPending(key2)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key2);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.downloadEnded();
                }
            }
        }
    }

    /**
     * Turns file deletion reports from the map into DELETED or ERROR broadcasts. It must be
     * declared above cacheMap, because field initializers run in textual order and cacheMap's
     * initializer passes this listener.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String fileUrl, String filename, boolean success) {
            if (success) {
                AudioCacheService.this.sendDeleted(fileUrl, filename);
            } else {
                AudioCacheService.this.sendErrorFor(fileUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filename}));
            }
        }
    };

    /**
     * The current map. applyCache and the merge path of the loader receiver replace it, and
     * onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Every status change stamps lastLoadTime, which is what makes needsSave true. It then
     * broadcasts STATUS_CHANGE with the enum name and the URL, and finally calls listener if one
     * is set.
     */
    private ItemListener itemListener = new ItemListener() {
        @Override
        public final void onItemStatus(String fileUrl, CacheState status) {
            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.zalvania.lgunafflma.extra.STATUS", status.name());
            statusIntent.putExtra("com.zalvania.lgunafflma.extra.FILE", fileUrl);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onItemStatus(fileUrl, status);
            }
        }
    };

    /**
     * FILE is empty, so receivers cannot tie this error to a particular URL.
     */
    final void sendError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void sendLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.LOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The parameter named filename carries the error message and is sent as ERROR_MESSAGE.
     */
    final void sendErrorFor(String fileUrl, String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE", filename);
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FILE", fileUrl);
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Reports a removed cache file with its URL and the path that was deleted.
     */
    final void sendDeleted(String fileUrl, String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.DELETED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", fileUrl);
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent both for downloads into the current file and for results recorded by the updater.
     */
    final void sendDownloaded(String fileUrl, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", fileUrl);
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the file name of a cancelled load or save.
     */
    final void sendCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.zalvania.lgunafflma.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.zalvania.lgunafflma.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * False for a null URL or when no download is pending, since the set is null then.
     */
    final boolean isPending(String fileUrl) {
        return this.pendingDownloads != null && fileUrl != null && this.pendingDownloads.contains(fileUrl);
    }
}
