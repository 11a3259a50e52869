/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a status name, filename or playlist id.
 * The playlist produced by a load or an expansion is held in a static field, so a later EXPAND or
 * SAVE intent, or other code through getCurrentPlaylist, works on it even after this service
 * instance has stopped. Every stage change goes through setStatus, which also persists the status
 * name in private preferences so readStatus and its helpers can report progress from any context.
 * CANCEL is intercepted in onStartCommand on the main thread, flagging the running loader or
 * expander before the queued work reaches onHandleIntent.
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

public class Audio271158_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate and used by every broadcast this service sends.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name is also sent with the NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile so the main thread in onStartCommand and
     * onDestroy reaches the loader the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each EXPAND request and cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * LOAD and EXPAND replace it only when they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
     * instance, which stopSelf then ends.
     */
    private volatile boolean cancelled;

    public Audio271158_PlaylistManager() {
        super("Audio271158_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0; loadPlaylist checks staleness only when maxAge is
     * above zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.LOAD", null, context,
                Audio271158_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // disable expiry
        return intent;
    }

    /**
     * Same text as the preferences file name used by setStatus and readStatus, plus a trailing
     * dot.
     */
    public static String getPreferenceKeyPrefix() {
        return "com.zalvania.lgunafflma.Audio271158.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort the loader/expander if they are still running,
        // unless it is too late to abort saving
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // Writing CANCELLED into the state field is what isCancelled reports afterwards, and
            // both loadPlaylist and onHandleIntent check that after load returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService delivers queued intents here one at a time, so
        // LOAD, EXPAND and SAVE requests do not overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // load a playlist from a file
                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // When the extra is absent the age limit defaults to 24 hours: 24*60*60*1000 =
                // 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded if CANCEL arrived; the error broadcast then
                    // carries CANCELLED_LOADING and the filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // the user cancelled, or quit the app, before loading finished
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // inform the main thread that loading the playlist succeeded
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zalvania.lgunafflma.Audio271158.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction("com.zalvania.lgunafflma.Audio271158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        failedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                        failedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(failedIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist using the track info in the resources
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                Resources resources;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers need to
                    // supply all four arrays.
                    int m3u8FilesResId = intent.getIntExtra(
                        "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int m3u8TitlesResId = intent.getIntExtra(
                            "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int m3u8DescriptionsResId = intent.getIntExtra(
                            "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL handled before this point ends the request here, before an expander
                    // is created or any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null &&
                        (resources = getResources()) != null) {
                        // Only the id and name go to the constructor; the other metadata is copied
                        // from the source playlist below, before expand runs.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            String[] m3u8Files = resources.getStringArray(
                                    m3u8FilesResId);
                            String[] m3u8Titles = resources.getStringArray(
                                    m3u8TitlesResId);
                            String[] m3u8Descriptions = resources.getStringArray(
                                    m3u8DescriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            expander.description = playlist.description;
                            expander.date = playlist.date;
                            expander.author = playlist.author;
                            expander.location = playlist.location;
                            // Runs synchronously on the worker thread; a cancel from
                            // onStartCommand during this call is seen only by the check that
                            // follows it.
                            expandedPlaylist = expander.expand(m3u8Files, m3u8Titles, m3u8Descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel during expand or build marks the expander cancelled, and that
                    // takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // inform the main thread
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the source playlist, before
                        // currentPlaylist is replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zalvania.lgunafflma.Audio271158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sending, as with LOAD, so receivers of
                            // PLAYLIST_EXPANDED read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED first
                        // and then PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING, while the
                        // status moves from EXPANDED to SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist, which sets it again; while it holds,
                // onDestroy leaves the loader running. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist to a file
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME"));
            } else if ("com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.CANCEL".equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it, which lets
     * CANCEL act on work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept the CANCEL action immediately
        // rather than having to wait for onHandleIntent() to get called
        if (intent != null && "com.zalvania.lgunafflma.Audio271158.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // abort the loader/expander if they are still running
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // With no start id given, this requests a stop regardless of queued intents; onDestroy
            // then repeats the cancellation unless the status is SAVING.
            stopSelf();
        }
        // else return super so that onHandleIntent() actually gets called!
        // it won't get called if onStartCommand() never returns, even if stopSelf() was called here
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader, kept in the field so a CANCEL can reach it, and writes
     * it to filename. Success persists SAVED and sends PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast that
     * includes the filename when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // inform the main thread
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.zalvania.lgunafflma.Audio271158.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(savedIntent);
                // Returning here keeps the success path from reaching the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commits the name under the key STATUS; commit writes
     * synchronously, so a readStatus call right after it sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.zalvania.lgunafflma.Audio271158.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf accepts only enum names such as
     * those setStatus writes and throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
            .getSharedPreferences("com.zalvania.lgunafflma.Audio271158.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            thisStatus = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return thisStatus;
    }

    /**
     * These helpers read the persisted value rather than the field, so they work from any context
     * and report the last recorded stage even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = readStatus(contextWrapper);
        return thisStatus == PlaylistStatus.LOADING ||
                thisStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zalvania.lgunafflma.Audio271158.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException. Cancel
     * leaves the status at LOADING, and failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist newPlaylist = null;
        // Stored in the field before load starts so that a CANCEL arriving during load can mark
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Captured before load, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example with the default limit of 86,400,000 ms: a timestamp 25 hours old gives an
            // age of 90,000,000, which exceeds the limit and yields STALE; a timestamp in the
            // future gives a negative age, also STALE. A maxAge of 0 skips both tests.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            newPlaylist = loader.getPlaylist(this);
            // FRESH is recorded after getPlaylist returns, and AudioService is told about the new
            // playlist before onHandleIntent broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

}
