/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * started through intents whose action picks the branch in onHandleIntent. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can read progress from any context. Outcomes are reported
 * through local broadcasts. Load and expand store their result in the static currentPlaylist,
 * which SAVE writes out. A CANCEL intent is acted on in onStartCommand, on the main thread, by
 * flagging whatever loader and expander the worker may be running.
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

/**
 * Loads, expands and saves playlists in the background.
 */

public class Audio271200_PlaylistManager extends IntentService
{
	//  Last selected, loaded or created playlist
	private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand and read on the worker thread; volatile so the
     * worker sees that write.
     */
    private volatile boolean             cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so only receivers registered in this
     * process get them.
     */
    private android.support.v4.content.LocalBroadcastManager     broadcaster;
    /**
     * Holds whichever loader the latest load or save created, so onStartCommand and onDestroy on
     * the main thread can cancel it through its state field.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent for this service; starting it queues the request behind any work
     * already in progress.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.LOAD", null, context, Audio271200_PlaylistManager.class);
        // Filename to load
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        // Maximum age of the stored playlist in ms; zero accepts it regardless of age.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Loads filename through a new PlaylistLoader and returns the playlist only if the stored copy
     * is young enough, otherwise null with status STALE, NOT_FOUND or ERROR_LOADING. When the
     * loader reports cancelled or failed, no status is set here, so status stays LOADING and
     * onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        	try {
        		// Taken before load, so the time spent reading the file doesn't count toward the
        		// playlist's age.
        		long nowMillis = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long ageMillis = nowMillis - loader.timestamp;
        			
					// Accept if the limit is off (zero or less) or the age lies in 0..maxAge. With
					// the 86,400,000 ms default, a timestamp 90,000,000 ms old is STALE, and a
					// timestamp later than now gives a negative age, which is also STALE.
					if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts PLAYLIST_LOADED.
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
     * Writes pl to filename through a PlaylistLoader wrapping it; success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException all end at ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) 
    {
        if (pl != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this loader and leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
        
	        if (loader != null) {
	        	try {
					loader.save(this, filename);
	        		
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					// Returning here keeps the success path from reaching the error status and
					// broadcast below.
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
     *  Retrieves the saved state of the service
     *  
     */   
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        // UNKNOWN is returned when nothing has been stored yet; otherwise this is the last name
        // setStatus committed.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = wrapper.getSharedPreferences("com.zalvania.lgunafflma.Audio271200.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so the
     * static readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	// Save playlist manager status
        final SharedPreferences pref = getSharedPreferences("com.zalvania.lgunafflma.Audio271200.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
        	final SharedPreferences.Editor editor = pref.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
		// Pass the filename if there is one
		if (filename != null) {
			intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);    	
    }

    public Audio271200_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio271200_PlaylistManager");
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared with every
     * caller of these accessors.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus currentStatus = getStatus(wrapper);
    	return currentStatus == PlaylistStatus.LOADING ||
    		currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also reports true while status is EXPANDING.
     */
    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus currentStatus = getStatus(wrapper);
    	return currentStatus == PlaylistStatus.SAVING ||
    		currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Common prefix of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
    	return "com.zalvania.lgunafflma.Audio271200.PlaylistManager.";
    }

	@Override
    public void onCreate()
    {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, since every branch may broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs when the queue is empty or after a CANCEL calls stopSelf; work still in flight is
	 * flagged so the worker can stop.
	 */
	@Override
    public void onDestroy()
    {
		// Cancel a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING &&
        	loader != null &&
        	(loader.isPending() || loader.isRunning()))
        {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null &&
        	(expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; the action selects load,
     * expand or save.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // If the intent is to cancel, set the cancelled flag in onStartCommand 
            if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent always carry 0, so this 24-hour default
                // (86,400,000 ms) applies only to intents built without the extra.
                final long maxAgeMillis = 
                	intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                
                // Load the requested file
                Playlist playlist = null;
                
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                	// Show loading error and exit
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Checked after loading because a CANCEL may arrive mid-load, through the flag or
                // the loader's state; a cancellation here discards even a playlist that loaded.
                if (cancelled || 
                	(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled())) 
                {
                	// Set status to cancelled and exit
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist != null) {
                    // Notify all interested receivers that the playlist has been loaded
                    if (playlist != null) {
	                    final Intent intent2 = new Intent();
	                    intent2.setAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    // currentPlaylist changes only on a successful load, so a stale, missing
	                    // or failed load keeps the previous one.
	                    currentPlaylist = playlist;
	                    intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
	                    intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed without an exception.
                    intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                    // This was a load action.  Specify which file could not be loaded.
                    intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent2);
                }
            } 
            else if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.EXPAND".equals(action)) {
            	
                // Expands currentPlaylist with four string-array resources named in the intent;
                // with no current playlist this ends at ERROR_EXPANDING and an ERROR broadcast
                // with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) 
                {
	                final String oldPlaylistId = oldPlaylist.id; 
	                
	                Playlist newPlaylist = null;
	                
	                // All four IDs default to 0, and getStringArray throws
	                // Resources.NotFoundException for an ID that doesn't resolve, so callers must
	                // supply each one.
	                final int filesResId = 
	                	intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = 
	                	intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = 
	                	intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = 
	                	intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String filename = 
                		intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
	                // True only when the extra is set and filename isn't empty; a null filename
	                // passes this test, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = 
	                	!"".equals(filename) && 
	                	intent.getBooleanExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
	                if (cancelled) {
	                	// Show expanding error
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// Broadcast error
	                	broadcastError(null, oldPlaylist.id);
	                	return;
	                } else if (oldPlaylist != null) {

		                final Resources res = getResources();
		                if (res != null) {
				    	    // Start expanding the playlist
				    		Playlist.PlaylistExpander expander = 
				    			new Playlist.PlaylistExpander(
				    					oldPlaylist.id, 
				    					oldPlaylist.name);
			                // The expander is stored in the field so a CANCEL in onStartCommand or
			                // onDestroy can reach it while expand runs.
			                this.expander = expander;
		
		                	// Expand the playlist based on the resources named in the intent
			                if (expander != null) {
			            		String[] files = res.getStringArray(filesResId);
			            		String[] titles = res.getStringArray(titlesResId);
			            		String[] descriptions = res.getStringArray(descriptionsResId);
			            		String[] trackTypes = res.getStringArray(trackTypesResId);
				            	// Only id and name go through the constructor, so the rest of the
				            	// old playlist's metadata is copied here for the expanded one.
				            	expander.description = oldPlaylist.description;
				            	expander.author = oldPlaylist.author;
				            	expander.category = oldPlaylist.category;
				            	expander.artwork = oldPlaylist.artwork;
			            	
				            	newPlaylist = 
				        			expander.expand(files, titles, 
				        					descriptions, trackTypes).build();
			                }
		                }
	                }
		    	
		    	    // The local expander is out of scope here, so this reads the field assigned
		    	    // above; a CANCEL during expand wins over any result.
		    	    if (expander != null && 
		    	    	expander.isCancelled())
		    	    {
                    	// Set status to cancelled and exit
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                    	return;
		    	    }

			    	if (newPlaylist != null) 
			    	{
		                // EXPANDED holds only until the optional save below, which overwrites it
		                // with SAVED or ERROR_SAVING.
		                setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
		                
		                // Broadcast that the expansion was successful
	                    if (newPlaylist != null) {
		                    final Intent intent3 = new Intent();
		                    intent3.setAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces currentPlaylist before the broadcast,
		                    // so receivers calling getCurrentPlaylist see the new one.
		                    currentPlaylist = newPlaylist;
		                    intent3.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                        broadcaster.sendBroadcast(intent3);
	                    }
	                    
                        if (saveAfterExpanding)
                        {
                        	// Save the expanded playlist
                        	savePlaylist(newPlaylist, filename);
                        }	                    
	                } 
			    	else {
	                	// Show expanding error and exit
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	// Broadcast error and exit
	                	broadcastError(null, oldPlaylistId);
                	}
                } else {
                	// Show expanding error and exit
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Broadcast error and exit
                	broadcastError(null, null);
                }
            }
            else if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.SAVE".equals(action))
            {
        		setStatus(PlaylistStatus.SAVING);

        		// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Handled in onStartCommand()
            }
        } 
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, which is why a CANCEL can reach the
		// loader and expander while onHandleIntent is still busy.
		if (intent != null) {
            if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            	cancelled = true;
                // Set cancel flag on the loader to stop loading
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Set cancel flag on PlaylistExpander to stop expanding
                if (expander != null) {
                	expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel for anything still pending
                // or running.
                stopSelf();
            }
        }
		
		// A CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
