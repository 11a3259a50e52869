/*
 * An IntentService that loads, expands and saves one static playlist on its worker thread. Each
 * step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so the
 * static helpers can read it through any ContextWrapper. Each action sets a status, does its work,
 * then sends a local broadcast: loaded, not loaded, expanded, saved or error. The broadcast
 * carries the status name, the filename or the playlist id as extras. Expanding and saving both
 * work on currentPlaylist, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel intents are caught in onStartCommand, which marks the loader and expander cancelled while
 * the worker thread is still running them.
 */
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

public class Audio271210_PlaylistManager extends IntentService {
	/**
	 * Used for sending broadcasts when playlist events occur.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * If true, the user has cancelled the current action.
	 */
	private volatile boolean cancelled;
	/**
	 * The Playlist being managed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Playlist loader object.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Playlist expander object.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Status of this PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Name of the preferences file holding the status.
	 */
	private static final String PREFS_NAME = "com.zalvania.lgunafflma.Audio271210.PlaylistManager";
	/**
	 * Prefix for actions and broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.zalvania.lgunafflma.Audio271210.PlaylistManager.";
	/**
	 * Every ACTION_ and BROADCAST_ name in this class starts with this prefix; the EXTRA_ keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	
	public Audio271210_PlaylistManager() {
		super("Audio271210_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip its staleness check. An intent without
	 * this extra gets the one-day default (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio271210_PlaylistManager.ACTION_LOAD, null, 
				context, Audio271210_PlaylistManager.class);
		intent.putExtra(Audio271210_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio271210_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	
	/**
	 * Returns a loaded and built playlist, or null if there was an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist list = null;
		// Kept in a volatile field so onStartCommand and onDestroy, running on the main thread,
		// can mark it cancelled while load runs here.
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errStatus = PlaylistStatus.ERROR_LOADING;
			try {
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING, as set by
				// onHandleIntent. A failed load returns null with ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Give up, changing the status only for a failure.
					if (!loader.isCancelled()) {
						setStatus(errStatus);
					}
					return list;
				} else {
					// The age of the saved playlist relative to the start of this load. For
					// example, started 100000 and loader.timestamp 40000 give 60000 ms, which
					// passes a one-day max age. A negative age also counts as stale, and a max age
					// of 0 or less disables the check.
					long timeTaken = started - loader.timestamp;
					if (maxAgeMillis > 0 && (timeTaken < 0 || timeTaken > maxAgeMillis)) {
						// The list stays null, and STALE is written by the setStatus call after
						// the try.
						errStatus = PlaylistStatus.STALE;
					} else {
						list = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast
						// and replaces currentPlaylist.
						AudioService.onPlaylistLoaded(list);
						return list;
					}
				}
			} catch (FileNotFoundException e) {
				// Any other IOException keeps errStatus at ERROR_LOADING.
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(errStatus);
		}

		return list;
	}
	
	/**
	 * Reads the persisted status rather than the field, returning UNKNOWN when there are no
	 * preferences or no key. Enum valueOf throws IllegalArgumentException if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			String key = "STATUS";
			if (sharedPref.contains(key)) {
				String statusName = sharedPref.getString(key, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException while
	 * saving, the status becomes ERROR_SAVING and an error broadcast is sent. On success the
	 * status becomes SAVED and a saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio271210_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			} else {
				return;
			}
		} else {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the failure status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this goes through readStatus, so it needs no service instance
	 * and reflects the last status committed to preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean yes = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		
		return yes;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean yes = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		
		return yes;
	}
	
	/**
	 * Returns true if the playlist is being saved or is expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean yes = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		
		return yes;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly, while the expander has its
			// own cancel method.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the work starts, so isLoadingOrExpanding reports
				// true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This catches a cancel that arrived during the load, whether seen through the
					// flag set in onStartCommand or through the loader's state. It also catches a
					// cancel on an expander left from an earlier intent. The result is
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load; later EXPAND
							// and SAVE intents work on it.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// Reached for a null or empty filename; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by the last load or expansion. A null
				// playlist skips to ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// These must be string-array resource ids. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id that doesn't
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test too; if the save flag is set, savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// The cancel flag is checked once, before any work. A cancel that arrives
					// during expand is seen through the expander's own state below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is seeded with the current playlist's lists, and
								// the resource arrays are handed to expand. build produces the
								// playlist that replaces the current one.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist below becomes the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				// savePlaylist sets SAVING again itself, then fails with ERROR_SAVING if there is
				// no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
