/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file. The three share the static currentPlaylist, so EXPAND and SAVE act on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist call left there. Each step records a
 * PlaylistStatus both in memory and in SharedPreferences, which lets other components poll
 * progress through the static getStatus and is* helpers. Results go out as local broadcasts.
 * CANCEL is caught in onStartCommand on the main thread, so it can interrupt a loader or expander
 * that is already running.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time, so the LOAD, EXPAND and SAVE branches never
 * overlap within one instance; only CANCEL, seen in onStartCommand, runs alongside them.
 */
public class Audio271193_PlaylistManager extends IntentService {

    public Audio271193_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio271193_PlaylistManager");
    }

    /**
     * Every action and broadcast string below is built on this prefix, while the extras and the
     * preference file use their own literal strings.
     */
    public static String getActionPrefix() {
        return "com.zalvania.lgunafflma.Audio271193.PlaylistManager.";
    }

    // actions
    public static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";

    // intent extras
    public static final String FILENAME_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";

    public static final String PLAYLIST_ID_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Age limit in milliseconds for a loaded playlist; 0 or less turns the check off, and an
     * intent without this extra gets 24 hours.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String
            SAVE_AFTER_EXPANDING_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    private static final String STATUS_EXTRA =
            "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

    // preferences
    private static final String PREFS_NAME =
            "com.zalvania.lgunafflma.Audio271193.PlaylistManager";

    /**
     * Key under which setStatus stores the status name and getStatus parses it back with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";

    // broadcasts
    public static final String PLAYLIST_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";

    // shared Playlist field allows passing parameters between intents
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by CANCEL; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the last value written by setStatus; onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers the result broadcasts only to receivers registered inside
        // this app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a loader that is saving is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status, so only a running save
        // is spared.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, so a playlist of any age is
     * accepted; an intent built without the extra would instead get the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio271193_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
        return loadIntent;
    }

    // loads the playlist, records its status and returns it
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled load; the status set here tells
        // these apart, except for cancellation, which leaves LOADING in place for the caller to
        // detect.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Reading the clock before load() keeps the time spent loading out of the measured
                // age.
                long now = java.lang.System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) { 
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // an age above the limit, so STALE; a timestamp later than now gives a
                    // negative age, also STALE.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // stale playlist older than the max age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh playlist younger than the max age
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the caller sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first; a missing
                // file then gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it answers without the service running and returns UNKNOWN
     * when nothing was stored yet; valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusName = prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Lets callers seed the shared playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * SAVING is recorded first so that onDestroy leaves this save running. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast with
     * the filename; success ends in SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means CANCEL and onDestroy now see this saver rather than
            // an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // let anyone who is listening know that the playlist
                    // was successfully saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null/* no playlist ID */);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this already returns the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
    
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit(); 
            }
        }
    }

    /**
     * Sends the current status name, which is why every caller sets the failure status first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than this instance's field, so they work from
     * any component of the app.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before super queues the intent for onHandleIntent, so CANCEL takes
     * effect at once even while the worker is busy; the queued CANCEL then does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag makes LOAD report CANCELLED_LOADING and stops EXPAND before it reads
                // resources.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOAD playlist: fetch from file

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        86400000); // 24 hours

                if (filename == null || "".equals(filename)) {
                    // filename must not be null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null/* playlist ID */);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a playlist loaded just
                // before CANCEL is dropped and reported through an ERROR broadcast with
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null/* playlist ID */);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        // let anyone who is listening know that we have just
                        // loaded a fresh, non-null Playlist
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // let anyone who is listening know that we were unable
                    // to load the Playlist
                    Intent notLoadedIntent = new Intent();
                    // Receivers tell the cause from STATUS_EXTRA: STALE for an old file, NOT_FOUND
                    // for a missing one, or ERROR_LOADING after an IOException.
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // If the loader failed without throwing, the status here is ERROR_LOADING.
                    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPAND playlist: add string resources, generate tracks,
                // optionally save

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already in currentPlaylist; with none, the final else
                // records ERROR_EXPANDING and sends an error with no IDs.
                Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;

                    // get string resource IDs from the Intent
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    // Each resource ID defaults to 0 when its extra is absent;
                    // Resources.getStringArray throws NotFoundException for an ID that does not
                    // exist, and nothing here catches it.
                    int titlesResId =
                        intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descrsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String filename =
                        intent.getStringExtra(FILENAME_EXTRA);
                    // With no FILENAME_EXTRA the filename is null and !"".equals(null) is true, so
                    // a true save flag still reaches savePlaylist, which then records
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                false);

                    // A CANCEL received before this point stops the expansion before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/* filename */, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander =
                                new Playlist.PlaylistExpander(originalPlaylist
                                    .id, originalPlaylist.name);
                            if (expander != null) {
                                // use string resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descrs =
                                    res.getStringArray(descrsResId);
                                String[] trackTypesStrs =
                                    res.getStringArray(trackTypesResId);
                                // The expander takes the original playlist's metadata, and build()
                                // turns the expanded tracks into the new Playlist.
                                expander.name = originalPlaylist.name;
                                expander.subtitle = originalPlaylist.subtitle;
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expandedPlaylist =
                                    expander
                                        .expand(files, titles, descrs,
                                                trackTypesStrs).build();
                            }
                        }
                    }
                    // The expander's own cancelled state outranks a built result, so a cancel from
                    // onStartCommand or onDestroy during expand() discards it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/* filename */, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while currentPlaylist and
                        // the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        playlist = expandedPlaylist;

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            // let anyone who is listening know that we have just
                            // loaded an expanded, non-null Playlist
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving here replaces the EXPANDED status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // let anyone who is listening know that we were unable
                        // to expand the Playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/* filename */, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/* filename */, null/*playlistId*/);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // savePlaylist records SAVING again and then SAVED or ERROR_SAVING; a null
                // currentPlaylist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // get filename from the Intent
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand(), here for completeness
            }
        }
    }
}
