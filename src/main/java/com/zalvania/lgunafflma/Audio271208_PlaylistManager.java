/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and records its progress as a PlaylistStatus in
 * SharedPreferences, so other components can poll it through the static isLoading, isExpanding and
 * isSavingOrExpanding helpers. The latest playlist lives in a static field that is shared across
 * service instances. EXPAND and SAVE act on that field, so a LOAD (or a call to setLoadedPlaylist)
 * must come first. A CANCEL request is handled on the main thread in onStartCommand, which flags
 * the running loader or expander; the worker checks these flags after each step.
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

public class Audio271208_PlaylistManager extends IntentService {
    public static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions share this prefix, which getActionPrefix exposes so receivers can match
     * the broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.zalvania.lgunafflma.Audio271208.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    private static final String PREFS = "com.zalvania.lgunafflma.Audio271208.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Default staleness limit for LOAD, 86,400,000 ms, which is 24 hours. It applies only when the
     * intent carries no max-age extra.
     */
    static final long DEFAULT_EXPIRES_MILLISECS = 86400000L;
    public static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Mirrors the value last written by setStatus. It is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and read on the worker thread. No shown code clears it, so
     * it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is what EXPAND and SAVE operate
     * on.
     */
    private static Playlist loadedPlaylist;
    public Audio271208_PlaylistManager() {
        super(Audio271208_PlaylistManager.class.getSimpleName());
    }
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * the limit is positive.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271208_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null on cancellation, loader failure, staleness or an I/O error, and the playlist
     * only on success. A cancelled or failed loader leaves the status at whatever the caller set,
     * usually LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus problemStatus = PlaylistStatus.UNKNOWN;
        try {
            // The time is taken before the load starts, so the age is measured against when the
            // load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give an
            // age over the limit, so the status is STALE and the result is null. A timestamp in
            // the future gives a negative age and is also treated as stale.
            long age = now - loader.timestamp;
            if (maxAgeMillis > ((long) 0)) {
                if (age < (long) 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            problemStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            problemStatus = PlaylistStatus.ERROR_LOADING;
        }
        // problemStatus changes only in the catch blocks, so the FRESH or STALE status set above
        // is not overwritten.
        if (problemStatus != PlaylistStatus.UNKNOWN) {
            setStatus(problemStatus);
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists. If the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            st = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio271208_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    /**
     * A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        {
            // Wraps the playlist in a loader and stores it in the field. onDestroy leaves this
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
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
     * commit writes synchronously, so a static getStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status name, so callers must call setStatus before this to report the
     * right failure.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this. onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way. A running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here, so the 24-hour default applies only to
                // intents built elsewhere.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRES_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority: even a successfully loaded playlist is discarded
                // and reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // get this playlist.
                        loadedPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without raising an
                    // exception.
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last LOAD or setLoadedPlaylist stored. If
                // nothing is stored, the result is ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = ("".equals(filename) == false) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before expand runs, so a CANCEL or onDestroy can
                            // stop it partway.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's name,
                                // description, author and artwork.
                                expander.name = playlist.name;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been loaded
                // or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
// Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                Audio271208_PlaylistManager.this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
