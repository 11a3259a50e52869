/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status name kept in private
 * shared preferences. Callers start it with a LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent
 * handles the first three one at a time, while CANCEL takes effect at once in onStartCommand by
 * setting a flag and cancelling the current loader or expander. A loaded or expanded playlist is
 * kept in a static field, so EXPAND and SAVE use whatever the last successful LOAD or EXPAND
 * produced, or whatever setLoadedPlaylist stored. The static readStatus helpers let code holding
 * any ContextWrapper read the last persisted status.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271176_PlaylistManager extends IntentService {
    /**
     * Actions accepted in the start intent: CANCEL is handled in onStartCommand, and the other
     * three in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager; ERROR carries EXTRA_STATUS with the status name
     * and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a different prefix from the action and broadcast strings, so receivers
     * must use the constants and cannot build keys from getPackagePrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

    private static final String PREFS_NAME =
            "com.zalvania.lgunafflma.Audio271176.PlaylistManager";
    /**
     * Key under which saveStatus stores the name of the PlaylistStatus constant.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPackagePrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * Mirrors the last value written by saveStatus; it is volatile because onDestroy runs on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader and expander are cancelled from the main thread by onStartCommand and
     * onDestroy while the worker thread runs them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist outlives a single service instance; it is set after a successful LOAD
     * or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio271176_PlaylistManager() {
        super(Audio271176_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old
     * its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271176_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the loader stops or fails, if the file is stale, or on an I/O error. Each
     * case except stop records its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        if(this.loadTask != null) {
            try {
                // The clock is read before loading, so age is measured from when loading started.
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load returns without changing the status, which leaves the caller to
                // record CANCELLED_LOADING; only a failure is marked here.
                if(loadTask.isCancelled() || loadTask.hasFailed()) {
                    if(!loadTask.isCancelled())
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = currentTime - loadTask.timestamp;
                // The age check runs only for a positive limit. Example: with a limit of
                // 86,400,000 and a file 90,000,000 ms old the result is STALE; a timestamp ahead
                // of the clock gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    saveStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file becomes a Playlist and is passed to AudioService; on STALE
                    // the playlist stays null and the caller broadcasts NOT_LOADED.
                    playlist = loadTask.getPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other code supply a playlist for EXPAND and SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist and broadcasts SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing loadTask lets CANCEL reach this writer; onDestroy leaves it alone while
            // the status is SAVING.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if(this.loadTask == null)
                return;
            try {
                loadTask.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path away from the error status below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call elsewhere sees the new status once this
     * returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must store the failing status with saveStatus
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing is stored; if a stored name no longer matches a PlaylistStatus
     * constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the shared static playlist, which is null until a load, an expand or
     * setLoadedPlaylist stores one.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because every broadcast in this service goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't interrupt if currently saving playlist
        if(status != PlaylistStatus.SAVING) {
            // Only a running or pending loader is cancelled, by writing its state field directly.
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, even during a save that follows an
        // expand.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename shows
                // LOADING briefly and then ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; buildLoadIntent always sends 0
                // instead.
                long tempMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, tempMaxAgeMillis);
                    // what if it's been canceled in the meantime?
                    boolean loadCanceled = cancelRequested ||
                            (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled());
                    // Any one of the three flags counts as a cancel, which overrides whatever
                    // loadPlaylist stored with CANCELLED_LOADING and an error broadcast, even when
                    // a playlist was returned.
                    if(!loadCanceled) {
                        if(playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // NOT_LOADED carries the status loadPlaylist stored, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why loading
                            // failed.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver handling LOADED
                            // finds the playlist through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static playlist; if none is loaded it fails at once with
                // ERROR_EXPANDING.
                saveStatus(PlaylistStatus.EXPANDING);
                boolean canceled = false;
                Playlist unexpandedPlaylist = loadedPlaylist;
                if(unexpandedPlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so error broadcasts name the playlist that was to be expanded.
                String unexpandedPlaylistId = unexpandedPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each extra holds an array resource id, and the four arrays are passed to expand
                // in this order.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename that is not empty; a null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveExpandedPlaylist =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if(cancelRequested) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    canceled = true;
                    return;
                } else if(unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is built from the playlist's id and name and is given the
                        // same directory, suffix, prefix and basePath.
                        this.expandTask = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if(expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.directory = unexpandedPlaylist.directory;
                            expandTask.suffix = unexpandedPlaylist.suffix;
                            expandTask.prefix = unexpandedPlaylist.prefix;
                            expandTask.basePath = unexpandedPlaylist.basePath;
                            expandedPlaylist = expandTask
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over a built result, which is then dropped.
                if(expandTask != null && expandTask.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    canceled = true;
                } else if(expandedPlaylist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, and only afterwards is
                    // loadedPlaylist replaced with the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs within this same job, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if(saveExpandedPlaylist && !canceled) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null loadedPlaylist ends
                // in ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander cancel reach the worker through
                // volatile fields; stopSelf then stops the service, which leads to onDestroy.
                this.cancelRequested = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
