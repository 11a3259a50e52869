/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: load a playlist
 * file, expand the current playlist with track data from string-array resources, save it, or
 * cancel. Each job records its progress through setStatus, which keeps a volatile field and a
 * SharedPreferences copy that the static isLoading, isExpanding and isSaving read. Each job
 * reports its outcome with a local broadcast. The static currentPlaylist links the jobs: a load
 * sets it, an expand reads and replaces it, and a save writes it out. A cancel request is acted on
 * in onStartCommand, on the main thread, so it can reach a job that is already running.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271198_PlaylistManager extends IntentService {

    // Intent actions
    public static String getActionPrefix() {
        // Shared by the action and broadcast names below; the extra keys are spelled out in full
        // and do not use this prefix.
        return "com.zalvania.lgunafflma.Audio271198.PlaylistManager.";
    }

    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILES_RES_ID
            = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME
            = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name(), taken from the status field, on error and not-loaded
     * broadcasts.
     */
    private static final String EXTRA_STATUS
            = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

    // Intent broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for invalid input, failures and cancellations alike; receivers tell them apart by the
     * STATUS extra and the optional filename or playlist id.
     */
    private static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    // Current playlist object
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last value passed to setStatus, which broadcastError and the
     * not-loaded broadcast read; the static getStatus reads the persisted copy instead. It is
     * written on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves playlist files
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Expands a playlist with track information from resources
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * onCreate sets this before any intent reaches onHandleIntent, and every broadcast in this
     * class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio271198_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio271198_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // file of any age; an ACTION_LOAD intent without this extra gets the one-day default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded Playlist, or null when the loader is cancelled or fails, or the file is
     * stale, missing or unreadable. Only a fresh result reaches AudioService; on the cancelled or
     * failed path the status stays as the caller left it, which is LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        // This local shadows the field; only setStatus updates the field.
        PlaylistStatus status;
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {return playlist;}
                // Example: with maxAgeMillis of one day (86,400,000) and a file stamped two days
                // before now, age is 172,800,000 and exceeds the limit, so the result is STALE. A
                // negative age means the stamp lies after now and is also STALE; a maxAgeMillis of
                // 0 or less skips both tests.
                long age = now - this.playlistLoader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistLoader.getPlaylist(this);
                status = PlaylistStatus.FRESH;
                this.setStatus(status);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) { status = PlaylistStatus.NOT_FOUND; }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks. FileNotFoundException is a subclass of
            // IOException, so its catch must come first for NOT_FOUND to be told apart from
            // ERROR_LOADING.
            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can call it without a service instance. It
     * returns UNKNOWN when nothing has been stored yet. The stored text always comes from name()
     * in setStatus, and valueOf turns it back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one setStatus writes to.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zalvania.lgunafflma.Audio271198.PlaylistManager", 0);
        PlaylistStatus status = playlistStatus;
        if (sharedPreferences != null) {
            if (!sharedPreferences.contains("STATUS")) {
                status = playlistStatus;
            }
            else {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the playlist that expand and save jobs work on. Being static, the field is shared
     * by every service instance and stays set after the service is destroyed, for as long as the
     * process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Update class variable
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist through a PlaylistLoader built around it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Invalid parameter(s)
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy does not mark this loader cancelled and
        // isSaving reports true meanwhile.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {return;}
        try {
            playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the name is persisted under STATUS. commit() writes
     * synchronously and blocks this worker thread until the write finishes.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zalvania.lgunafflma.Audio271198.PlaylistManager", 0);
        if (sharedPreferences == null) {return;}
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {return;}
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is read from the field, so callers must set the status first; every caller
     * here does. The filename and playlist id are added only when non-null, so receivers must
     * treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Gets the currently loaded Playlist object. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so both return true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a loader doing a save keeps its
        // state. A pending or running load has its state set to CANCELLED directly.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isPending()
                || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isPending()
                || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit defaults to one day; createLoadIntent always
            // sends 0, which disables the check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                // Invalid parameter(s)
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // && binds tighter than ||, so this is true when the flag is set, when the loader was
            // cancelled, or when the most recent expander is cancelled. The check runs after
            // loadPlaylist returns, so a cancel that arrives mid-load replaces even a FRESH status
            // with CANCELLED_LOADING.
            if (this.cancelled
                    || this.playlistLoader != null
                    && this.playlistLoader.isCancelled()
                    || this.playlistExpander != null
                    && this.playlistExpander.isCancelled()) {
                // Loading was cancelled
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The loaded playlist becomes currentPlaylist before the broadcast is sent, so a
            // receiver calling getCurrentPlaylist gets it.
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the current playlist
                    currentPlaylist = playlist;
                    // Broadcast info
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);

                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // This reads the field, so the extra is STALE, NOT_FOUND or ERROR_LOADING as set
                // by loadPlaylist, or still LOADING if the loader failed without throwing.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent2);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored at once, so isExpanding, isLoading and isSaving all report true
            // until this job sets another status.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio271198_PlaylistManager.currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each ID is 0 when its extra is absent, and 0 names no resource, so
                // getStringArray below would throw Resources.NotFoundException; callers must send
                // all four IDs.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Returns after this broadcast, so the checks below do not report the outcome a
                // second time.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] stringArray = resources.getStringArray(filesResId);
                                String[] stringArray2 = resources.getStringArray(titlesResId);
                                String[] stringArray3 = resources.getStringArray(descriptionsResId);
                                String[] stringArray4 = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // The current playlist's info, source, options and extras are
                                // copied onto the expander, while the four resource arrays supply
                                // the track data passed to expand.
                                playlistExpander.info = playlist.info;
                                playlistExpander.source = playlist.source;
                                playlistExpander.options = playlist.options;
                                playlistExpander.extras = playlist.extras;
                                expandedPlaylist = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                }
                // A cancel that lands during expand() is reported here as CANCELLED_EXPANDING.
                // Otherwise a null result, including the case where no expander was made, becomes
                // ERROR_EXPANDING.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the current playlist
                            currentPlaylist = expandedPlaylist;
                            // Broadcast info
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // This runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, followed by a PLAYLIST_SAVED
                        // or error broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Playlist was not expanded
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String)null, playlistId);
                    }
                } else {
                    // Expanding was cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
            } else {
                // No current playlist
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist has been loaded or set, so there is nothing to expand; the error
                // carries neither a filename nor an id.
                this.broadcastError((String)null, (String)null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
            // playlist or no filename.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio271198_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * job still running in onHandleIntent. The cancel intent is still passed to super, and it does
     * nothing when it later reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent checks the flag after a load and before an expand; the loader and
            // expander already in use are marked cancelled directly.
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }

}
