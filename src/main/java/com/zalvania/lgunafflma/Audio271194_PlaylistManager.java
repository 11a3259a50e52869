/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. A load reads a file through a PlaylistLoader
 * and rejects it when it is older than the allowed age. An expand builds a larger playlist from
 * the current one plus four string-array resources, and can save the result straight away. A save
 * writes the current playlist through a loader. The loaded or expanded playlist is kept in a
 * static field shared with other classes. Every status change is also written to private
 * SharedPreferences, so the static helpers can read it without an instance. Cancel requests act on
 * the main thread and flag the running loader or expander.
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

public class Audio271194_PlaylistManager extends IntentService {

    // Actions, broadcasts and the preferences file use this prefix.
    private static final String PREFIX = "com.zalvania.lgunafflma.Audio271194.PlaylistManager";
    // Extras use a shorter prefix.
    private static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Set in onCreate; every broadcast goes only to receivers in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance; it is replaced by load and
     * expand and also through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus writes to preferences; broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These refer to the job now running on the worker thread, so a cancel or onDestroy on the
     * main thread can stop it; savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check and
     * accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271194_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio271194_PlaylistManager() {
        super("Audio271194_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker; the cancel intent is still passed on, and onHandleIntent
     * returns at once for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (currentLoader != null) {
                    currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (currentExpander != null) {
                    currentExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels whatever is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && currentLoader != null) {
            if (currentLoader.isRunning() || currentLoader.isPending()) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (currentExpander != null) {
            if (currentExpander.isRunning() || currentExpander.isPending()) {
                currentExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load sets LOADING and then sends one of three broadcasts. LOADED carries the file
            // name and playlist id. NOT_LOADED carries the status loadPlaylist left, such as
            // STALE, NOT_FOUND or ERROR_LOADING. An error broadcast is sent when the load is
            // cancelled or the name is null or empty.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day.
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading because a cancel can arrive on the main thread while
                    // load runs; a cancelled result is discarded even if a playlist came back.
                    if (cancelled ||
                            (currentLoader != null && currentLoader.isCancelled()) ||
                            (currentExpander != null && currentExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        // Update the currentPlaylist object.
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            // Expand needs a current playlist; without one the status becomes ERROR_EXPANDING and
            // the error broadcast has neither file name nor id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // Each ID names a string-array resource read below, so callers are expected to
                    // supply all four.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Only an empty string clears the flag, not a missing FILENAME; with no name,
                    // savePlaylist gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            currentExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (currentExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // The expander takes its id and name from the base playlist, and
                                // the remaining fields are copied across before expand runs.
                                currentExpander.path = basePlaylist.path;
                                currentExpander.source = basePlaylist.source;
                                currentExpander.url = basePlaylist.url;
                                currentExpander.count = basePlaylist.count;
                                playlist = currentExpander
                                        .expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result, so no EXPANDED broadcast
                    // follows it.
                    if (currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (playlist != null ){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the base playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same worker call, so SAVED or an error broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves whatever playlist is current when this intent is handled; a null playlist or
            // file name ends in ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Returns the parsed playlist, or null when loading failed, was cancelled, found no file or
     * found it too old. The reason is left in status, except on cancel, where status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            try {
                // Remember when loading started, to check the playlist's age.
                long timeNow = System.currentTimeMillis();
                currentLoader.load(this, filename);
                if (currentLoader.hasFailed() || currentLoader.isCancelled()) {
                    if (currentLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // If the loaded playlist is out of date, we will return
                // 'null' instead of the parsed contents.
                long age = timeNow - currentLoader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = currentLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }  catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The loader is kept in currentLoader and the status set to SAVING, which makes onDestroy
     * leave the write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        currentLoader = new Playlist.PlaylistLoader(playlist);
        if (currentLoader == null) {
            return;
        }
        try {
            currentLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed; the
     * file name and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status persisted by setStatus, so it works without a service instance and returns
     * the last written value even after the service stops; the stored string must be a
     * PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            rval = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return rval;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio271194_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns PREFIX with a trailing dot, the common start of the action and broadcast names but
     * not of the extras.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }
}
