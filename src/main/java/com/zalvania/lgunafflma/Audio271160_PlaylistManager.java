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
 * A service that loads, expands, and saves playlists.
 * <p>
 * The service can perform the following actions:
 * LOAD: service loads a playlist from a specified file
 * EXPAND: service expands the currently loaded playlist using the string-array
 * resources specified in Intent extras
 * SAVE: service saves the currently loaded playlist to a given file
 */
public class Audio271160_PlaylistManager extends IntentService {

    /**
     * The playlist which was most recently loaded by the service
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The broadcast sender for the service
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The default maximum age for a loaded playlist
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // 24hrs

    public Audio271160_PlaylistManager() {
        super("Audio271160_PlaylistManager");
    }

    /**
     * Volatile because onDestroy reads it on the main thread, while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistLoader used by the current LOAD or SAVE task
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * When the service is currently EXPANDING a playlist, the PlaylistExpander used to expand the playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A flag to tell a running LOAD or EXPAND task that the user has cancelled the
     * task so it can be interrupted, if possible.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Intent that can be used as an argument to Context.startService
     * in order to have the PlaylistManager service load the playlist data found
     * in the specified file, filename. The returned Intent action is set to the
     * service LOAD command.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Callers must add the FILENAME extra. An empty or missing name is reported as
        // ERROR_LOADING before any load is tried.
        Intent playlistIntent =
                new Intent("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.LOAD", null,
                        context, Audio271160_PlaylistManager.class);
        playlistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE. The 24-hour default applies only when
        // the extra is absent.
        playlistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistIntent;
    }

    /**
     * Loads or refreshes the playlist stored in filename, as long as the
     * maxAgeMillisecs is still valid.
     *
     * @param filename The playlist filename as a string
     * @param maxAgeMillisecs The maximum age of a playlist in milliseconds (before it
     *         is considered stale and must be refreshed)
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the load is cancelled, fails, or the data is stale. Only a FRESH
        // result is returned and passed to AudioService.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure sets ERROR_LOADING here. onHandleIntent reports cancellation as
                // CANCELLED_LOADING and a failure as PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now. That counts as
                    // stale too. With max 86400000, an age of 90000000 gives STALE and a null
                    // result.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify AudioService playlist is fresh
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the PlaylistStatus of the Service, as stored
     * in SharedPreferences
     *
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        // The status is read back from SharedPreferences so that other components can check it
        // without a service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zalvania.lgunafflma.Audio271160.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String sta = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sta);
        }
        return status;
    }

    /**
     * All action and broadcast names start with this prefix. The extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.zalvania.lgunafflma.Audio271160.PlaylistManager.";
    }

    /**
     * Set the loaded Playlist by the service.
     *
     * @param playlist The Playlist to store internally
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio271160_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist represented by playlist to the local file specified by filename
     *
     * @param playlist The playlist to save
     * @param filename The filename to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && filename.length() > 0) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Returning after a successful save skips the error path below. A thrown
                // IOException also ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved
                Intent bcast = new Intent();
                // Broadcast action: "PLAYLIST_SAVED"
                bcast.setAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of the service to the provided value
     *
     * @param newStatus The status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy is what broadcastError and onDestroy read.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.zalvania.lgunafflma.Audio271160.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editPlaylistPrefs = prefs.edit();
            if (editPlaylistPrefs != null) {
                editPlaylistPrefs.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value before any
                // broadcast that follows.
                editPlaylistPrefs.commit();
            }
        }
    }

    /**
     * Call this after setStatus, because the STATUS extra carries the current status. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent err = new Intent();
        // Broadcast action = "ERROR"
        err.setAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            err.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            err.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcaster.sendBroadcast(err);
    }

    /**
     * Return the most recently loaded Playlist
     *
     * @return The loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return Audio271160_PlaylistManager.loadedPlaylist;
    }

    /**
     * Returns true if the current status is EXPANDING
     *
     * @param context The context needed to retrieve the SharedPreferences store
     *                for the service
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current status is LOADING or EXPANDING
     *
     * @param context The context needed to retrieve the SharedPreferences store
     *                for the service
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current status is SAVING or EXPANDING
     *
     * @param context The Context needed to retrieve the SharedPreferences store
     *                for the service
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending work; a running save is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Only a pending or running load is marked cancelled. A save in progress is left to
            // finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time. CANCEL is
        // acted on earlier, in onStartCommand on the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get filename
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 24 hours: 86400000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            // Broadcast action: "PLAYLIST_LOADED"
                            bcast.setAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load. EXPAND
                            // and SAVE later act on it.
                            Audio271160_PlaylistManager.loadedPlaylist = playlist;
                            bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                            bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // The playlist could not be loaded (stale, not found or failed)
                        Intent bcast = new Intent();
                        // Broadcast action: "PLAYLIST_NOT_LOADED"
                        bcast.setAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio271160_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = loadedPlaylist.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesresID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesresID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descresID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // SAVE_AFTER_EXPANDING is read only when the filename is not empty. A null
                    // filename gets here and is then rejected by savePlaylist.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the id, name, description, author,
                                // category and artwork of the loaded one.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesresID);
                                    String[] titles = resources.getStringArray(titlesresID);
                                    String[] descriptions = resources.getStringArray(descresID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.category = loadedPlaylist.category;
                                    expander.artwork = loadedPlaylist.artwork;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify AudioService that the playlist has been expanded
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                // Broadcast action: "PLAYLIST_EXPANDED"
                                bcast.setAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio271160_PlaylistManager.loadedPlaylist = playlist;
                                bcast.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(bcast);
                            }
                            // Saving runs after the EXPANDED broadcast, so the stored status moves
                            // on to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. It reports an error when there is no loaded
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = Audio271160_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in this class resets the flag. Once set, it stays true for the rest of
                // this instance's life.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a pending or running loader or
                // expander.
                stopSelf();
            }
        }
        // The super call queues the intent. CANCEL therefore also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
