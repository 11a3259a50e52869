/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work in onHandleIntent by intent action. Each step records its progress in the status field and
 * also stores it in private SharedPreferences, so other components can query it through readStatus
 * and the isLoading/isExpanding/isSaving helpers. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later expand or save reads.
 * Cancel intents are handled in onStartCommand on the main thread, which flags and cancels the
 * active loader or expander; the worker checks those flags after its step.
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

public class Audio271185_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; it is replaced after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are volatile because the worker thread assigns them while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so later load and expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Ends in a dot so each action and broadcast name is the prefix plus a suffix; for example,
	 * ACTION_LOAD is the prefix followed by action.LOAD.
	 */
	static final String PREFIX =
	   getPrefix();
	public static final String ACTION_LOAD =
		PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use their own literal namespace rather than PREFIX.
	 */
	public static final String EXTRA_MAX_AGE =
		"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
		"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	/**
	 * Drops the trailing dot, giving "com.zalvania.lgunafflma.Audio271185.PlaylistManager".
	 */
	private static final String PREFS_NAME =
		PREFIX.substring(0, PREFIX.length()-1);
	/**
	 * The stored value is a PlaylistStatus name, read back with valueOf in readStatus.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	public Audio271185_PlaylistManager() {
		super("Audio271185_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.zalvania.lgunafflma.Audio271185.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra would get the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(
			final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio271185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the loader is cancelled or failed, the file is
	 * stale, or an I/O error occurs; the stale and exception paths also record a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge and the result is STALE; a timestamp in the future gives a
				// negative age, also stale; a maxAge of 0 or less skips the check.
				if (maxAge > 0L && 
						(age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted value, so any component with a context can use them without
	 * a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure occurred; the filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(
			String filename, String playlistId) {
		Intent ebc = new Intent();
		ebc.setAction(BROADCAST_ERROR);
		ebc.addCategory(Intent.CATEGORY_DEFAULT);
		ebc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			ebc.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			ebc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(ebc);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
	 * loader wrapping the playlist writes it, and SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so a cancel request or onDestroy can reach it.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every broadcast in this class goes through it, and onCreate
		// runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; other loader work is cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
				(loader.isRunning() || loader.isPending()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save never
	 * overlap within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so isLoadingOrExpanding reports busy as
				// early as possible.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a result: a playlist loaded before the flag was seen is
				// dropped, and currentPlaylist keeps its old value.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed without an exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load, expand or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion so error broadcasts name the source playlist.
				String playlistId = playlist.id;
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one still uses the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = 
						"".equals(filename) ?
						false :
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res =
						getResources();
					if (res != null) {
							expander =
							new PlaylistExpander(
								playlist.id, playlist.name);
						if (expander != null) {
							String[] files =
								res.getStringArray(filesResId);
							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							// The source playlist's directory, base URI, owner and sort order are
							// copied onto the expander before expand runs.
							expander.directory = playlist.directory;
							expander.baseUri = playlist.baseUri;
							expander.ownerId = playlist.ownerId;
							expander.sortOrder = playlist.sortOrder;
							newPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during expand discards the built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
						// playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs in the same worker call, moving status from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again in savePlaylist, which may replace it with
				// ERROR_SAVING at once.
				setStatus(PlaylistStatus.SAVING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader or expander
	 * while an earlier intent is still being handled; the cancel intent is still queued and is
	 * later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Updates the in-memory field and the preference together; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor =  settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
