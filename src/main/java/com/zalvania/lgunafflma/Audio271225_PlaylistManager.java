/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static current playlist shared with other code, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can query progress from other components without a service
 * instance. Expansion and saving both read the current playlist, so a load or setCurrentPlaylist
 * must come first. Cancel requests are caught in onStartCommand on the main thread and set flags
 * that the worker thread checks, since queued intents otherwise run only after the current one
 * finishes.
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

public class Audio271225_PlaylistManager extends IntentService {
	/**
	 * One prefix serves both the incoming actions and the outgoing broadcasts, and getActionPrefix
	 * hands it to receivers.
	 */
	static final String ACTION_PREFIX = "com.zalvania.lgunafflma.Audio271225.PlaylistManager."; 
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // Load a playlist from a file
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Expand a basic playlist
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // Save an existing playlist
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Cancel any current operations
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The same preferences file is written by setStatus and read by readStatus under the key
     * "STATUS".
     */
    static final String PREFERENCES_NAME = "com.zalvania.lgunafflma.Audio271225.PlaylistManager";

    // Extras use a prefix without the "Audio271225." part
    static final String EXTRA_PREFIX = "com.zalvania.lgunafflma.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
    /**
     * Loader and builder hold the running operation so the main thread can cancel it from
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so it outlives the service instance, which is stopped once its intent queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
        		PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs an exact constant name; setStatus stores name(), so values written
            // there read back as the same constant.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
            		PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
	}

	/* package */ static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
     * @param context
     * @return True if playlist is being loaded or expanded
     */
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * @param context
     * @return True if playlist is being saved or expanded
     */
    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
	 * Returns prefix for this manager's broadcasts and actions
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    /**
     * Creates the playlist manager service
     */
    public Audio271225_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio271225_PlaylistManager");
    }

	/**
	 * Creates an intent to load a playlist
     *
	 * @param context
	 * @param filename
	 */
	/* package */ static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271225_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, because that check applies
		// only when the maximum is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Files are always considered fresh
		
		return intent;
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// With no extra, the maximum age defaults to 86400000 ms, that is 24 hours.
            	long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
            	
                Playlist playlist = null; 
                // A null or empty filename skips loading and is reported as ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
                } else {
                	// No filename
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	
                	return;
                }

                // Cancellation is checked after loading returns, so a cancelled load is reported
                // as CANCELLED_LOADING even when the loader returned a playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                		(builder != null && builder.isCancelled())) {
                	// User has cancelled the operation or has stopped the service
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
				} else if (playlist == null) {
					// A null playlist without cancellation means it was stale, not found or
					// failed; the status extra tells receivers which one.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				} else if (playlist != null) {
					// Notify clients that a new playlist has loaded
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The shared playlist is replaced only on success, before the broadcast, so
					// receivers calling getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  // Sends ID for playlist
					broadcaster.sendBroadcast(newIntent);
				}
					
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist basicPlaylist = currentPlaylist;
            	Playlist playlist = null;
            			
            	if (basicPlaylist != null) {
            		String playlistId = basicPlaylist.id;
            		// Missing resource extras default to 0, which is not a valid resource ID.
            		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the flag and a non-empty filename; a null filename still passes
                	// this test, but savePlaylist then rejects it with ERROR_SAVING.
                	boolean saveAfterExpanding = (! "".equals(filename) && 
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	if (cancelled) {
                		// Cancelled before expanding started
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, basicPlaylist.id);
                		return;
                	} else if (basicPlaylist != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
                    		builder = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
	                    	if (builder != null) {
		                		String[] files = resources.getStringArray(filesResourceId);
		                		String[] titles = resources.getStringArray(titlesResourceId);
		                		String[] descriptions = resources.getStringArray(descriptionsResourceId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		                		
		                		// Position, track IDs and settings are copied from the basic
		                		// playlist so the expanded one resumes where the basic one was.
		                		builder.currentIndex = basicPlaylist.getCurrentIndex();
		                		builder.trackPosition = basicPlaylist.trackPosition;
		                		builder.trackIds = basicPlaylist.trackIds;
		                		builder.settings = basicPlaylist.settings;
		                		
		                		playlist = builder.expand(files, titles, 
		                				descriptions, trackTypes)
		                			.build();
	                    	}
                    	}
                    }
                	
                	if (builder != null && builder.isCancelled()) {
                		// The expansion was cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
						// AudioService gets the basic playlist, before the shared field is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(basicPlaylist);
						
                		// Notify clients that new playlist has been expanded
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Swapped before the broadcast so receivers see the expanded playlist.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  // Send expanded playlist ID 
						broadcaster.sendBroadcast(newIntent);
			        	
            			// The save runs after the expanded broadcast and then sets its own SAVED
            			// or ERROR_SAVING status and sends its own broadcast.
            			if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
            			}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	
            	} else {
            		// No current playlist exists to expand, so neither filename nor ID is sent.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// savePlaylist itself reports a null playlist or a missing filename as
            	// ERROR_SAVING.
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent would only see the cancel after the current work
			// ended; the super call below still queues it, and onHandleIntent then does nothing
			// with it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
	    			// The loader is cancelled by setting its state directly, while the builder is
	    			// cancelled through its cancel method.
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
	    			builder.cancel();
	    		}
				
				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// A save in progress is left alone; otherwise a pending or running loader is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		// Cancel the loading playlist
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
    	
    	// Cancel the expanding playlist
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
    	
		super.onDestroy();
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	// Guards against a missing playlist or filename before a loader is made.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		// No basic playlist or no filename
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Kept in the loader field so cancel and onDestroy can reach the save.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
    	// An IOException is only printed; status then stays SAVING, and the check below turns it
    	// into ERROR_SAVING.
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(newIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
		// Covers every path that did not reach SAVED, so a failed save always ends in one error
		// broadcast.
		if (status != PlaylistStatus.SAVED) {
    		// There was a save error
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}

	}
    
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
    	try {
    		// Taken before loading, so the time spent reading the file does not count toward the
    		// playlist's age.
    		long now = System.currentTimeMillis();
    		
		    loader.load(this, filename);
		    // A cancelled load returns null with status left at LOADING; onHandleIntent then sees
		    // loader.isCancelled and reports CANCELLED_LOADING.
		    if (loader.isCancelled() || loader.hasFailed()) {
		    	// Cancelled or failed
		    	if (loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    	return playlist;
		    }
		    
	    	// For example, a timestamp 3600000 ms before now gives age 3600000, under the 86400000
	    	// default, so the playlist is fresh; a timestamp after now gives a negative age and
	    	// counts as stale.
	    	long playlistAge = now - loader.timestamp;
	    	if (maxPlaylistAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
	    		// Invalid age or playlist is too old
	    		setStatus(PlaylistStatus.STALE);
	        	
	        	return playlist;
        	}
	    	
	    	playlist = loader.getPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        
			// AudioService is told only about fresh playlists, before onHandleIntent broadcasts
			// the result.
			AudioService.onPlaylistLoaded(playlist);
	    } catch (FileNotFoundException exception) {
		    // FileNotFoundException is a subclass of IOException, so it must be caught first to
		    // get NOT_FOUND instead of ERROR_LOADING.
		    setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    
	    return playlist;
    }
    
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
        // commit writes the preference right away, so readStatus in another component sees the new
        // status as soon as this returns.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
	    		editor.putString("STATUS", playlistStatus.name());
	    		editor.commit();
        	} 
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out instead of being sent as null extras, so receivers can test for
		// the extra's presence.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // Send the ID of the expanding playlist
		}
		
		broadcaster.sendBroadcast(errorIntent);
    }
}
