/*
 * Runs playlist load, expand and save requests for one playlist shared in a static field. Requests
 * are handled one at a time on the service's worker thread in onHandleIntent. ACTION_CANCEL is
 * acted on in onStartCommand, so it can flag the running loader or expander while that work is
 * still going on. Each step writes its PlaylistStatus to private shared preferences, so the static
 * isLoading/isSaving/getStatus checks work without a service instance. Results go out as local
 * broadcasts. Expanding needs a playlist that an earlier load stored, and saving writes whatever
 * playlist is currently stored.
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

public class Audio271184_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix while extras use EXTRA_BASE, so a receiver has to
     * match action strings and extra keys against different prefixes.
     */
    private static final String ACTION_BASE = "com.zalvania.lgunafflma.Audio271184.PlaylistManager.";
    private static final String EXTRA_BASE = "com.zalvania.lgunafflma.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Shared by every instance of the service. A successful load sets it, a successful expand
     * replaces it with the expanded playlist, and ACTION_SAVE and ACTION_EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio271184_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public static final String ACTION_LOAD =
            ACTION_BASE + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_CANCEL =
            ACTION_BASE + "action.CANCEL";
    public static final String BROADCAST_ERROR =
            ACTION_BASE + "broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is the max age used when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_AGE_MILLISECONDS =
            24 * 60 * 60 * 1000;
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
            EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    //region ---------- Diagnostic methods ----------
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading here, and isSaving counts it as saving too, because an
        // expand may end in a save.
        switch (getStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }
    static boolean isSaving(final ContextWrapper context) {
        switch (getStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }
    static boolean isExpanding(final ContextWrapper context) {
        switch (getStatus(context)) {
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }
    /**
     * Reads the status from the same preferences file that setStatus writes. It returns UNKNOWN
     * when no status has been stored yet. The stored string is always an enum name() from
     * setStatus, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.zalvania.lgunafflma.Audio271184.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Keeps the in-memory copy, which broadcastError and the not-loaded broadcast send out, in
     * step with the persisted one. commit() writes synchronously, so a later getStatus call sees
     * the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.zalvania.lgunafflma.Audio271184.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    //endregion

    public Audio271184_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio271184_PlaylistManager.class.getSimpleName());
    }

    //region ---------- Service lifecycle ----------
    @Override
    public void onCreate() {
        super.onCreate();
        // This has to be set before any intent is handled, because every result path in
        // onHandleIntent broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel runs here instead of in onHandleIntent. Queued intents only reach
            // onHandleIntent after the current one finishes, so that would be too late to stop a
            // running load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If we are loading a playlist
                if (loader != null) {
                    // Tell our playlist loader to stand down
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If we are expanding a playlist
                if (expander != null) {
                    // Tell our playlist expander to stand down
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy() {
        // If we are loading a playlist
        if (status != PlaylistStatus.SAVING && (loader != null)) {
            // Tell our playlist loader to stand down
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If we are expanding a playlist
        if (expander != null) {
            // Tell our playlist expander to stand down
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    //endregion

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, and loadPlaylist only checks age when maxAge >
                // 0, so those loads accept a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If we cancelled or are no longer loading, shutdown
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the stored playlist. Without one it fails at once with
                // ERROR_EXPANDING and an error broadcast that carries neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio271184_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistID = loadedPlaylist.id;
                    // The four resource IDs select string arrays that are passed by position to
                    // expand as files, titles, descriptions and types.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // leaves it up to the extra, and savePlaylist then rejects the null with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it during expand(). The loaded playlist's name, category,
                            // description and artwork are copied onto it so the built playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] pairs = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] types = resources.getStringArray(trackTypesResID);
                                expander.name = loadedPlaylist.name;
                                expander.category = loadedPlaylist.category;
                                expander.description = loadedPlaylist.description;
                                expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = expander
                                        .expand(pairs, titles, descriptions, types)
                                        .build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    // If we cancelled or are no longer loading, shutdown
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion. The
                        // expanded one is stored just below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intnt = new Intent();
                            intnt.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later
                            // ACTION_SAVE or ACTION_EXPAND works on the expanded version.
                            Audio271184_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            // The ID is taken from the expanded playlist.
                            intnt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intnt);
                        }
                        // The save happens after the expanded broadcast, so the persisted status
                        // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The playlist to save is not taken from the intent but from the stored one. With
                // no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio271184_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and on success
     * returns the playlist from the loader with status FRESH. The loader goes into the field first
     * so a cancel can reach it while load() runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns without changing status, and the caller tells
                // the two apart through the loader.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Either the user canceled loading or we could not load
                    return null;
                }
                // The age is the time from the saved timestamp to the start of this load. For
                // example, with maxAge 86,400,000 and a timestamp 25 hours earlier, duration is
                // 90,000,000, which is more than maxAge, so the result is STALE. A timestamp in
                // the future gives a negative duration, which is also stale.
                long duration = startTime - loader.timestamp;
                if (maxAge > 0 && (duration < 0 || duration > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before touching the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A fresh loader wraps the playlist and does the writing. Assigning it while status is
        // SAVING means onDestroy will not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the staleness check,
     * so any saved file is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio271184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist ID are added only when non-null, so receivers should expect either one to be
     * missing.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
