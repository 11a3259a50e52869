/*
 * Runs playlist requests as an IntentService: load, expand and save intents are handled one at a
 * time on its worker thread, while a cancel is caught earlier in onStartCommand on the main thread
 * and sets volatile state that the running work checks. Loaded and expanded playlists become the
 * static currentPlaylist, which save writes out and expand requires to be set beforehand. Each
 * step records a PlaylistStatus through updateStatus, which also stores it in SharedPreferences so
 * the static readStatus helpers can query it from any ContextWrapper. Outcomes are reported as
 * local broadcasts carrying filename, playlist id or status extras.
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

/* Service that loads, expands and saves playlists */
public class Audio271202_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets action names be appended directly; updateStatus and readStatus strip
	 * that last character to form the SharedPreferences file name.
	 */
	private static final String ACTION_PREFIX = "com.zalvania.lgunafflma.Audio271202.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; loading and expanding replace it, saving reads it.
	 */
	private static Playlist currentPlaylist; // current playlist
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because these fields are written on the worker thread in onHandleIntent and read or
	 * cancelled on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset, so later load and expand intents handled by
	 * this same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio271202_PlaylistManager() {
		super("Audio271202_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* current playlist (shared with AudioService) */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched, so only a loading loader or a
		// pending or running expander is cancelled when the service goes away.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/* get request to cancel ongoing loading/saving/expansion */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches loader and
		// expander while onHandleIntent is still busy with an earlier request; the cancel intent
		// is still passed to super and queued, where onHandleIntent ignores it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					this.expander.cancel();
				stopSelf(); // stop service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				this.updateStatus(PlaylistStatus.LOADING);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24*60*60*1000 = 86,400,000 ms; a value of 0 or less, as
				// createLoadIntent sends, skips the staleness check in loadPlaylist.
				long maxsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l*60*60*1000); // default: 24h in ms
				Playlist loaded = null;
				// A null or empty filename is rejected with ERROR_LOADING and an error broadcast
				// before any loader is created.
				if(playlistFile != null && !"".equals(playlistFile))
					loaded = loadPlaylist(playlistFile, maxsecs);
				else{
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error
					broadcastError(playlistFile, null);
					return;
				}
				// send result (or error)
				if(!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())){
					if(loaded != null)
						sendResult(playlistFile, loaded);
					else{ // null result and not cancelled: non-existing or stale file
						// send no result
						Intent broadcastIntent = new Intent();
						// Receivers get the status name so they can tell a missing file from a
						// stale or unreadable one.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else{
					// Reached when a cancel request arrived or the loader or a leftover expander
					// reports cancelled, even if a playlist was loaded; that playlist is then
					// discarded and never becomes current.
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast error
					broadcastError(playlistFile, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)){
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// current (unexpanded) playlist/playlist id
				String playlistId = null;
				// source for expansion
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				// target file (if set, result of expansion will be saved)
				String filename = null;
				boolean saveAfter = false;
				// resources
				Resources res = null;
				// Expansion works on the playlist already held in currentPlaylist; with none set,
				// it ends at once as ERROR_EXPANDING.
				Playlist unexpanded = Audio271202_PlaylistManager.currentPlaylist;
				if(unexpanded != null) {
					playlistId = unexpanded.id;
					// All four resource ids are expected as extras; an absent one reads as 0 and
					// is still passed to getStringArray.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation is checked before any expander is built, so a cancel that
					// arrived earlier skips the resource reads entirely.
					if(cancelled){
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, unexpanded.id);
						return;
					}
					else if((res = getResources()) != null){
						this.expander =
							new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
						if(this.expander != null) {
							// get audio file source
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// expand
							expander.options = unexpanded.options;
							expander.flags = unexpanded.flags;
							expander.settings = unexpanded.settings;
							expander.extras = unexpanded.extras;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				else{ // invalid unexpanded playlist
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error
					broadcastError(null, playlistId);
					return;	
				}
				// Checked after expand returns, since a cancel from onStartCommand or onDestroy
				// can stop the expander midway; whatever expand produced is then dropped.
				if(expander != null && expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error
					broadcastError(null, playlistId);
				}
				else{
					if(expanded != null){
						this.updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old, unexpanded playlist before
						// currentPlaylist is replaced; the broadcast goes out only after the
						// replacement, so receivers calling getCurrentPlaylist see the expanded
						// one.
						AudioService
							.onPlaylistExpanded(unexpanded);
						// expanded playlist becomes current, broadcast it
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcaster.sendBroadcast(result);
						// Saving runs in the same worker call after the broadcast, moving status
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfter)
							savePlaylist(expanded, filename);
					}
					else{
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)){
				this.updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)){
				// no further handling - handled in onStartCommand
			}
		}
	}
		
	/* load playlist (synchronously) */
	private Playlist loadPlaylist(String filename, long maxsecs) {
		// Returns the playlist only when the file loads and is fresh; other outcomes return null
		// and, except a plain cancel, set a status naming the reason.
		Playlist result = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel it.
		this.loader =
			new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: no playlist
					if (loader.hasFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
					// A cancel without failure leaves status at LOADING; onHandleIntent then sees
					// the cancellation and sets CANCELLED_LOADING.
					return null;
				}
				// check for timestamp
				long diff = now - loader.timestamp;
				// With the 86,400,000 ms default, a timestamp 25 hours old gives diff 90,000,000,
				// over the limit, so STALE; a timestamp in the future gives a negative diff and is
				// also stale.
				if (maxsecs > 0 && (diff < 0 || diff > maxsecs)) {
					// file is stale, return
					updateStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// everything is fine: unpack
					result = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before sendResult makes it
					// current.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException e) {
				// ok (return a null playlist)
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe){
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// only other I/O errors count as ERROR_LOADING.
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)){
			this.updateStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			this.loader =
				new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					// send intent
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(saved);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// broadcast error
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else{ // broadcast error
			// A null playlist, null filename or empty filename all end here without any loader
			// being created.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/* sets the current playlist and broadcasts it as loaded */
	private void sendResult(String filename, Playlist p) {
		if(p != null){
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// playlist found and loaded, set current
			currentPlaylist = p;
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, p.id);
			this.broadcaster.sendBroadcast(result);
		}
	}
	
	// update status
	private void updateStatus(PlaylistStatus st) {
		// Status lives both in this field, read by broadcastError and the NOT_LOADED broadcast,
		// and in SharedPreferences under key STATUS, which readStatus reads.
		this.status = st;
		// save in shared preferences
		SharedPreferences prefs =
			getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor prefEditor = prefs.edit();
			if(prefEditor != null){
				prefEditor.putString("STATUS", st.name());
				// commit writes synchronously on the worker thread, so the stored value is in
				// place before any broadcast that follows.
				prefEditor.commit();
			}
		}
	}
	
	// broadcast an error with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, which is why every caller updates status before
		// calling this.
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(error);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read status from shared preferences
		SharedPreferences prefs =
			context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// load playlist create intent
	static Intent createLoadIntent(Context context,
						String filename) {
		Intent loadIntent =
			new Intent(ACTION_LOAD,
				null,
					context, Audio271202_PlaylistManager.class);
		loadIntent.putExtra(Audio271202_PlaylistManager.EXTRA_FILENAME, filename);
		// Age 0 turns off the staleness check, so any existing file is accepted regardless of its
		// timestamp.
		loadIntent.putExtra(Audio271202_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
}
