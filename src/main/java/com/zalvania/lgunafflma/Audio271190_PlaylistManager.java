package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist actions (load, expand and save)
 * as well as broadcasting messages to other components regarding the status of
 * playlists (when an operation fails, a playlist is loaded or saved, etc.).
 */
public class Audio271190_PlaylistManager extends IntentService {
	
	/**
	 * Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS; one day is 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_AGE_IN_DAYS = 1;
	
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS =
			"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME =
			"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_ID =
			"com.zalvania.lgunafflma.Audio271190.PlaylistManager";
	
	private static final String PREFERENCE_STATUS =
			"STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared by EXPAND and SAVE, which read it
	 * instead of taking a playlist from the intent.
	 */
	private static Playlist currentPlaylist;
	
	// The playlist loader used to load and save the playlist.
	private volatile Playlist.PlaylistLoader loader;
	
	// The playlist expander used to expand the current playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	// true once a cancel action has been received.
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	// The current status of the manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an intent used for loading the playlist from disk.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio271190_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 means any age is accepted, so the one-day default applies only to load
		// intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Loads the playlist specified by the filename.
	 * @param maxAgeInMilliSecs maximum allowed age, or 0 to accept any age
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		// Checks if the loader is valid (i.e. an instance of the class)
		// was allocated.
		if (loader != null) {
			try {
				// Taken before load() runs, so the time spent reading the file is not counted in
				// the age.
				long timestamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// If loading of the playlist ends
				// without errors, tries to parse the playlist.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: max 86,400,000 and a playlist created 25 hours ago gives age
					// 90,000,000, which is stale. A negative age is rejected only when a limit is
					// set.
					long age = timestamp - loader.timestamp;
					
					// Checks if the loaded playlist has a valid age in milliseconds,
					// based on the current date, the loaded playlist's age and
					// the maximum allowed age.
					if (!(maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			// Catches exceptions thrown while the file was being read and sets
			// the proper error status for each case.
			catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reads the field, so callers must call setStatus before broadcasting to report the right
	    // status.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    
	    if (id != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, id);

	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Persists the status in the shared preferences editor.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the static getStatus() readers see the new value as
		// soon as this returns.
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_ID, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_ID, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Checks if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted value, not an instance field, so they work with no running
		// service. The value stays at whatever was last stored.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271190.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio271190_PlaylistManager() {
		super("Audio271190_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Sends a cancel message to the loader
		// as long as its file is not being saved
		// and it exists (meaning its being used).
		if (status != PlaylistStatus.SAVING) {
			if (
					loader != null &&
					(loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		
		if (
				expander != null &&
				 (expander.isRunning() || expander.isPending()))
				expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Retrieves the intent's action.
		if (intent != null) {
			final String action = intent.getAction();
			
			// File has to be loaded. /////////////////////////////////
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are checked, so a missing filename still goes LOADING,
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieves extras from intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. An explicit 0 disables the
				// age check.
				final long maxAgeInMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS * DEFAULT_MAX_AGE_IN_DAYS); 
				
				if (filename != null && !"".equals(filename)) {
					// Loads the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					
					// Checks if the playlist hasn't been cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Replaced before sending, so receivers calling
							    // getCurrentPlaylist() see the new playlist.
							    Audio271190_PlaylistManager.setCurrentPlaylist(playlist);
							    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    
							    broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Can be NOT_FOUND, STALE or ERROR_LOADING. If the loader reports
						    // errors without throwing, the status is still LOADING.
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// File has to be expanded. /////////////////////////////////
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					String id = sourcePlaylist.id;
					
					// All four ids are required. A missing extra gives 0, and getStringArray
					// throws Resources.NotFoundException for it.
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
					// Only an empty filename disables saving. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null){
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							
							if (expander != null) {
								// Expands the current playlist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built from id and name only, so the remaining
								// metadata is copied from the source.
								expander.createdAt = sourcePlaylist.createdAt;
								expander.debugUrl = sourcePlaylist.debugUrl;
								expander.expandedVersion = sourcePlaylist.expandedVersion;
								expander.shoutcastAvailable = sourcePlaylist.shoutcastAvailable;
								
								playlist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion reports an error even if
					// build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    Audio271190_PlaylistManager.setCurrentPlaylist(playlist);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// File has to be saved. /////////////////////////////////
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the static current playlist; if none is set, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching the
		// loader.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Checks if the loader is valid (i.e. an instance of the class)
			// was allocated.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Reached only if save() returned without an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException exception) {
					exception.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion already running on the worker thread. The fields are
			// volatile so that thread sees the change.
			if (ACTION_CANCEL.equals(action)) {
				// Stops the playlist loader, if its still running.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
