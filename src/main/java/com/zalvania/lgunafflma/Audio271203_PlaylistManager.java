/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * instance field and also in a shared-preferences file, so the static getStatus, isLoading,
 * isExpanding and isSavingOrExpanding helpers can read progress from any Context without a
 * reference to the service. LOAD stores its result in the static currentPlaylist. EXPAND rebuilds
 * that playlist and replaces it, and SAVE writes it out, so both depend on an earlier successful
 * LOAD or on setCurrentPlaylist. CANCEL is handled in onStartCommand, before any queueing, and
 * flags the running loader or expander.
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

public class Audio271203_PlaylistManager extends IntentService {
    /**
     * The preferences file holds only the last status, under PLAYLIST_PREFERENCES_STATUS_KEY; it
     * persists across service instances, so readers see the last value written even after the
     * service has stopped.
     */
    private static final String PLAYLIST_PREFERENCES_FILE_NAME = "com.zalvania.lgunafflma.Audio271203.PlaylistManager";
    private static final String PLAYLIST_PREFERENCES_STATUS_KEY = "STATUS";
    private static final String PLAYLIST_ACTION_LOAD = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_BROADCAST_SAVED = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_LOADED = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271203.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The default age limit is 24 hours (86,400,000 ms) and applies only when a LOAD intent has no
     * max-age extra; createLoadIntent always puts 0, which turns the limit off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it persists between queued intents and service instances in the same process;
     * LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read the cancellation flag and the
     * current loader or expander.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset within this instance, so any later intent handled by
     * the same instance also sees it.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit intent addressed to this service class, so it reaches onHandleIntent as a
     * LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create a LOAD intent with filename, max age willing to accept (0 = none).
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Audio271203_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio271203_PlaylistManager() {
        super(Audio271203_PlaylistManager.class.getSimpleName());

        // Status starts as UNKNOWN in memory only; the preferences file is untouched until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist, or null when the loader was cancelled or failed, the file is too old,
     * the file is missing, or an IOException occurs. The time is read before load, so the file's
     * age is measured against the moment the request began.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);

                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING; onHandleIntent then chooses between NOT_LOADED and CANCELLED_LOADING.
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    return playlist;
                }

                // Reject the stored file if it is older than maxAge (0 = no limit).
                long fileAge = now - this.storage.timestamp;
                // Example: with maxAge 86,400,000 and a file timestamped 90,000,000 ms ago,
                // fileAge exceeds maxAge, so the result is STALE. A negative age, meaning a
                // timestamp in the future, is also STALE.
                if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the caller broadcasts LOADED and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN if nothing has been written.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES_FILE_NAME, 0);
        if (preferences != null && preferences.contains(PLAYLIST_PREFERENCES_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the in-memory status first, then writes it with commit, which blocks the worker thread
     * until it is stored, so a getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREFERENCES_FILE_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFERENCES_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Saves only when the playlist is non-null and the filename is non-null and non-empty. Invalid
     * input, or an IOException from save, ends in ERROR_SAVING and an ERROR broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage makes onDestroy see this loader, but because the status is SAVING,
            // onDestroy leaves it running instead of cancelling it.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_BROADCAST_SAVED);
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(savedIntent);
                // Returning here skips the error path below, which handles both invalid input and
                // a failed save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Callers set the failure status before calling this, so the STATUS extra tells receivers
     * which step failed, for example ERROR_SAVING or CANCELLED_LOADING. The filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(PLAYLIST_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading, so this is true during both LOAD and EXPAND.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action and broadcast names above, but not the extra keys, which use
     * a different prefix.
     */
    public static String getPrefix() {
        return "com.zalvania.lgunafflma.Audio271203.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this, and onCreate runs before any intent reaches
        // onHandleIntent, so it is always set by then.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a pending or running loader is marked CANCELLED unless a save is in
        // progress, so an ongoing save is not cut off; an active expander is cancelled whatever
        // the status.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because an intent that went through the
        // queue would only be handled after the current task had finished, too late to stop it.
        if (intent != null && PLAYLIST_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING, then ends in one of three broadcasts: LOADED with the filename
            // and playlist id, NOT_LOADED with the status that explains why, or ERROR for an empty
            // filename or a cancellation.
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // Any cancellation signal overrides the load result, including an expander
                    // left over from an earlier EXPAND in this instance, so the outcome becomes
                    // CANCELLED_LOADING even if a playlist was read.
                    if (!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_BROADCAST_LOADED);
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only by a successful, uncancelled
                                // load, so a failed load keeps the previous playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }

                            return;
                        }

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a failure.
                        notLoadedIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from four string-array resources whose ids come
                // from intent extras, copying the current playlist's id, name, description,
                // category, artwork and version.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                boolean success = false;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this intent was handled stops the work before
                    // any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                // All four extras must hold valid string-array resource ids; an
                                // extra that is absent defaults to 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;
                                this.expander.artwork = playlistToExpand.artwork;
                                this.expander.version = playlistToExpand.version;
                                Playlist.PlaylistExpander expander = this.expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expander.build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives during expand discards the
                    // result instead of replacing currentPlaylist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        success = true;
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                    }

                    if (success) {
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist localPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                this.savePlaylist(localPlaylist, filename);
            } else {
                // CANCEL is handled in onStartCommand.
                PLAYLIST_ACTION_CANCEL.equals(action);
            }
        }

    }
}
