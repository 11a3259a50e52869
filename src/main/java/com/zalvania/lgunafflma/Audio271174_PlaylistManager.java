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
 * An IntentService subclass for running playlist operations on a background thread: loading,
 * expanding and saving a Playlist.
 * <p/>
 * For those Service operations which require a Playlist instance as input, the Playlist must already
 * be stored in the static sharedPlaylist variable of this class, accessed through the static setter
 * and getter setSharedPlaylist() and getSharedPlaylist(), because it cannot be supplied through an Intent.
 * Loaded and expanded playlists are stored there as well.
 * <p/>
 * A BroadcastReceiver registered with a LocalBroadcastManager can be used to tell when the various
 * operations have completed or failed. The current status is also kept in SharedPreferences.
 */
public class Audio271174_PlaylistManager extends IntentService {

    /**
     * Holds the Playlist that operations take as input, because it cannot be passed in an Intent.
     * Successful loads and expansions replace it before their broadcast is sent.
     */
    private static Playlist sharedPlaylist;

    /**
     * Returns the prefix used for the actions of Intents handled and broadcast by this class.
     *
     * @return Returns the current playlist prefix.
     */
    public static String getPrefix() {
        // Prefix for actions and broadcasts only. The extra keys use their own fixed strings, so
        // changing this prefix leaves them unchanged.
        return "com.zalvania.lgunafflma.Audio271174.PlaylistManager.";
    }

    /**
     * Reads the playlist handling status last set by the PlaylistManager.
     *
     * @param context The Context or ContextWrapper whose SharedPreferences are used to store the status.
     * @return The playlist status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // The file name and "STATUS" key must match the ones setStatus writes, or this always
        // returns UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences("com.zalvania.lgunafflma.Audio271174.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so stored names must stay valid constants.
                defaultStatus = PlaylistStatus.valueOf(statusStr);
            }
        }
        return defaultStatus;
    }

    /**
     * Determines whether an expand request has been issued and has not yet finished (or been canceled).
     *
     * @param context The Context or ContextWrapper whose SharedPreferences are used to store the status.
     * @return Returns true if a request to expand the playlist is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than an instance field, so a stale EXPANDING from an
        // earlier service instance still counts.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a load or expand request has been issued and has not yet finished (or been canceled).
     *
     * @param context The Context or ContextWrapper whose SharedPreferences are used to store the status.
     * @return Returns true if a request to load or expand the playlist is in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a save or expand request has been issued and has not yet finished (or
     * been canceled).
     *
     * @param context The Context or ContextWrapper whose SharedPreferences are used to store the status.
     * @return Returns true if a request to save or expand the playlist is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;                     // Cancellation requested
    private LocalBroadcastManager localBroadcastManager;        // Local broadcast manager in order to implement local broadcaster
    /**
     * Replaced for each load or save, and read from the main thread by onStartCommand and
     * onDestroy to signal cancellation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;                          // Playlist loader object
    private volatile Playlist.PlaylistExpander playlistExpander;                      // Playlist expander object
    /**
     * In-memory copy of the last status set. broadcastError and onDestroy read this field, not
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;     // Playlist status

    public Audio271174_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio271174_PlaylistManager");
    }

    /**
     * Creates an Intent instance for requesting the PlaylistManager to load the playlist
     * stored in the given file. The playlist's age is not checked.
     *
     * @param context  Context, which may be the activity from which the Intent was originally called.
     * @param filename Name of the file in which the playlist is stored.
     * @return Returns the Intent created.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Create Intent
        Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Audio271174_PlaylistManager.class);

        // Put Intent extras
        i.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        // 0 turns the age check off. Without this extra, onHandleIntent defaults to 86400000 ms
        // (24 hours).
        i.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Return Intent
        return i;
    }

    /**
     * Loads a playlist.
     *
     * @param baseFilename   Name of the file in which the playlist is stored.
     * @param acceptableAgeMillis Acceptable age in milliseconds. If the saved playlist is older than this,
     *                       then it is assumed stale and will not be loaded. Set this to 0 or less if the
     *                       age parameter is not to be checked.
     * @return Returns the loaded playlist on success, null on failure.
     */
    private Playlist loadPlaylist(final String baseFilename,
                                  final long acceptableAgeMillis) {

        // Create a Playlist loader object
        playlistLoader = new Playlist.PlaylistLoader();

        // Try reading in the saved playlist status and playlist.
        Playlist p = null;
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent loading does not add to the measured
                // age.
                long time0 = System.currentTimeMillis();
                playlistLoader.load(this, baseFilename);
                // On cancel or failure p stays null and the status is left as the caller set it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = time0 - playlistLoader.timestamp;
                    // A negative age means the saved time is later than now and is treated as
                    // stale. Example: limit 3600000, saved two hours ago gives age 7200000, so
                    // STALE and null.
                    if (acceptableAgeMillis > 0 && (age < 0 || age > acceptableAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return created Playlist
        return p;
    }

    /**
     * Saves a playlist.
     *
     * @param p        Playlist object to be saved.
     * @param filename Name of the file under which the playlist is saved.
     */
    private void savePlaylist(final Playlist p,
                              final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            // Set here as well, because the expand path calls this method directly without going
            // through the SAVE action.
            setStatus(PlaylistStatus.SAVING);

            // Create a Playlist loader object
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here. broadcastError then leaves out the FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status and commits it to SharedPreferences, so it can be
     * retrieved by any application code if needed.
     *
     * @param status Status code. Value indicates reason for error.
     */
    private void setStatus(PlaylistStatus status) {
        // Updated first, because broadcastError reads this field for its STATUS extra.
        this.status = status;
        SharedPreferences sp =
                getSharedPreferences("com.zalvania.lgunafflma.Audio271174.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts a generic error intent if any error occurs during processing.
     *
     * @param filename   Filename at the time of the error, if applicable, else null.
     * @param playlistID Playlist ID of the playlist involved at the time of the
     *                   error, if known, else null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reflects the last setStatus call, so the status must be set before calling this.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Issue a cancel operation if load still in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() ||
                        playlistLoader.isPending()) {
                    // Cancellation is signalled only by writing the loader's state.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expand operation if still in progress
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // Set before validating, so isLoading is true as soon as the request is taken.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 hours) default applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                long acceptableAgeMillis = intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    // Error filename not given or invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, acceptableAgeMillis);
                // Any cancellation signal overrides the result, even if the load succeeded and the
                // status was already FRESH.
                if (cancelRequested ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (p != null) {
                        sendPlaylistLoadedBroadcast(p, filename);
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = getSharedPlaylist();
                if (p == null) {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts carry the ID of the playlist that was the input.
                final String origPlaylistID = p.id;
                Playlist newPlaylist = null;

                // All four resource IDs must be supplied. getStringArray throws
                // Resources.NotFoundException for the 0 default.
                final int filesResID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename)) &&
                        intent.getBooleanExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;

                } else if (p != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander per request, so a CANCEL reaches the current expansion.
                        this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (this.playlistExpander != null) {
                            final String[] fileNames = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            // Playback settings are copied so the expanded playlist keeps them.
                            this.playlistExpander.description = p.description;
                            this.playlistExpander.shuffleMode = p.shuffleMode;
                            this.playlistExpander.startTrack = p.startTrack;
                            this.playlistExpander.repeatMode = p.repeatMode;
                            newPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any playlist it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistID);

                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(p);

                    if (newPlaylist != null) {

                        Intent intent2 = new Intent();
                        intent2.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so receivers calling getSharedPlaylist get
                        // the expanded playlist.
                        setSharedPlaylist(newPlaylist);
                        intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after EXPANDED is broadcast and reports its own SAVED or
                        // error broadcast.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistID);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Expects the playlist to be stored with setSharedPlaylist before this Intent is
                // sent.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancel operation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancellations are handled here, because onHandleIntent only receives an
        // Intent after the previously queued ones have been processed on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancel operation as soon as possible.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Once the service stops, intents still queued are not handled.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(Playlist p, String filename) {
        // Broadcast PLAYLIST_LOADED
        if (p != null) {
            Intent intent1 = new Intent();
            intent1.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so receivers can fetch the playlist with
            // getSharedPlaylist.
            setSharedPlaylist(p);
            intent1.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
            intent1.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", p.id);
            localBroadcastManager.sendBroadcast(intent1);
        }
    }
}
