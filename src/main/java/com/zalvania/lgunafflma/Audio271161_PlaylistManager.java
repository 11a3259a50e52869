/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every request first records a status with
 * setStatus, which keeps it in a volatile field and also commits it to shared preferences, so
 * readStatus and the is... helpers can query it from any component, even when the service is not
 * running. A successful load or expand replaces the static current playlist before its broadcast
 * goes out, and SAVE and EXPAND both work from that current playlist. Cancel intents are caught in
 * onStartCommand, which marks the running loader or expander cancelled; onHandleIntent checks
 * those flags after the work returns.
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

public class Audio271161_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. Written by setCurrentPlaylist and the two
     * broadcastFinished helpers, and read as the source for EXPAND and SAVE. It stays null until a
     * load or expand succeeds or a caller sets it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every result of this service is sent through it as a local broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written by setStatus. broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio271161_PlaylistManager() {
        super("Audio271161_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist skip the staleness
     * check and accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio271161_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // This should run in a background thread.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus myFailStatus;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured against the time the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without touching the status, which
                // leaves the one the caller set.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long ageMillis = now - loader.timestamp;
                // A maximum age of 0 or less disables the check. Example: with the one-day default
                // of 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit
                // and the result is STALE. A timestamp later than now gives a negative age, which
                // also counts as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the loaded playlist here, before onHandleIntent sends
                // the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                myFailStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                myFailStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(myFailStatus);
        }
        return playlist;
    }

    // Use when the service may not be running.
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREPS_NAME, 0);
        if (prefs != null && prefs.contains(PREPS_STATUS)) {
            String statusString = prefs.getString(PREPS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // This should run in a background thread.
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus myFailStatus;
        if (playlist == null || filename == null || "".equals(filename))
            myFailStatus = PlaylistStatus.ERROR_SAVING;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, where a CANCEL from onStartCommand can still mark
            // it cancelled; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Tell others we finished saving
                    // Do it here and not in onHandleIntent since that is where EXPAND calls
                    // savePlaylist to save a just expanded playlist.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    myFailStatus = PlaylistStatus.ERROR_SAVING;
                }
            }
        }
        setStatus(myFailStatus);
        // The error broadcast carries the filename only if it is non-null, so a save rejected for
        // a null filename reports only the status.
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and commits it synchronously to shared preferences, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREPS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREPS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, adding the filename and playlist ID only
     * when they are non-null. Callers set the failure status first so the right name is sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus rather than the instance field, so they work from any
     * component and reflect the last committed status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every result path broadcasts through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're SAVING then we have already kicked off the save.  We don't want to stop that.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // An expansion in progress is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // This executes in a background thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        String action, filename, playlistId;
        Playlist newPlaylist;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfter;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                newPlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Keep playlist for no longer than 1 day (24 * 60 * 60 * 1000).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during loading
                    // turns the outcome into CANCELLED_LOADING, even after a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                if (newPlaylist != null) {
                    broadcastFinishedLoading(filename, newPlaylist);
                } else {
                    // A null result without cancellation gets a not-loaded broadcast whose status
                    // extra is whatever loadPlaylist left, for example STALE or NOT_FOUND.
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(responseIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only from an existing current playlist; with none it fails at once
                // with ERROR_EXPANDING and carries neither a filename nor an ID.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding, so later error broadcasts name the playlist that was
                // being expanded.
                playlistId = oldPlaylist.id;
                newPlaylist = null;
                // Each resource ID must be supplied. A missing extra yields 0, which is never a
                // valid resource ID, so getStringArray would throw.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not the empty
                // string.
                saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carry the old playlist's settings over to the expanded one.
                            expander.currentIndex = oldPlaylist.getCurrentIndex();
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.position = oldPlaylist.position;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            // The expansion runs on this worker thread. onStartCommand or
                            // onDestroy can cancel it through the expander field while it runs.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during expansion discards any result instead of publishing it.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the expanded broadcast, and it receives the
                    // old playlist rather than the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        // This also makes the new playlist current, so receivers of the broadcast
                        // get the expanded one from getCurrentPlaylist.
                        broadcastFinishedExpanding(newPlaylist);
                    }
                    if (saveAfter) {
                        // Saving after the expanded broadcast lets savePlaylist send its own saved
                        // or error broadcast as a separate event.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this intent is handled; a null current
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Makes the new playlist current before broadcasting, so PLAYLIST_LOADED receivers can fetch
     * it with getCurrentPlaylist. The broadcast itself carries only the filename and playlist ID.
     */
    private void broadcastFinishedLoading(String filename, Playlist newPlaylist) {
        Intent responseIntent;
        if (newPlaylist == null)
            return;
        responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(responseIntent);
    }

    /**
     * Follows the same pattern as broadcastFinishedLoading: it replaces the current playlist, then
     * broadcasts only its ID.
     */
    private void broadcastFinishedExpanding(Playlist newPlaylist) {
        Intent responseIntent;
        if (newPlaylist == null)
            return;
        responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(responseIntent);
    }

    // Handle cancellation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop once the cancellation flags are set.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PACKAGE_NAME = "com.zalvania.lgunafflma";
    private static final String APP_NAME = "271161";

    /**
     * Action strings are namespaced by package and app name, so they match only this service's
     * intents.
     */
    public static final String ACTION_LOAD =
            PACKAGE_NAME + ".Audio" + APP_NAME + ".PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE =
            PACKAGE_NAME + ".Audio" + APP_NAME + ".PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND =
            PACKAGE_NAME + ".Audio" + APP_NAME + ".PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL =
            PACKAGE_NAME + ".Audio" + APP_NAME + ".PlaylistManager.action.CANCEL";
    /**
     * Shared prefix for every broadcast action below; getActionPrefix exposes it to other classes.
     */
    protected static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio" +
            APP_NAME + ".PlaylistManager.";

    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a shorter namespace that leaves out the app name.
     */
    static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    protected static final String EXTRA_FILENAME =
            PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the shared preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREPS_NAME = PACKAGE_NAME + ".Audio" + APP_NAME +
            ".PlaylistManager";
    private static final String PREPS_STATUS = "STATUS";

}
