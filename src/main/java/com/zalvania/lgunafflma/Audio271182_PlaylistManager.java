/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, saving through savePlaylist, and expanding builds a
 * larger playlist from four string-array resources and may save it afterwards. Every state change
 * goes through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static helpers can read it from any context. The loaded or expanded playlist is kept in a static
 * field that outlives the service. Cancel requests are caught in onStartCommand on the main thread
 * and reach running work through volatile fields.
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

public class Audio271182_PlaylistManager extends IntentService {

	private static final String LOG_TAG = "Audio271182_PlaylistManager";
	private static final String PREFS_NAME = "com.zalvania.lgunafflma.Audio271182.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * One day in milliseconds, used as the max age when a load intent carries no max-age extra.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.ERROR";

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
	 * Static, so the last loaded or expanded playlist outlives each service instance;
	 * onHandleIntent replaces it on success, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist           currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus   status        = PlaylistStatus.UNKNOWN;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile boolean          cancelled;
	private volatile Playlist.PlaylistLoader  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio271182_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * Each ACTION_ constant begins with this prefix; the EXTRA_ keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271182.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status persisted by setStatus, so callers need no service instance; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFS_NAME, 0);
		if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
			String statusStr = sharedPreferences.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			resultStatus = PlaylistStatus.valueOf(statusStr);
		}
		return resultStatus;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				com.zalvania.lgunafflma.Audio271182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// request being handled on the worker thread; the intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel arriving during the load is reported as CANCELLED_LOADING instead
					// of a loaded or not-loaded result.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || (
							(playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when the file was stale, missing, unreadable or failed;
						// EXTRA_STATUS tells receivers which, and is still LOADING when the loader
						// failed without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist loaded earlier; with none loaded it ends in
				// ERROR_EXPANDING with no ids in the error broadcast.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays
					// are read below and passed together to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAsFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (playlistExpander != null) {
								String filenames[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.artwork = basePlaylist.artwork;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.genre = basePlaylist.genre;
								expandedPlaylist = playlistExpander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own flag catches a cancel that arrived during expand(), even
					// if build() still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the base playlist, before currentPlaylist is replaced by the
						// expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs when the service stops, including after stopSelf on cancel or once the queue is empty;
	 * only a loader or expander that is still running or pending is cancelled.
	 */
	@Override
	public void onDestroy() {
		// stop unfinished work, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Loads the file through a new PlaylistLoader kept in playlistLoader, so a cancel can reach
	 * it. Returns the playlist only when the file is fresh enough; otherwise returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING after a cancelled or
	 * failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			boolean loadFile;
			try {
				// The start time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long startTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				loadFile = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (!loadFile) {
					// Example: a start of 1,000,000 ms and a file timestamp of 900,000 give an age
					// of 100,000, accepted under the one-day default; a timestamp later than the
					// start gives a negative age, which is stale unless maxAge is 0 or less.
					long fileAge = startTimeMillis - playlistLoader.timestamp;
					// a non-positive max age accepts a file of any age
					if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reaching the end means a failed precondition or an IOException; both give ERROR_SAVING and
	 * an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader built around the playlist replaces playlistLoader, so a cancel from
			// onStartCommand now targets this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first so a following broadcast carries the new status, then commits
	 * synchronously to shared preferences so readStatus in other components sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this
				.getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status; the filename and playlist id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
