/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also committed to
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSavingOrExpanding
 * queries work without a service instance. The playlist being worked on lives in a static field. A
 * successful load or expand replaces it, and SAVE and EXPAND read it, so one of those must have
 * set it first. A cancel request is caught in onStartCommand on the main thread, which sets
 * volatile flags and cancels the active loader or builder; the worker thread checks these after
 * its long steps.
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
 * An {@link IntentService} subclass for loading, saving and expanding
 * playlists, in background threads.
 * 
 */
public class Audio271177_PlaylistManager extends IntentService {

    /**
     * Shared preferences file that holds the name of the latest PlaylistStatus under KEY_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.zalvania.lgunafflma.Audio271177.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Every action and broadcast string begins with the value returned by getActionPrefix(), so a
     * receiver can match all of them by prefix.
     */
    private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through the LocalBroadcastManager, and each one carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so getActionPrefix() does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Status of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The playlist dealt with by this manager.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread is using it; each load and each save creates a new one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew for each EXPAND request; onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Only ever set to true, by a cancel request, so afterwards every LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, so all broadcasting depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's background thread.
     */
    public Audio271177_PlaylistManager() {
        super("Audio271177_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist. The
     * loaded playlist file is never treated as stale.
     * 
     * @param context The context of the application making the request to load
     *                the playlist.
     * @param filename The filename to use for the load.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests the age only
		// when the max age is positive; without this extra, onHandleIntent would default to
		// 86400000 ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds the file stale, finds no file or
     * throws an IOException. A cancelled or failed load returns without changing the status, so it
     * stays at LOADING. On success the status becomes FRESH and AudioService is told.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is read before loading, so time spent reading the file does not add to the
            // file's age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return result;
            }
            // For example, with a max age of 86400000 and a timestamp 90000000 ms before timeNow,
            // fileAge is 90000000, which is over the limit, so the result is STALE. A timestamp
            // after timeNow gives a negative age, and that is stale too.
            long fileAge = timeNow - loader.timestamp;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
            return result;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. The stored string must be the name of a
     * PlaylistStatus constant, because Enum.valueOf throws IllegalArgumentException for any other
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix(){
    	return "com.zalvania.lgunafflma.Audio271177.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE requests will use, including those
     * already queued.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null or empty filename, or a null playlist, ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
     * filename, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a new loader replaces any loader left from a LOAD, so a cancel
        // request now targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast_i = new Intent();
            broadcast_i.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast_i.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast_i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast_i);
        }
        catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is stored before the next step; this is
     * acceptable because setStatus is only called from the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name in the broadcast comes from the status field, so callers must call setStatus
     * before this; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast_i = new Intent();
        broadcast_i.setAction(BROADCAST_ERROR);
        broadcast_i.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast_i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast_i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stop loader or builder if it is running
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		// The loader is marked cancelled by setting its state directly; when the status is
    		// SAVING it is left alone, so a save in progress can finish.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
		/*
		 * Load a playlist from the file named by EXTRA_FILENAME. If
		 * EXTRA_MAX_AGE_MILLISECS is positive, a file older than that is
		 * treated as stale and not used.
         */
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked, so observers see the request as
            // started even if it is rejected at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets it to 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any one of three signals counts as a cancel: the instance-wide flag, a cancelled
            // loader, or a builder still marked cancelled from an earlier expand.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (null != playlist) {
					Intent broadcast_i = new Intent();
					broadcast_i.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast_i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast_i.putExtra(EXTRA_FILENAME, filename);
                    broadcast_i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast_i);
                }
            }
            else {
				Intent broadcast_i = new Intent();
				broadcast_i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast_i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here explains why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader failed or was cancelled without an
				// exception.
				broadcast_i.putExtra(EXTRA_STATUS, status.name());
				broadcast_i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast_i);
            }
        }
        
        /*
         * Expand a playlist.
         */
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the static playlist, so a load or setCurrentPlaylist call must
            // come first; with none, the result is ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            // Obtain parameters for expanding.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String currentPlaylistId = playlist.id;
            // All four extras must name string-array resources; each one defaults to 0 when
            // absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterwards = false;
            // Only an empty-string filename blocks a later save; a null filename still lets the
            // flag through, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Expand the current playlist.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes its id and name from the source playlist, copies the
					// remaining metadata, and expands the four resource arrays, which are treated
					// as parallel lists.
					builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (builder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
						builder.description = playlist.description;
						builder.author = playlist.author;
						builder.source = playlist.source;
						builder.created = playlist.created;
						expandedPlaylist = builder.expand(files, titles, descriptions, trackTypesStrings).build();
					}
				}
            }
            // A cancel that arrived while expand was running is reported using the id captured
            // before expansion began.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; the static field
				// is switched to the expanded one just after.
				AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
					Intent broadcast_i = new Intent();
					broadcast_i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast_i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE writes the expanded
                    // version.
                    currentPlaylist = expandedPlaylist;
                    broadcast_i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast_i);
                }
                if (saveAfterwards) {
                    // The save runs after the EXPANDED broadcast, so receivers see the status go
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
        }
        
        /*
         * Save a playlist.
         */
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes the static playlist; when it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        /*
         * Cancel the task.
         */
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // the worker thread is still busy, instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
				builder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
