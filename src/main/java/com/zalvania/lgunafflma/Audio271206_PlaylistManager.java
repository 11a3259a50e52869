/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process LocalBroadcastManager broadcasts.
 * onHandleIntent dispatches on the intent action. loadPlaylist and savePlaylist do the file work
 * through a PlaylistLoader, and expansion builds a new Playlist with a PlaylistExpander from
 * string-array resources. Each status change goes through setStatus, which also commits the status
 * to shared preferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can
 * query it from other components. The last loaded or expanded playlist is kept in a static field
 * shared by all instances, and cancel requests bypass the queue in onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class Audio271206_PlaylistManager extends IntentService {

    /**
     * With its trailing dot removed, this prefix also names the shared preferences file where
     * setStatus stores the status and readStatus reads it.
     */
    private static final String ACTION_PREFIX = "com.zalvania.lgunafflma.Audio271206.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.extra.";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * ACTION_CANCEL is acted on in onStartCommand, not on the queued onHandleIntent path.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME"; // String
    /**
     * These four ids name string-array resources read by the expand action, and each defaults to 0
     * when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID"; // int
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID"; // int
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID"; // int
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID"; // int
    /**
     * Zero or a negative value accepts a saved playlist of any age; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS"; // long
    /**
     * Only the expand action reads this flag; the expanded playlist is then saved under
     * EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING"; // boolean
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID"; // id della playlist caricata/creata
    /**
     * Carries the PlaylistStatus name current when an error or not-loaded broadcast is sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // stato corrente

    // Broadcast actions
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
            + "broadcast.";

    /**
     * Sent when loading ends without a playlist, with EXTRA_STATUS telling whether it was not
     * found, stale or failed.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX
            + "ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";

    // Fields
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a destroyed service instance and other classes in the
     * package can read it through getCurrentPlaylist; it is written on the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * mark these objects cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcasts read this copy, while readStatus reads
     * the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; the load path checks it after loading and the expand path before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio271206_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audio271206_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is, instead of
     * the one-day default onHandleIntent applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio271206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as the caller set it after a failed or cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before loading, so the file timestamp is compared with the
                // time of the request.
                long current = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = current - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
                    // negative age and STALE, unless maxAgeMillis is zero or negative.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    /**
     * Reads the status committed by setStatus, so any component with a context can call it, even
     * while the service is not running; it returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, and onDestroy does not cancel the
            // loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which phase failed, for example ERROR_LOADING or
     * CANCELLED_EXPANDING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also counts as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before IntentService delivers any intent to onHandleIntent, so the manager
        // exists before every broadcast in this class.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running, so a save in progress is not cut short when
        // the service stops.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This runs on the worker thread, so a new load, expand or save request waits until the
        // previous one finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A missing or empty name is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // onStartCommand may set these flags on the main thread during the load; any
                    // one of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // non trovata, stale o errore
                            Intent notfoundIntent = new Intent();
                            notfoundIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notfoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING when the loader failed.
                            notfoundIntent
                                    .putExtra(EXTRA_STATUS, status.name());
                            notfoundIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notfoundIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local variable shadows the static field, which is why the assignment after
                // expansion names the field through the class.
                final Playlist currentPlaylist = Audio271206_PlaylistManager
                        .getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;

                    // Each id is 0 when absent, and all four must name existing arrays, because
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    final int resourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int namesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int authorsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // The flag is checked before the resources are read, so a cancel that arrived
                    // earlier skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(resourceId);
                                String[] names = resources
                                        .getStringArray(namesResourceId);
                                String[] authors = resources
                                        .getStringArray(authorsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);

                                // The new playlist keeps the current playlist's metadata; only the
                                // track list comes from the resource arrays.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                playlist = expander.expand(files, names, authors,
                                        trackTypes).build();
                            }

                        }
                    }

                    // playlistId was taken before expansion, so error broadcasts name the playlist
                    // that was being expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent
                                        .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                expandedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast, so
                                // receivers see the expanded playlist through getCurrentPlaylist.
                                Audio271206_PlaylistManager.currentPlaylist = playlist;

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error.
                            if (save == true)
                                savePlaylist(playlist, filename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist was last loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio271206_PlaylistManager
                        .getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // can reach the loader or expander that the worker thread is using.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
