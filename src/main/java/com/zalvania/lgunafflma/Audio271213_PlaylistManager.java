/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and through a PlaylistStatus that
 * setStatus keeps in a field and also commits to shared preferences, so the static getStatus
 * helpers can read it from other components. A successful load or expand stores its result in the
 * static currentPlaylist. An expand request reads currentPlaylist as its input, so it needs an
 * earlier load or setCurrentPlaylist call to succeed. Cancel requests are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks after loading or expanding.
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

public class Audio271213_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.zalvania.lgunafflma.Audio271213.PlaylistManager.";
	
	/* name of the shared preferences that hold the status */
	private static final String PREFS_NAME = "com.zalvania.lgunafflma.Audio271213.PlaylistManager";
	
	/* prefix of the keys of the extras */
	private static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.";
	
	/* actions */
	
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	
	/* broadcasts */
	
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/* names to be used as keys when putting extras in intents */
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX  + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX  + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX  + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX  + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX  + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX  + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX  + "extra.TRACK_TYPES_RES_ID";
	
	/* The status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* A local broadcast manager, used to send local broadcasts */
	private LocalBroadcastManager broadcastManager;
	
	/* the current playlist */
	private static Playlist currentPlaylist;
	
	/* The loader and an expander */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy read them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/* Set to true when a cancel action has been received */
	private volatile boolean cancelled;
	
	public Audio271213_PlaylistManager() {
		super("Audio271213_PlaylistManager");
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastErrorIntent = new Intent();
		
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
        broadcastManager.sendBroadcast(broadcastErrorIntent);
	}
	
	/**
	 * Returns an Intent that can be used to start a new background thread that loads a playlist
	 * from the given file, without any limit on the age of the playlist.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		
		// The intent names this service explicitly. A maximum age of 0L turns off the age check in
		// loadPlaylist, whereas an intent without this extra gets the one-day default in
		// onHandleIntent.
		Intent loadIntent = new Intent(ACTION_LOAD, null,
									   context, Audio271213_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns the current playlist or null if none has been loaded or created.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	public static String getPackagePrefix() {

		return PACKAGE_PREFIX;
	}
	
	/**
	 * Reads the status last committed by setStatus rather than the instance field, so it can be
	 * called from components that hold no reference to the service; with no stored value it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// setStatus stores status.name(), which valueOf maps back to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) ==  PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean is = false;
		
		switch(getStatus(context)) {
		case LOADING:
		case EXPANDING:
			is = true;
			break;
		default:
			break;
		}
		
		return is;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loads a playlist from the specified file and sets the status accordingly.
	 * Returns null if loading failed or was cancelled, or if maxAgeMilliSecs is positive
	 * and the playlist is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// at the LOADING set by onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				}
				else {
					
					// Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
					// now, the age 90000000 exceeds the limit and the result is STALE; a timestamp
					// 1000 ms after now gives an age of -1000, which is also STALE.
					long ageOfFileMilliSec = now - loader.timestamp;
				
					/* A positive maximum age rejects playlists that are too old or dated in the future. */
					if (maxAgeMilliSecs > 0 && (ageOfFileMilliSec < 0 || ageOfFileMilliSec > maxAgeMilliSecs)) {
						
						playlist =null;
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					else  {

						/* use the playlist if it is not too old */
						
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist here, while currentPlaylist is
						// only assigned by onHandleIntent after this method returns.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING status and error broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader replaces the field, so onDestroy and onStartCommand see this one;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
				
			try  {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastSaved);
				
				// Returning here limits the error status and broadcast below to the failure paths.
				return;
			}
			catch (IOException ioe) {
				// After an IOException, control falls through to the error reporting below.
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			
				editor.putString("STATUS", status.name());
		        // commit writes synchronously on the calling thread, so the stored status is in
		        // place before any broadcast that follows and before getStatus is next read.
		        editor.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        // Every broadcast goes through this manager; onCreate runs before the first intent reaches
        // onHandleIntent, so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// While saving, the loader is not marked cancelled, so a save in progress is left to
    	// finish; a pending or running expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {
		
		// Intents are handled in arrival order on a single worker thread, so a load, an expand and
		// a save queued in that order each see the currentPlaylist left by the one before.
		if (intent != null) {
			
	    	String action = intent.getAction();
	    	
	    	if (ACTION_LOAD.equals(action)) {
	    		
	    		// LOADING is committed before the filename is checked, so isLoadingOrExpanding
	    		// reports it for the whole request.
	    		setStatus(PlaylistStatus.LOADING);
	    		
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		/* the default maximum age is one day */
	    		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
	    			
	    			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
	    			// A cancel received during the load overrides any returned playlist and is
	    			// reported as an error, not as a not-loaded broadcast.
	    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else {
			    		if (playlist != null) {
			    			
			    			if (playlist != null) {
	    				
			    				Intent broadcastLoaded = new Intent();
			    				
								broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				
								/* Save the current playlist and send its id to any user interfaces */
								currentPlaylist = playlist;
								broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
								broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			    				
			    				// Receivers that call getCurrentPlaylist on this broadcast get the
			    				// new playlist, because it is assigned just above.
			    				broadcastManager.sendBroadcast(broadcastLoaded);
			    			}

				    		return;
	    		    	}
	    		    	
	    		    	/* Otherwise, send a broadcast saying that the playlist could not be loaded */
	    	
						Intent broadcastNotLoaded = new Intent();
						// EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader
						// reported failure without an exception.
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastNotLoaded);

	    		    	return;
	    			}
	    		}
	    		else {
	    			
	    			// A missing or empty filename never reaches the loader.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			
	    			return;
	    		}
	    	}
	    	
	    	else if (ACTION_EXPAND.equals(action)) {
	    		
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// The expand works on whatever the last load, expand or setCurrentPlaylist left in
	    		// currentPlaylist; if that is null, it ends in ERROR_EXPANDING below.
	    		Playlist loadedPlaylist = currentPlaylist;
	    		String playlistId = null;
	    		Playlist expandedPlaylist = null;
	    		
	    		/* default is to not save the expanded playlist */
	    		boolean savePlaylist = false;
	    		
	    		if (loadedPlaylist != null) {
		    		
	    			playlistId = loadedPlaylist.id;
	    			
		    		// Missing resource ids default to 0. Each id must name a string array, since
		    		// Resources.getStringArray throws Resources.NotFoundException for an id it
		    		// cannot find.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename also passes this test; if saving is then requested,
	    			// savePlaylist reports ERROR_SAVING.
	    			if (!"".equals(filename)) {
	    				savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
    	    		
	    			// A cancel received before this point stops the expand before any resources
	    			// are read.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, loadedPlaylist.id);
	    				return;
	    			}
	    			else {
		    			if (loadedPlaylist != null) {
		    				Resources resources = getResources();
		    				if (resources != null) {
		    					
		    					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
		    					if (expander != null) {
		    						
									String[] trackFileNamesArray = resources.getStringArray(filesResId);
									String[] trackTitlesArray = resources.getStringArray(titlesResId);
									String[] trackDescriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypeNamesArray = resources.getStringArray(trackTypesResId);
									
									/* Copy the properties of the playlist that is being expanded to the expander. */
					    			expander.baseUri = loadedPlaylist.baseUri;
					    			expander.type = loadedPlaylist.type;
					    			expander.description = loadedPlaylist.description;
					    			expander.artwork = loadedPlaylist.artwork;
					    			
					    			expandedPlaylist = expander.expand(trackFileNamesArray,
					    			           trackTitlesArray,
					    			           trackDescriptionsArray,
					    			           trackTypeNamesArray).build();
		    					}
		    				}
		    			}
	    			}
	    			
	    			// This check runs after expand returns, so a cancel that arrived during
	    			// expansion discards the result even when a playlist was built.
	    			if (expander != null && expander.isCancelled()) {
	    				// If the expander was cancelled, don't broadcast the playlist
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	    			}
	    			
	    			boolean expanded = false;
	    			if (expandedPlaylist != null) {
					
	    				setStatus(PlaylistStatus.EXPANDED);
	    				expanded = true;
	    				
	    				// AudioService receives loadedPlaylist, the playlist as it was before
	    				// expansion, while currentPlaylist below becomes the expanded playlist.
	    				AudioService.onPlaylistExpanded(loadedPlaylist);
	    			}
	    			
	    			if (expanded) {
	    				
		    			if (expandedPlaylist != null) {
		    					
	    					Intent broadcastExpanded = new Intent();
							
		    				broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			
							/* Save the current playlist and send its id to any user interfaces */
							currentPlaylist = expandedPlaylist;
							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastExpanded);
		    			}
	    				
		    			// Saving runs after the expanded broadcast on the same worker thread,
		    			// moving the status from EXPANDED to SAVING and then to SAVED or
		    			// ERROR_SAVING.
		    			if (savePlaylist) {
		    				savePlaylist(expandedPlaylist, filename);
		    			}
	    				
		    			return;
	    			}
	    		}
	    		
	    		// Reached when no playlist was loaded, or when the expander produced no playlist.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
	    	}
	    	
			else if (ACTION_SAVE.equals(action)) {
	    		
	    		// savePlaylist sets SAVING again itself only when its arguments are valid;
	    		// otherwise it goes straight from this SAVING to ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
	    	}
	    	
			else if (ACTION_CANCEL.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
            	
            	// Nothing in this class clears cancelled, so every later load or expand handled by
            	// this service instance is reported as cancelled.
            	cancelled = true;
                
            	/* mark the loader as cancelled */
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	/* cancel the expander */
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Once the service stops, onDestroy cancels any loader or expander that is still
            	// pending or running.
            	stopSelf();
            }
    	}
    	
    	// The cancel intent is still passed on, so it is also queued for onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
