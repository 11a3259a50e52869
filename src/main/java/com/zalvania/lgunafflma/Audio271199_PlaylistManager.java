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
 * Loads, expands and saves playlists in a background thread. Broadcasts messages when the playlist has been
 * read and when the async task has finished. The most recently read playlist is available as a static
 * object.
 */
public class Audio271199_PlaylistManager extends IntentService {

    /**
     * Actions for intents.
     */
    private static final String ACTION_LOAD =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.CANCEL";

    /**
     * Extras
     */
    private static final String EXTRA_FILENAME =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for saved preferences
     */
    private static final String PREFS_NAME = "com.zalvania.lgunafflma.Audio271199.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Default maximum age of a loaded file: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The loader and builder fields are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so the last loaded or expanded playlist is shared across service instances
     * and stays readable after the service stops.
     */
    private static Playlist currentPlaylist;

    // True if the user has interrupted the loading of a playlist
    private volatile boolean cancelled;

    // State of the playlist manager (saving, loading, etc)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an expanded playlist from resource arrays
	 */
	private volatile Playlist.PlaylistExpander builder;

    /**
     * Constructor must be explicit
     */
    public Audio271199_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio271199_PlaylistManager");
    }

    /**
	 * Creates an intent that will load a playlist file.
	 * @param context Context used to create the intent
	 * @param filename Pathname of the file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio271199_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default
		// applies only to intents that carry no max-age extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Loads a playlist file and updates the status
     * @param filename Name of the file
     * @param maxAge Maximum age of the file in milliseconds. If the file exists but is older than
     *             this number of milliseconds, it is not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward its age.
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);

            // Stop if the loader was cancelled or interrupted
            if (loader.isCancelled() || loader.hasFailed()) {
                // A failure that is not a cancel sets ERROR_LOADING. onHandleIntent decides from
                // the loader's cancel state what to report.
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Don't load the file if it's too old
            long fileAge = currentTimeMillis - loader.timestamp;
            // A maxAge of 0 or less accepts any file. A timestamp in the future (negative age)
            // counts as stale. For example, with maxAge 86400000 a file written 25 hours ago has
            // fileAge 90000000, which is greater, so it is STALE.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
	 * Reads the status preference and returns its enumerated value
	 */
	static PlaylistStatus readStatus(ContextWrapper thisContext) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = thisContext.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			String name = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name. setStatus writes only such
			// names.
			value = PlaylistStatus.valueOf(name);
		}
		return value;
	}

	/**
	 * This matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271199.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts a message when complete
	 * @param filename Pathname of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a cancel or onDestroy from here on acts on the
		// save loader.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves status in shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so set the status before calling it.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// state as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message. The broadcast includes the playlist status and, when given,
	 * the filename and the playlist ID
	 * @param filename File being used for an operation
	 * @param playlistID Playlist ID
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed and why.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the playlist that was most recently loaded or expanded.
	 * @return Most recently read playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the most recent expansion of the playlist is still in progress
	 */
	static boolean isExpanding(ContextWrapper thisContext) {
		return (readStatus(thisContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the stored status is loading or expanding
	 */
	static boolean isLoading(ContextWrapper thisContext) {
		// Expanding also counts as loading here.
		PlaylistStatus state = readStatus(thisContext);
		return (state == PlaylistStatus.LOADING ||
			state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the async task is busy saving the playlist or expanding 
	 * playlist contents
	 */
	static boolean isSaving(ContextWrapper thisContext) {
		// Expanding also counts as saving here.
		PlaylistStatus state = readStatus(thisContext);
		return (state == PlaylistStatus.SAVING ||
			state == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they rely on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader that is saving is left to finish. Only load work is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancellation overrides any load result, including a null one, and is reported as
			// an error.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra tells why nothing was loaded, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on a successful load, and before the
				// broadcast, so receivers see the new one.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist returnPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the current playlist, so a load must have succeeded first.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistID = oldPlaylist.id;
			// A missing ID defaults to 0, which names no resource. All four arrays must be
			// supplied.
			int resourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The id and title are passed here and four more fields are copied below.
                    // Tracks come only from the resource arrays.
                    builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (builder != null) {
                        String[] resourceArray = resources.getStringArray(resourceID);
                        String[] titlesArray = resources.getStringArray(titlesID);
                        String[] descriptionsArray = resources.getStringArray(descriptionsID);
                        String[] trackTypesArray = resources.getStringArray(trackTypesID);
                        builder.author = oldPlaylist.author;
                        builder.description = oldPlaylist.description;
                        builder.info = oldPlaylist.info;
                        builder.artwork = oldPlaylist.artwork;
                        returnPlaylist = builder.expand(resourceArray, titlesArray,
                                descriptionsArray, trackTypesArray).build();
                    }
                }

            }
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (returnPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (returnPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is set before sending, so getCurrentPlaylist returns the expanded
                    // playlist to receivers.
                    currentPlaylist = returnPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(returnPlaylist, filename);
                }
            }

		} else if (ACTION_SAVE.equals(action)) {
			// If the playlist or filename is missing, savePlaylist overwrites this with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent processes intents
			// one at a time. A queued CANCEL would only run after the work it should stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or builder still running.
				stopSelf();
			}
		}
		// The superclass queues every intent for the worker thread, including CANCEL, which
		// onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
