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
 * Audio271187_PlaylistManager loads, expands and saves playlists in the
 * background.
 * Results are communicated using LocalBroadcastManager.
 * @see AudioService
 */
public class Audio271187_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names both begin with the string returned by getActionPrefix, so keep
	 * the two in step.
	 */
	private static final String ACTIONS_PREFIX 
		= "com.zalvania.lgunafflma.Audio271187.PlaylistManager.action.";

	public static final String BROADCASTS_PREFIX 
		= "com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.";

	private static final String EXTRAS_PREFIX 
		= "com.zalvania.lgunafflma.PlaylistManager.extra.";

	static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRAS_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= EXTRAS_PREFIX + "MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED 
		= BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 
		= BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";

	private static final String SHARED_PREFS
		= "com.zalvania.lgunafflma.Audio271187.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors. Only a
	 * successful load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent. It
	 * is never reset, so load and expand intents still queued in this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * setStatus mirrors this to shared preferences, so the static is...() checks can read it
	 * without a service reference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Constructor.
	 */
	public Audio271187_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio271187_PlaylistManager");
	}

	/**
	 * Creates a valid intent to load a saved playlist file.
	 * @param context A context for the intent.
	 * @param filename The name of the playlist file to be loaded.
	 * @return An intent to load a saved playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness check in load; without this extra, onHandleIntent
		// uses 86400000 ms (24 hours).
		return new Intent(ACTION_LOAD, null, context, 
			Audio271187_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Loads a playlist file.
	 * @param filename The name of the playlist file to load.
	 * @param maxAgeMillisecs The maximum age in milliseconds that the playlist
	 * may be and still be loaded.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist load(final String filename, final long maxAgeMillisecs) {
		// Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		} //end if unable to create a Playlist.PlaylistLoader

		try {
			final long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			} //end if the Playlist.PlaylistLoader was cancelled or failed

			// A negative age, from a saved time ahead of the clock, also counts as stale. Example:
			// with a max of 86400000, a file saved 25 hours ago is 90000000 ms old, so STALE and
			// null.
			final long playlistAgeMillisecs = currentTime - loader.timestamp;
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 
			|| playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} //end if the maximum age of the playlist is exceeded
			final Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent checks for cancellation, so
			// it can be told of a load that is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} //end try to load the file
		return null;
	}

	/**
	 * Reads the status of the Audio271187_PlaylistManager from the shared
	 * preferences.
	 * @param context The context containing the shared preferences.
	 * @return The status of the Audio271187_PlaylistManager, or 
	 * PlaylistStatus.UNKNOWN if no status has been set or saved.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences 
			= context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPreferences != null 
		&& sharedPreferences.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
				SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		} //end if a status has been saved
		return status;
	}

	/**
	 * Gets the prefix shared by the actions and broadcasts of this service.
	 * @return The intent actions and broadcasts string prefix.
	 */
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271187.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the playlist file to be saved.
	 */
	private void save(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} //end if an invalid playlist or filename was passed

		// Setting SAVING before the write keeps onDestroy from cancelling this loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		} //end if unable to create a Playlist.PlaylistLoader

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			localBroadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_PLAYLIST_SAVED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} //end try to save the file
	}

	/**
	 * Saves the status of the Audio271187_PlaylistManager to the shared 
	 * preferences.
	 * @param newStatus The new status to save.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences 
			= getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new status once this
				// returns.
				editor.commit();
			} //end if the editor could be created
		} //end if the shared preferences could be created
	}

	/**
	 * Broadcasts an error message.
	 * @param filename The name of the playlist file related to the error.
	 * @param playlistId The ID of the playlist related to the error.
	 */
	private void broadcastError(final String filename,
	final String playlistId) {
		// Reads the status field, so callers must set the error status first.
		final Intent errorIntent = new Intent()
			.setAction(BROADCAST_ERROR)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} //end if a filename was passed
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} //end if a playlist ID was passed
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the Audio271187_PlaylistManager is expanding a
	 * playlist.
	 * @param context The context to search for saved preferences.
	 * @return True if the Audio271187_PlaylistManager is expanding a playlist, 
	 * or false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the Audio271187_PlaylistManager is loading or 
	 * expanding a playlist.
	 * @param context The context to search for saved preferences.
	 * @return True if the Audio271187_PlaylistManager is loading or expanding a 
	 * playlist, or false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the Audio271187_PlaylistManager is saving or expanding 
	 * a playlist.
	 * @param context The context to search for saved preferences.
	 * @return True if the Audio271187_PlaylistManager is saving or expanding a 
	 * playlist, or false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A loader used for saving is left running; only loads are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null 
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} //end if a cancellable operation is running

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} //end if a cancellable operation is running

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		} //end if a null intent was passed

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation, so isLoadingOrExpanding is true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} //end if an invalid filename was passed

			final Playlist playlist = load(filename, maxAgeMillisecs);
			// Cancellation wins even when a playlist was loaded, and currentPlaylist is then left
			// unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) 
			|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
			} else if (playlist != null) {
				if (playlist != null) {
					currentPlaylist = playlist;
					localBroadcastManager.sendBroadcast(new Intent()
						.setAction(BROADCAST_PLAYLIST_LOADED)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FILENAME, filename)
						.putExtra(EXTRA_PLAYLIST_ID, playlist.id));
				} //end if loading was successful
			} else {
				// Status here is whatever load set: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING if the loader failed without an exception.
				localBroadcastManager.sendBroadcast(new Intent()
					.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_STATUS, status.name())
					.putExtra(EXTRA_FILENAME, filename));
			} //end if loading was cancelled, successful or unsuccessful
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so a concurrent setCurrentPlaylist cannot swap the playlist during
			// expansion.
			final Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist != null) {
				final String playlistId = unexpandedPlaylist.id;
				// Missing resource extras default to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResID 
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID 
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID 
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID 
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off. A null one passes this check, and save
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding 
					= !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander
							(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							final String[] remoteUrls 
								= resources.getStringArray(filesResID);
							final String[] titles 
								= resources.getStringArray(titlesResID);
							final String[] descriptions 
								= resources.getStringArray(descriptionsResID);
							final String[] streamingSries 
								= resources.getStringArray(trackTypesResID);
							
							// Carries the playback position and modes over to the expander.
							expander.currentIndex = unexpandedPlaylist.getCurrentIndex();
							expander.repeatMode = unexpandedPlaylist.repeatMode;
							expander.shuffleMode = unexpandedPlaylist.shuffleMode;
							expander.autoAdvance = unexpandedPlaylist.autoAdvance;
							
							expandedPlaylist 
								= expander.expand(remoteUrls, titles, descriptions, 
									streamingSries).build();
						} //end if a PlaylistExpander was created
					} //end if a Resources object was returned
				} //end if the expansion was not cancelled

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist; currentPlaylist is replaced
					// only afterwards.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (expandedPlaylist != null) {
						currentPlaylist = expandedPlaylist;
						localBroadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_PLAYLIST_EXPANDED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id));
					} //end if the expansion was successful
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						save(expandedPlaylist, filename);
					} //end if the playlist should be saved after expanding
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} //end if the playlist was expanded or if an error occurred
				return;
			} //end if the current playlist is not null
			// Reached only when there was no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds now; null yields ERROR_SAVING and an error
			// broadcast.
			save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		} //end if CANCEL, which is handled in onStartCommand
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
	final int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would only see it after the current job finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} //end if loader is instantiated

			if (expander != null) {
				expander.cancel();
			} //end if expander is instantiated

			// Stopping leads to onDestroy, which repeats the cancellation of any loader or
			// expander still running.
			stopSelf();
		} //end if the intent is a cancellation intent

		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
