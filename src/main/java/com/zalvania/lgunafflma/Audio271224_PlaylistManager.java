/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. onHandleIntent chooses a branch by intent action:
 * loadPlaylist, the inline expand branch, or savePlaylist. A cancel action is caught earlier in
 * onStartCommand on the main thread, where it raises a flag and cancels the current loader or
 * expander. Every step records a PlaylistStatus through setStatus, both in the volatile status
 * field and in shared preferences, so static helpers such as isLoading can read it from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests work on.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271224_PlaylistManager extends IntentService {
    /**
     * The worker thread replaces fileHandler and expander, while onStartCommand and onDestroy read
     * them on the main thread, which is why both are volatile.
     */
    private volatile Playlist.PlaylistLoader fileHandler;  // Use to load and save playlist file
    private volatile Playlist.PlaylistExpander expander;   // Use to expand a playlist
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel action in onStartCommand. Once it is set, the load branch ends as
     * CANCELLED_LOADING and the expand branch as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance; only a successful load or expansion sets
     * it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist; // Used to get _current_ Playlist

    public Audio271224_PlaylistManager() {
        super("Audio271224_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.zalvania.lgunafflma.Audio271224.PlaylistManager.";
    }

    // Prefix of actions and broadcasts
    final static String mActionPrefix = getActionPrefix();

    // Prefix of intent extras
    static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.";

    /**
     * Static fields initialize in textual order, so these constants depend on mActionPrefix being
     * declared above them; moved below, they would begin with "null".
     */
    public static final String ACTION_LOAD = mActionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = mActionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = mActionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = mActionPrefix + "action.CANCEL";

    /**
     * Broadcast actions share the action prefix, while extras use the separate EXTRA_PREFIX, so a
     * receiver must match on these constants rather than build the strings itself.
     */
    public static final String BROADCAST_PREFIX = mActionPrefix + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    // Extras for broadcast intents
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";

    // Extra for for ACTION_LOAD intent
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    // Extras for ACTION_EXPAND intent
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    // Create intent to load a playlist
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent naming this service, for the caller to pass to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio271224_PlaylistManager.class);
        intent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, fileName);
        // A maximum age of zero disables the staleness check
        intent.putExtra(Audio271224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String LOCAL_SETTINGS_NAME = "com.zalvania.lgunafflma.Audio271224.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the playlist, or null. Afterwards status is FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. The exception is a loader that reports cancellation or failure: it returns
     * null with the status left as LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        PlaylistStatus errorType = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader(); // Create the file handler.
        if (fileHandler != null) {
            try {
                // The time is read before the load, so age is measured from the start of the
                // request and a slow read does not count against the data.
                long curr_time = System.currentTimeMillis();

                // Load playlist file
                fileHandler.load(this, fileName);

                // Cancelled?
                if (fileHandler.isCancelled()) { return playlist; }

                // Error?
                if (fileHandler.hasFailed()) { return playlist; }

                // If data loaded is older than the specified maximum age, then
                // throw it away
                long dataAgeMilliSecs = curr_time - fileHandler.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a timestamp 100,000,000
                // ms old, the age exceeds the limit and the result is STALE. A timestamp in the
                // future gives a negative age and is also STALE. A limit of zero or less skips
                // this check.
                if ((maxAgeMilliSecs > 0)
                        && ((dataAgeMilliSecs < 0) || (dataAgeMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Get the playlist
                playlist = fileHandler.getPlaylist(this);

                // FRESH is recorded before AudioService is handed the playlist.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            // status will tell how this method call ended
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the reverse order the code would not compile.
                errorType = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorType = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the exceptions above.
            setStatus(errorType);
        }

        return playlist;
    }

    // Status last stored in the preferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet. The stored value is an enum name
        // written by setStatus, and mode 0 opens the private preferences file.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                LOCAL_SETTINGS_NAME, 0);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING makes both isLoading and isSaving true, because an expansion may end in a
        // save.
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio271224_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
     * broadcast. An IOException takes the same path after printing its trace.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // With SAVING set, onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) { return; }

            try {
                // Write playlist file
                fileHandler.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast intent to identify playlist
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // Only this success path sends BROADCAST_PLAYLIST_SAVED with the file name, and
                // the return below skips the error path.
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts still carry the new status even if the
        // preferences are unavailable. commit writes synchronously, so a getStatus call right
        // after sees the value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                LOCAL_SETTINGS_NAME, 0);
        if (preferences == null) { return; }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
    }

    // Broadcast current PlaylistStatus and fileName
    private void broadcastError(String fileName, String playlistId) {
        // The status extra comes from the status field, so each caller sets the status before
        // calling this. The file name and playlist ID are added only when they are non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast in this class goes through it;
        // LocalBroadcastManager delivers only within the app's own process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Just to help enforce proper shutdown of the file handler
    @Override
    public void onDestroy() {
        // A running load is stopped by setting the loader state to CANCELLED directly, while the
        // expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING) { // Leave a save in progress alone
            if ((fileHandler != null)
                    && (fileHandler.isPending()
                            || fileHandler.isRunning())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 3600 × 1000 = 86,400,000 ms, one day.
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillis = (long) intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                // LOADING is already set, so an empty name moves the status from LOADING to
                // ERROR_LOADING.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancelled?
                if ((cancelRequested)
                        || ((fileHandler != null) && (fileHandler.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    // Notify broadcast receivers that a playlist became
                    // available
                    if (playlist != null) {
                        // Broadcast intent to identify playlist
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, fileName);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the miss. It is STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader reported failure itself.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier load or expansion left in
                // currentPlaylist; with none, the branch ends as ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String currentPlaylistId = playlist.id;
                // All four resource IDs default to 0 and are passed straight to getStringArray, so
                // callers must supply each one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(fileName))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));

                Playlist expandedPlaylist = null;

                // Cancel ?
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    // Get a resources object to be able to read the string
                    // array resources
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes its ID and name from the current playlist, and the
                        // other metadata is copied just before expand.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);

                        if (expander != null) {
                            // Read in the lists from the string array resources
                            String[] fileUrls = resources
                                    .getStringArray(filesResId);
                            String[] nameList = resources
                                    .getStringArray(titlesResId);
                            String[] descriptionList = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypeList = resources
                                    .getStringArray(trackTypesResId);

                            // Create the new playlist
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(fileUrls, nameList,
                                    descriptionList, trackTypeList).build();
                        }
                    }
                }

                // A cancel from the main thread can arrive while expand runs, so this check comes
                // after it and discards any result.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Hand the playlist to the service
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify broadcast receivers that the current playlist
                    // changed
                    {
                        // Broadcast intent to identify playlist
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist becomes the expanded playlist before receivers hear of
                        // it, and the broadcast carries the expanded playlist's ID.
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent1);
                    }

                    // If save requested, then save it
                    if (save) {
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel acts on
            // the running job at once instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // Die
            }
        }

        // The superclass queues every intent, cancel included, and onHandleIntent does nothing for
        // a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

}
