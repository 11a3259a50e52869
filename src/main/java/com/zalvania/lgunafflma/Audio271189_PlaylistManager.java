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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * also written to shared preferences so other components can query it through the static methods.
 * The loaded or expanded playlist is handed over through the static currentPlaylist field.
 */
public class Audio271189_PlaylistManager extends IntentService {

    // -----------------------------------------------------------------------------------
    // -- CONSTANTS
    // -----------------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix, so changing it changes every
        // string that senders and receivers compare. The extras use their own separate prefix.
        return "com.zalvania.lgunafflma.Audio271189.PlaylistManager.";
    }

    // Shared preferences tag
    private static final String PLAYLISTMANAGER_PREFERENCES = "com.zalvania.lgunafflma.Audio271189.PlaylistManager";

    // Playlist status
    public static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Action to load a playlist
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to expand a playlist
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action to save a playlist
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel an ongoing load/expand operation
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The filename of the playlist
     */
    public static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age for playlists, in milliseconds
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The ID of the playlist
     */
    public static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status of the Playlist Manager
     */
    public static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

    /**
     * Resource id for a string array with the file names of all entries in the expanded playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id for a string array with the titles of all entries in the expanded playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id for a string array with the descriptions of all entries in the expanded playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resoure id for a string array with the track types of all entries in the expanded playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean flag to indicate whether to save immediatly after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action to broadcast when an error occurred
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Broadcast action to broadcast when the playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action to broadcast when the playlist has been not been loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action to broadcast when the playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action to broadcast when the playlist has been expanded, but not yet saved
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // -----------------------------------------------------------------------------------
    // -- VARIABLES
    // -----------------------------------------------------------------------------------

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Status of the Playlist Manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, this stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // -----------------------------------------------------------------------------------
    // -- RUNTIME
    // -----------------------------------------------------------------------------------

    public Audio271189_PlaylistManager() {
        // Name of the worker thread.
        super("Audio271189_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so nothing may broadcast before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If there is a loader and it is either loading or waiting, cancel it
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If there is a expander and it is either expanding or waiting, cancel it
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads playlist status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, 0);
        if (sp != null && sp.contains(PLAYLIST_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not a current
            // constant name, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Wites playlist status to shared preferences.
     */
    private void writeStatus(PlaylistStatus status) {
        // The in-memory field is updated first, so broadcasts read the new status even if
        // preferences are unavailable.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. That is acceptable here because it runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mbcImsg = new Intent();
        mbcImsg.setAction(BROADCAST_ERROR);
        mbcImsg.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed. Filename and id are added only
        // when non-null.
        mbcImsg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            mbcImsg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            mbcImsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(mbcImsg);
    }

    // -----------------------------------------------------------------------------------
    // -- PUBLIC STATIC METHODS
    // -----------------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a missing extra
        // defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------------------
    // -- PRIVATE METHODS
    // -----------------------------------------------------------------------------------

    /**
     * Load a playlist from a file
     *
     * @param filename      the file name
     * @param maxAgeMilliSecs the maximum age
     * @return return the playlist, or <code>null</code> if the playlist is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before loading, so a slow load does not add to the playlist's
                // age.
                long current_time = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed load writes ERROR_LOADING. A cancelled load returns null without
                    // writing a status, so the caller can report the cancellation.
                    if (!loader.isCancelled()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A
                // negative age, meaning a timestamp in the future, is also treated as stale.
                long agemillis = current_time - loader.timestamp;
                if (maxAgeMilliSecs > 0
                        && (agemillis < 0 || agemillis > maxAgeMilliSecs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);

                // Called on the worker thread, before the loaded broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist to file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Check for invalid parameter values
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null or empty filename, or no playlist, fails without touching the loader.
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Written before the save starts, so onDestroy leaves this loader alone.
        writeStatus(PlaylistStatus.SAVING);

        // Get a loader
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // Save the playlist

        try {

            loader.save(this, filename);
            // SAVED is written before the broadcast, so receivers that read the status see it.
            writeStatus(PlaylistStatus.SAVED);

            // Broadcast what happened
            Intent bcsimsg = new Intent();
            bcsimsg.setAction(BROADCAST_PLAYLIST_SAVED);
            bcsimsg.addCategory(Intent.CATEGORY_DEFAULT);
            bcsimsg.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcsimsg);

        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    // -----------------------------------------------------------------------------------
    // -- IntentService
    // -----------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel handled only in
        // onHandleIntent would wait until the running load or expand finished.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included. In onHandleIntent, CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // -- Load action
        if (ACTION_LOAD.equals(action)) {

            // Written before validation, so isLoading reports true for the whole request.
            writeStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default: 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
            long expire = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, expire);

            // Did the loader be interupted or cancelled?
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent bcImsg = new Intent();
                bcImsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcImsg.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND, ERROR_LOADING or whatever status remains, so receivers
                // can tell why nothing was loaded.
                bcImsg.putExtra(EXTRA_STATUS, status.name());
                bcImsg.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcImsg);
                return;
            }

            // Deliver the playlist
            if (playlist != null) {

                // Broadcast what happened
                Intent bcImsg = new Intent();
                bcImsg.setAction(BROADCAST_PLAYLIST_LOADED);
                bcImsg.addCategory(Intent.CATEGORY_DEFAULT);

                // Store the playlist so it can be picked up
                currentPlaylist = playlist;
                bcImsg.putExtra(EXTRA_FILENAME, filename);
                bcImsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcImsg);

            }

         // -- Expand action
        } else if (ACTION_EXPAND.equals(action)) {

            writeStatus(PlaylistStatus.EXPANDING);

            // Expanding always starts from whatever was last loaded or expanded.
            Playlist source = currentPlaylist;

            if (source == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String sourceId = source.id;
            String filename;
            // All four resource ids must be supplied. Their default of 0 is not a valid resource
            // id, and getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean saveFile = false;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. The later save then rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;
            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;

            } else if (source != null) {
                Resources res = getResources();
                if (res != null) {

                    expander = new Playlist.PlaylistExpander(source.id,
                            source.name);

                    if (expander != null) {

                        String[] files = res.getStringArray(filesResId);

                        String[] titles = res.getStringArray(titlesResId);

                        String[] descriptions = res
                                .getStringArray(descriptionsResId);

                        String[] trackTypes = res
                                .getStringArray(trackTypesResId);

                        // Playlist-level metadata is copied from the source before expanding.
                        expander.description = source.description;
                        expander.category = source.category;
                        expander.author = source.author;
                        expander.artwork = source.artwork;

                        playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();

                    }
                }
            }

            // Checked before the null result, so a cancelled expand reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }

            // Expanding failed
            if (playlist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }

            writeStatus(PlaylistStatus.EXPANDED);
            // Receives the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(source);

            // Deliver the playlist
            if (playlist != null) {

                // Broadcast what happened
                Intent bcImsg = new Intent();
                bcImsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bcImsg.addCategory(Intent.CATEGORY_DEFAULT);

                // Store the playlist so it can be picked up
                currentPlaylist = playlist;
                bcImsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcImsg);
            }

            if (saveFile) {
                // Runs after the expanded broadcast. The status then moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {

            Playlist playlist = null;
            String filename = null;

            writeStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded yet, this is null and savePlaylist reports ERROR_SAVING.
            playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand

        }

    }

}
