/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * stores the status in a volatile field and also commits it to private shared preferences under
 * "STATUS". That lets the static readStatus, isLoading, isSaving and isExpanding calls see it from
 * any ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so one of those must come first. CANCEL is handled in onStartCommand on
 * the main thread: it sets flags and cancels the active loader and expander, and onHandleIntent
 * checks those flags once the work returns.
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

/**
 * An {@link IntentService} that loads, expands and saves a {@link Playlist}
 * on a background thread and reports the results through local broadcasts.
 */
public class Audio271178_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read on the main thread by onDestroy; it is
     * also the source of the STATUS extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio271178_PlaylistManager() {
        super("Audio271178_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist asynchronously, without an age limit.
     *
     * @param context  the {@link android.content.Context} used to start the service
     * @param filename the name of the file to load from
     * @return the intent for the new service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.LOAD", null, context,
                Audio271178_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
        // when the value is above 0. Without this extra, onHandleIntent would default to 24 hours.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's age
     * passes the check; otherwise it returns null. If the loader reports failure or cancellation
     * without throwing, the status is left as LOADING, as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMS) {
        Playlist playlist = null;
        PlaylistStatus errStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before the read, so age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                // Read the file first so its age can be checked
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Example: with maxAgeInMS 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also STALE.
                    final long age = now - loader.timestamp;
                    // Don't load the playlist if the age is negative (weird) or
                    // it's too old
                    if (maxAgeInMS > 0L
                            && (age < 0L || age > maxAgeInMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it is notified even when that check then reports CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; in the reverse order the code would not compile.
                errStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errStatus);
            } catch (final IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    final static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
                "com.zalvania.lgunafflma.Audio271178.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * @return the prefix shared by the actions of this service
     */
    public static String getActionPrefix() {
        // The action and broadcast names in this class start with this string followed by
        // "action." or "broadcast."; the extra keys use a different prefix.
        return "com.zalvania.lgunafflma.Audio271178.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early, so the error path runs only on bad input or an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replacing the loader field with a saving loader means onDestroy sees it, but it
                // skips cancelling while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast if a playlist is successfully saved
                final Intent intent = new Intent();
                intent.setAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // The filename may be null here; broadcastError then leaves out the FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Send an error broadcast if the playlist could not be saved
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is written with commit, which blocks until it is
     * stored. A later readStatus therefore sees the new value as soon as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusPrefs = getSharedPreferences("com.zalvania.lgunafflma.Audio271178.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the error status before
     * calling this. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the Playlist for the serialized Playlist file loaded by this
     * service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper used to access the current state of the
     *                       PlaylistManager service
     * @return true if the Playlist is busy being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper used to access the current state of the
     *                       PlaylistManager service
     * @return true if the Playlist is busy loading or expanding
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true
                : false;
    }

    /**
     * @param contextWrapper used to access the current state of the
     *                       PlaylistManager service
     * @return true if the Playlist is busy saving or expanding
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true
                : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished loader unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && loader != null) {
            if (loader.isRunning()
                    || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                final long maxAgeInMS = intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMS);
                // Cancellation is checked after loadPlaylist returns and wins over a loaded
                // playlist: the result is not stored as current and CANCELLED_LOADING is broadcast
                // instead.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Send a broadcast if a playlist is successfully loaded
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    // Send a broadcast if the playlist was not loaded
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // loader failed without throwing.
                    playlistNotLoadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so a LOAD or an earlier EXPAND must
                // have stored one.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                final String oldPlaylistId = oldPlaylist.id;
                // A missing resource-ID extra yields 0, and getStringArray below is called with
                // each of these IDs, so a caller supplies all four arrays.
                final int filesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // A save is requested only when the flag is true and the filename is not "". A
                // null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(filename)
                        && intent.getBooleanExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Check for cancellation after setting status but before any processing
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the old playlist's id and name, and the other
                        // metadata fields are copied from it, so the expanded playlist keeps them.
                        // The four resource arrays are passed to expand together.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descrResId);
                            final String[] trackTypeStrings = resources.getStringArray(typesResId);
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.language = oldPlaylist.language;
                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings)
                                    .build();
                        }
                    }
                }
                // This check runs after expand returns, catching a cancellation from
                // onStartCommand or onDestroy during expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the old playlist, and is called before currentPlaylist is
                    // replaced with the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        // Send a broadcast if a playlist is successfully expanded
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        playlistExpandedIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpansion) {
                        // This moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is committed before savePlaylist runs, so isSaving reports true even for
                // a request that savePlaylist will reject.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // The service here will guard against filename being null or ""
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed to the superclass, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }

}
