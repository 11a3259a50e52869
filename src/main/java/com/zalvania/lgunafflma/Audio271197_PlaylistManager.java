/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status that setStatus keeps in a
 * field and also writes to shared preferences, so static helpers such as getStatus can read it. A
 * LOAD reads a file through a PlaylistLoader and, if it is fresh enough, stores it in the static
 * currentPlaylist. An EXPAND builds a new playlist from that current one plus four string-array
 * resources and can then save it, and a SAVE writes currentPlaylist to a file. CANCEL is acted on
 * in onStartCommand, before queuing, by flagging the active loader and expander.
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

public class Audio271197_PlaylistManager extends IntentService {
	
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread; broadcastError and the NOT_LOADED broadcast read it, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Hold the job in progress so onStartCommand and onDestroy, on the main thread, can cancel it;
     * loader is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;

    public Audio271197_PlaylistManager() {
        super("Audio271197_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request; the zero max age turns off the staleness check in loadPlaylist,
     * whereas an intent without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the playlist only when loading succeeded and it is not too old; otherwise it returns
     * null and leaves the reason in status, such as STALE, NOT_FOUND or ERROR_LOADING, which
     * onHandleIntent puts in its NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
	
			try {
				// The current time is sampled before the load, so the age is measured from when
				// the request started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
	    	    if (!loader.isCancelled() && !loader.hasFailed()) {
	    	    	// Check if the max playlist age is exceeded.
	        		long ageMilliseconds = currentTimeMillis - loader.timestamp;
	        		// A max age of zero or less skips the check. Example: with a max age of
	        		// 86400000 and a timestamp 90000000 ms before now, the result is STALE; a
	        		// timestamp later than now gives a negative age, which also counts as STALE.
	        		if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
			            playlist = loader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);   
			            // AudioService is told before onHandleIntent checks for cancellation, so
			            // it can receive a playlist that is then reported as cancelled.
			            AudioService.onPlaylistLoaded(playlist);
	        		}
	    	    }
			} 
			catch (FileNotFoundException e) {
		    	tempStatus = PlaylistStatus.NOT_FOUND;
		    }
		    catch (IOException e) {
				e.printStackTrace();
		    	tempStatus = PlaylistStatus.ERROR_LOADING;
		    }
			
			// Only the exception paths set tempStatus; a cancelled or failed load that throws
			// nothing leaves status as it was.
			if (tempStatus != PlaylistStatus.UNKNOWN) {
		        setStatus(tempStatus);
			}
		}
		
		return playlist;
    }
    
    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);	
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
					loader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);	
			    	
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcast);
	    			
	    			// Returning here keeps the success path from reaching the error reporting
	    			// below.
	    			return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so by the time a following broadcast arrives, getStatus in
     * another component reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(Audio271197_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio271197_PlaylistManager.STATUS, status.name());
				prefsEditor.commit();
			}
    	}
    }
    
    /**
     * Sends ERROR with the current status field, so callers set the status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Actions and broadcasts use AFFIX while extras use the different EXTRA_AFFIX; getActionPrefix
	 * exposes only AFFIX.
	 */
	private static final String AFFIX = "com.zalvania.lgunafflma.Audio271197.PlaylistManager.";
	private static final String EXTRA_AFFIX = "com.zalvania.lgunafflma.PlaylistManager.";
    public static final String ACTION_LOAD = AFFIX + "action.LOAD";
    public static final String ACTION_EXPAND = AFFIX + "action.EXPAND";
    public static final String ACTION_SAVE = AFFIX + "action.SAVE";
    public static final String ACTION_CANCEL = AFFIX + "action.CANCEL";
    
    public static final String ACTION_BROADCAST_ERROR = AFFIX + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = AFFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = AFFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = AFFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = AFFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String EXTRA_STATUS = EXTRA_AFFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_AFFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_AFFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_AFFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_AFFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_AFFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_AFFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_AFFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_AFFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preference file and key under which setStatus persists the status, so static helpers can
     * read it without a service instance.
     */
    public static final String PREFERENCES_NAME = "com.zalvania.lgunafflma.Audio271197.PlaylistManager";
    public static final String STATUS = "STATUS";
    
    /**
     * Reads the persisted status, returning UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio271197_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(Audio271197_PlaylistManager.STATUS)){
    		status = PlaylistStatus.valueOf(prefs.getString(Audio271197_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return AFFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so a write in progress is not cut short; otherwise
    	// a running or pending loader or expander is cancelled when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    	
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
            	// true for the whole request.
            	setStatus(PlaylistStatus.LOADING);	
            	Playlist playlist = null;

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 86400000 ms is one day; createLoadIntent passes 0 instead.
            	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMilliseconds);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

            	// Cancellation wins even when a playlist was loaded, so currentPlaylist is not
            	// replaced in that case.
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            	else if (playlist != null) {        		
            		if (playlist != null) {        			
            			Intent broadcast = new Intent();
            			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is assigned before the broadcast so receivers can fetch
            			// it through getCurrentPlaylist.
            			currentPlaylist = playlist;
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            	else {
        			Intent broadcast = new Intent();
        			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// status here is whatever loadPlaylist left, for example STALE or NOT_FOUND.
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcast);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);	
            	// Expanding works on the playlist kept by the last LOAD or EXPAND or by
            	// setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no playlist id.
            	Playlist rawPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (rawPlaylist != null) {
	            	String playlistId = rawPlaylist.id;
	            	// Each resource id defaults to 0 when its extra is absent.
	            	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Only an empty filename turns saving off here; a null filename still passes,
	            	// and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, rawPlaylist.id);
	            		return;
	            	}
	            	else if (rawPlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
	            			if (expander != null) {
	            				// The four arrays go to expand together with the raw playlist's
	            				// metadata, which is copied onto the expander.
	            				String[] files = resources.getStringArray(filesResourceId);
	            				String[] titles = resources.getStringArray(titlesResourceId);
	            				String[] descriptions = resources.getStringArray(descriptionsResourceId);
	            				String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	            				expander.author = rawPlaylist.author;
	            				expander.description = rawPlaylist.description;
	            				expander.genre = rawPlaylist.genre;
	            				expander.artwork = rawPlaylist.artwork;
	            				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	            	
	            	// A null expander counts as not cancelled, so a null expandedPlaylist then
	            	// reports ERROR_EXPANDING.
	            	if ((expander == null) || !expander.isCancelled()) {
	            		if (expandedPlaylist != null) {
	            			setStatus(PlaylistStatus.EXPANDED);
	            			
	            			// AudioService receives the raw playlist, and currentPlaylist is
	            			// replaced only afterwards.
	            			AudioService.onPlaylistExpanded(rawPlaylist);
	            		
	                		if (expandedPlaylist != null) {
		            			Intent broadcast = new Intent();
		            			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            			currentPlaylist = expandedPlaylist;
		            			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            			broadcastManager.sendBroadcast(broadcast);
		            		}
		            		
	            			// Saving runs on this same worker thread after the EXPANDED broadcast,
	            			// moving status to SAVING and then to SAVED or ERROR_SAVING.
	            			if (saveAfterExpanding) {
	            				savePlaylist(expandedPlaylist, filename);
	            			}
	            		}
	            		else {
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			            	broadcastError(null, playlistId);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);	
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
