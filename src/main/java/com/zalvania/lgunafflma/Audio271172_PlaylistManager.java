package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvania.lgunafflma.Playlist.PlaylistExpander;
import com.zalvania.lgunafflma.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists asynchronously.
 * 
 * The caller starts this service's actions by sending it an intent with one of the action verbs defined in
 * its constants below, along with associated parameters.
 * 
 * The manager both accepts commands and broadcasts messages. The calling activity is responsible for
 * registering and unregistering to receive these broadcasts appropriately.
 * 
 * This is an {@link IntentService}, so requests are processed sequentially and the service may be shut down
 * when no requests are pending.
 * 
 * During processing, an operation can be canceled two different ways: {@link #onDestroy()} and in
 * {@link #onStartCommand(Intent, int, int)} when processing a "cancel" request. In the latter case the
 * service also stops itself.
 */
public class Audio271172_PlaylistManager extends IntentService {
	// The name prefix of this manager's actions, broadcasts and preferences.
	private static final String LOG_TAG = "com.zalvania.lgunafflma.Audio271172.PlaylistManager";
	// The name prefix of the extras passed to and from this manager.
	private static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.extra.";

	// The possible actions that can be requested via an intent, and the parameters they require.
	private static final String ACTION_PREFIX = LOG_TAG + ".action.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	// The broadcasts that can be sent from this manager.
	private static final String BROADCAST_PREFIX = LOG_TAG + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// SharedPrefs constants
	private static final String SHARED_PREFS_NAME = LOG_TAG;
	private static final String SHARED_PREFS_STATUS = "STATUS";

	// Links us to the Android broadcast service.
	private LocalBroadcastManager broadcaster;

	// So the service will know if a running operation has been told to cancel.
	private volatile boolean cancelled;

	// Volatile because multiple threads can potentially set this.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Volatile because a cancellation request may arrive while the worker thread is using these.
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;

	// Let other classes that need to know the current playlist access it.
	private static Playlist currentPlaylist;

	/**
	 * The name is used for the worker thread.
	 */
	public Audio271172_PlaylistManager() {
		super("Audio271172_PlaylistManager");
	}

	/**
	 * Create an intent but don't send it yet, so caller can decide when to send it, e.g. if it has to wait for
	 * a UI lock, or has to queue it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes this intent reach only this service, whatever other
		// receivers share the action string.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271172_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this intent loads the file however old
		// it is and overrides the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads a playlist from a file and updates the status accordingly.
	 * 
	 * @param filename
	 *            The name of the file to load
	 * @param maxAgeMillis
	 *            If positive, a playlist older than this is treated as stale and not loaded
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistFile = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			PlaylistStatus playlistStatus;
			try {
				// The time is taken before loading, so the time the load takes doesn't count
				// towards the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status, so onHandleIntent decides
				// what to report; a failed load sets ERROR_LOADING first.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, now = 10,000 and timestamp = 4,000 give diff = 6,000 ms, which
				// is stale when maxAgeMillis is 5,000.
				final long diff = now - playlistFile.timestamp;
				// It must be an older saved playlist than we're supposed to allow.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The file is read only after the age check, so a stale playlist is never parsed.
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Tell the service to recreate the currenttrack from this newly-loaded list.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (final FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both caught cases reach this single status update; only the I/O error prints a stack
			// trace.
			setStatus(playlistStatus);
		}
		return playlist;
	}

	/**
	 * Gets the status of any running playlist action.
	 * 
	 * @return An element of {@link PlaylistStatus}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		// The status lives in shared preferences, so callers without a reference to the service
		// still see the last status written.
		prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			// The stored string must be a PlaylistStatus name; valueOf throws
			// IllegalArgumentException for any other value.
			s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * The prefix of the names used by this manager.
	 * 
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts share this prefix. Extras use EXTRA_PREFIX, which does not start
		// with it.
		return LOG_TAG + ".";
	}

	/**
	 * Sets the playlist that later requests work on.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *            The playlist as last set in {@link #onHandleIntent(Intent)}.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// With a null filename, the error broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Let listeners know that the playlist could not be saved.
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so that a cancel request can reach it. onDestroy leaves
		// it running while the status is SAVING.
		playlistFile = new PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Stores the status both in this service and in the shared preferences.
	 * 
	 * @param status
	 *            The new status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SHARED_PREFS_STATUS, status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				ed.commit();
			}
		}
	}

	/**
	 * When this lets any listening activities know that we got none of the result we wanted, we also indicate
	 * which one it was.
	 * 
	 * @param filename
	 *            The file being processed, if any (may be null)
	 * @param playlistId
	 *            The ID of the playlist being processed
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, because the broadcast reports whatever
		// status is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Exposes the current playlist to callers who might need it.
	 * 
	 * @return The playlist, or null if none is "current"
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// An expansion also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// An expansion counts as saving, since it may save afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whether it is still expanding or already finished.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The method that runs in a thread, off the UI thread, and processes our Intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Determine the action requested.
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist from a named file or resource.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// By default a playlist older than a day is stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// instead of PLAYLIST_NOT_LOADED.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is updated before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			// Expand playlist from a list of files given a typical Android resource ID.
			else if (ACTION_EXPAND.equals(action)) {
				Playlist sample = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded, expanded or set.
				sample = currentPlaylist;
				if (sample == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sample.id;
				// All four resource IDs must be supplied. A missing one defaults to 0, which
				// getStringArray cannot resolve.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename with the flag set still
				// calls savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sample.id);
					return;
				} else if (sample == null) {
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						expander = new PlaylistExpander(sample.id, sample.name);
						if (expander == null) {
							expandedPlaylist = null;
						} else {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							expander.basePath = sample.basePath;
							expander.sourceDir = sample.sourceDir;
							expander.baseUrl = sample.baseUrl;
							expander.sourceUrl = sample.sourceUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sample);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast so listeners read
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			// Save playlist to specified filename.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles a cancellation request at once, before it would be queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so a cancel takes effect while the worker thread is
			// still busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
