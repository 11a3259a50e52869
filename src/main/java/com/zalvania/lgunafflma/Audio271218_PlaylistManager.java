/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file, applies an age limit and, on
 * success, makes the result the process-wide current playlist. An expand builds a new playlist
 * from the current one plus four string-array resources and replaces it. A save writes the current
 * playlist to a file. Each status change is kept in a volatile field and committed to shared
 * preferences, where static helpers read it from other components; cancel requests arrive on the
 * main thread through onStartCommand and flag the running loader or expander.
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

public class Audio271218_PlaylistManager extends IntentService {
    /**
     * Outlives each service instance: set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save, so a save after an expand writes the
     * expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    // ------------------------------------------------------------------------
    // Constants

    private static final String NAME = "Audio271218_PlaylistManager";
    /**
     * Age limit used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // ------------------------------------------------------------------------
    // Instance variable

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; a save replaces it with a loader wrapping the playlist being
     * written.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set at the start of an expand so a cancel from the main thread can reach it while expand
     * runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by both load and expand; nothing in this class clears
     * it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // ------------------------------------------------------------------------
    // Constructor - required by IntentService

    public Audio271218_PlaylistManager() {
        super(Audio271218_PlaylistManager.NAME);
    }

    // ------------------------------------------------------------------------
    // Public methods

    public static String getPrefix() {
        // The action and broadcast strings below begin with this prefix; the extra keys use a
        // different one.
        return "com.zalvania.lgunafflma.Audio271218.PlaylistManager.";
    }

    // ------------------------------------------------------------------------
    // Callbacks from superclass

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first intent is handled, so every send below has a broadcaster;
        // receivers must be registered with LocalBroadcastManager in this process to get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread and dispatches on the action; the load, expand and save branches
     * set a working status first so getStatus shows progress, then set a final status and send a
     * result or error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check the intent is valid
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Audio271218_PlaylistManager.ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            // Get load-specific parameters
            String filename = intent.getStringExtra(Audio271218_PlaylistManager.EXTRA_FILENAME);
            // A missing extra falls back to one day; intents from createLoadIntent carry 0
            // instead.
            final long maxAgeMillis
                = intent.getLongExtra(
                    Audio271218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    Audio271218_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

            // Load playlist file identified by filename
            Playlist playlist = null;
            // A null or empty filename is rejected before any loader is created, so this path
            // reports ERROR_LOADING with the loader field untouched.
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Report the result unless loading was cancelled
            if (!cancelled && ((loader == null) || (!loader.isCancelled()))
                    && ((expander == null) || (!expander.isCancelled()))) {
                // A null playlist means missing, stale or failed. EXTRA_STATUS carries whatever
                // status loadPlaylist left, and that is ERROR_LOADING when the loader only reported
                // an error.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio271218_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only an uncancelled load that returned a playlist replaces the current
                        // one; a stale, missing or failed load leaves the previous playlist in
                        // place for expand and save.
                        Audio271218_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio271218_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else {
                // A cancel seen here overrides whatever loadPlaylist produced, including FRESH, so
                // receivers get an error broadcast carrying CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (Audio271218_PlaylistManager.ACTION_EXPAND.equals(action)) {

            // Expand the current playlist
            setStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist
            Playlist topLevelPlaylist = Audio271218_PlaylistManager.currentPlaylist;
            // Expanding needs a playlist already loaded in this process; without one, the error
            // broadcast carries neither filename nor playlist id.
            if (topLevelPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the later cancel and error broadcasts can name the playlist
            // being expanded.
            String playlistId = topLevelPlaylist.id;

            // Extract expander parameters from the intent
            int filesResId
                = intent.getIntExtra(Audio271218_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId
                = intent.getIntExtra(Audio271218_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId
                = intent.getIntExtra(Audio271218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId
                = intent.getIntExtra(Audio271218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename //is also used for saving after expanding
                = intent.getStringExtra(Audio271218_PlaylistManager.EXTRA_FILENAME);
            // True only when the flag is set and the filename is not empty; a null filename still
            // passes here because "".equals(null) is false, and savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding
                = (intent.getBooleanExtra(Audio271218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) &&
                        (!"".equals(playlistFilename ));

            // Create new expanded playlist
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this expand started stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, topLevelPlaylist.id);
                return;
            } else if (topLevelPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so onStartCommand or onDestroy can call
                    // cancel on it while expand runs.
                    expander = new Playlist.PlaylistExpander(topLevelPlaylist.id, topLevelPlaylist.name);
                    if (expander != null) {
                        // Each of the four ids must name a string-array resource; an id left at
                        // its default 0 names none, and Resources.getStringArray throws
                        // NotFoundException for it.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // Carry the top-level playlist's properties over to the expanded one
                        playlistExpander.author = topLevelPlaylist.author;
                        playlistExpander.info = topLevelPlaylist.info;
                        playlistExpander.description = topLevelPlaylist.description;
                        playlistExpander.artwork = topLevelPlaylist.artwork;
                        // While expand and build run here, onStartCommand or onDestroy may call
                        // expander.cancel(), which is checked right after.
                        expandedPlaylist = playlistExpander
                            .expand(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }
            }

            // The cancel check comes before the result check, so an expansion cancelled midway
            // reports CANCELLED_EXPANDING even if build returned a playlist.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the AudioService (current playlist)
                AudioService.onPlaylistExpanded(topLevelPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio271218_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before any save, so a later SAVE
                    // action writes this version.
                    Audio271218_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving comes after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                // and then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (Audio271218_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Audio271218_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever playlist is current at this moment; with none set, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(Audio271218_PlaylistManager.currentPlaylist, filename);
        } else if (Audio271218_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Asks any pending or running loader and expander to stop as the service goes away. The loader
     * is skipped while status is SAVING because savePlaylist reuses the loader field for writing,
     * and cancelling it would hit the save.
     */
    @Override
    public void onDestroy() {
        // Request cancel loading
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (
                    (loader.isPending())
                    || (loader.isRunning())
            )) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Request cancel expanding
        if ((expander != null) && (
                (expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }
        // Note: Cannot cancel saving once started
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is how a cancel reaches a load or
     * expand already running on the worker thread. The cancel intent is still passed to super, so
     * it is queued and later reaches the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if ((intent != null)
                && (Audio271218_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            // Request cancel loading
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Request cancel expanding
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop; onDestroy then repeats the cancel requests for any
            // task still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flag, startId);
    }

    // ------------------------------------------------------------------------
    // Static methods

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status last committed by setStatus, so it works from any component even when
        // no service instance is alive; UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings
            = context.getSharedPreferences("com.zalvania.lgunafflma.Audio271218.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            String statusPrefKey = Audio271218_PlaylistManager.PREFERENCE_STATUS;
            if (settings.contains(statusPrefKey)) {
                String statusStr
                    = settings.getString(statusPrefKey, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name; setStatus only ever writes name() values.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audio271218_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that expand and save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio271218_PlaylistManager.currentPlaylist = playlist;
    }

    // ------------------------------------------------------------------------
    // Static convenience methods

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Each call reads preferences afresh, so the answer reflects the latest committed status
        // rather than any service instance's field.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; passing it to startService queues a load behind
        // any request already running.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271218_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ------------------------------------------------------------------------
    // Private instance methods

    /// Load a playlist identified by a playlist filename
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stored in the field before loading so onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load starts, so the age below is measured from the start of this
                // request.
                long timestampMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled())
                        && (!loader.hasFailed())) {
                    long loadAgeMillis = timestampMillis - loader.timestamp;
                    // With the one-day default, a loader timestamp one hour old gives
                    // loadAgeMillis 3,600,000, within 86,400,000, so the playlist is FRESH; a
                    // timestamp two days old, or one later than now (negative age), gives STALE
                    // and a null return.
                    if ((maxAgeMillis <= 0) || ((loadAgeMillis >= 0) && (loadAgeMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the load here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /// Save the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error report below.
        if ((playlist != null)
                && (filename != null) && (!"".equals(filename))
        ) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for SAVING so it leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver calling getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(Audio271218_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Audio271218_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = true;
            }

        }
        // Covers both rejected input and a failed write; the status is set first because
        // broadcastError copies it into EXTRA_STATUS.
        if ((playlist == null) || (filename == null) || ("".equals(filename)) || (error)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the instance field and the preference read by static helpers in step; commit returns
     * only after the write, so getStatus sees the new value once this returns. The preference file
     * name must match the one in getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // Save current state locally
        this.status = status;

        // Cache playlist manager's status in preferences
        SharedPreferences settings
            = getSharedPreferences("com.zalvania.lgunafflma.Audio271218.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio271218_PlaylistManager.PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into EXTRA_STATUS, so callers set the failure status first;
     * filename and playlist id are added only when non-null, so receivers must treat either as
     * possibly absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio271218_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio271218_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio271218_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    // ------------------------------------------------------------------------
    // Public static constants

    // App-specific actions
    public static final String ACTION_LOAD
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand on the main thread, unlike the other three actions.
     */
    public static final String ACTION_CANCEL
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.CANCEL";

    // App-specific Intent broadcast notifications
    public static final String BROADCAST_PLAYLIST_LOADED
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when an uncancelled load returns no playlist; EXTRA_STATUS tells NOT_FOUND, STALE and
     * ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
        = "com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.ERROR";

    // Extra parameters for communicating with PlaylistManager
    public static final String EXTRA_STATUS
        = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME
        = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
        = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
        = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
        = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carried by the loaded and expanded broadcasts and by error broadcasts from the expand path.
     */
    public static final String EXTRA_PLAYLIST_ID
        = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants for storing preferences
    public static final String PREFERENCE_STATUS = "STATUS";
}
