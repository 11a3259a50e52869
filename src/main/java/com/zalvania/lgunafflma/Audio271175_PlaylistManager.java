/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores progress as a status string in shared
 * preferences that readStatus and the is* helpers read back. onHandleIntent dispatches by action.
 * Loading reads a file through Playlist.PlaylistLoader and rejects it when it is older than the
 * requested age. Expanding rebuilds the static current playlist from four string-array resources
 * with Playlist.PlaylistExpander and can then save it, and saving writes the current playlist to a
 * file. Cancel requests are caught in onStartCommand, on the main thread, so they can flag and
 * stop the loader or expander of a request that is already running.
 */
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

public class Audio271175_PlaylistManager extends IntentService {
   private static final String PACKAGE_NAME =  "com.zalvania.lgunafflma.Audio271175.";
   private static final String PREFIX      = PACKAGE_NAME + "PlaylistManager.";
   /**
    * ACTION and BROADCAST both extend PREFIX, so ACTION_LOAD is PREFIX + "action.LOAD" and
    * BROADCAST_SAVED is PREFIX + "broadcast.PLAYLIST_SAVED".
    */
   public  static final String ACTION      = PREFIX + "action.";
   
   public  static final String ACTION_LOAD = ACTION + "LOAD";
   public  static final String ACTION_SAVE = ACTION + "SAVE";
   public  static final String ACTION_EXPAND = ACTION + "EXPAND";
   public  static final String ACTION_CANCEL = ACTION + "CANCEL";
   
   public  static final String EXTRA_FILENAME     = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
   /**
    * Value is in milliseconds. A value of 0 or less turns off the age check in loadPlaylist, and a
    * load intent without this extra gets one day in onHandleIntent.
    */
   public  static final String EXTRA_MAX_AGE = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Static, so it is shared by every request and service instance: a successful load or expand
    * sets it, and expand and save read it.
    */
   private static Playlist currentPlaylist = null;
   /**
    * These three fields are volatile because the worker thread writes them while onStartCommand
    * and onDestroy read or change them on the main thread.
    */
   private volatile Playlist.PlaylistLoader    loader    = null;
   private volatile Playlist.PlaylistExpander  expander  = null;
   private volatile boolean           cancelled = false;
   private LocalBroadcastManager broadcastManager;

   public static final String BROADCAST = PREFIX + "broadcast.";
   public static final String STATUS_SAVED = "PLAYLIST_SAVED";
   public static final String STATUS_LOADED = "PLAYLIST_LOADED";
   public static final String STATUS_NOT_LOADED = "PLAYLIST_NOT_LOADED";
   public static final String STATUS_EXPANDED  = "PLAYLIST_EXPANDED";
 
   public static final String BROADCAST_SAVED = BROADCAST + STATUS_SAVED;
   public static final String BROADCAST_LOADED = BROADCAST + STATUS_LOADED;
   public static final String BROADCAST_NOT_LOADED = BROADCAST + STATUS_NOT_LOADED;
   public static final String BROADCAST_EXPANDED = BROADCAST + STATUS_EXPANDED;
   public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST + "ERROR";
  
   public  static final String PREF_NAME = "com.zalvania.lgunafflma.Audio271175.PlaylistManager";
   /**
    * The stored value is a PlaylistStatus name, written by setStatus and parsed back by
    * readStatus.
    */
   public  static final String STATUS_KEY = "STATUS";
   public  static final String EXTRA_PLAYLIST_ID   = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
   public  static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
   public  static final String EXTRA_FILES_RES_ID  = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
   public  static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
   public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * In-memory copy of the last status set, used as EXTRA_STATUS in error and not-loaded
    * broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
   public Audio271175_PlaylistManager() { 
	   // The name given to IntentService is used for its worker thread.
	   super("Audio271175_PlaylistManager"); 
   }
   
   // Builds a load request that accepts a playlist of any age
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio271175_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // An explicit 0 overrides the one-day default applied in onHandleIntent, so loadPlaylist
      // skips the age check.
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough, and it also hands that playlist to AudioService.onPlaylistLoaded. Otherwise it
	 * returns null with status STALE, ERROR_LOADING or NOT_FOUND. A loader that was cancelled
	 * without failing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	   {
		  
		   Playlist playlist = null;
		   // Stored in the field before loading so that a cancel in onStartCommand or onDestroy
		   // can reach it mid-load.
		   loader = new Playlist.PlaylistLoader();
		  
		   if(loader != null) 
		   {
			  
			  try 
			  { 
				// The time is taken before the load, so age is measured from when the request
				// started, not from when the read finished.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				  
				if(!loader.isCancelled() && !loader.hasFailed()) 
				{
					
					long age = startTime - loader.timestamp;
					// Example: maxAge 86400000 and a file timestamp 90000000 ms before startTime
					// give age 90000000 > maxAge, so the result is STALE and null. A timestamp
					// later than startTime gives a negative age and is also STALE.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			   }
			   catch(FileNotFoundException fnfex) 
			   {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order this catch could not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			   } 
			   catch(IOException ioex) 
			   {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			   }
		   }
		   return playlist;
	}
 
   
   /**
    * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
    * IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus    readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if(pref != null && pref.contains(STATUS_KEY)) {
         status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public static String getPrefix(){
      return PREFIX;
   }
   
   static   void            setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   


/**
 * A null playlist or a null or empty filename falls through to the ERROR_SAVING path. On success
 * it broadcasts BROADCAST_SAVED and returns early, and an IOException also ends in ERROR_SAVING
 * plus an error broadcast carrying the filename.
 */
private void savePlaylist(Playlist playlist, String filename) 
{
	if(playlist == null || filename == null || "".equals(filename)) 
	{
		
	} 
	else 
	{
		setStatus(PlaylistStatus.SAVING);
		
		// The saving loader replaces the field, and onDestroy leaves it running while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
	
		if(loader != null) 
		{
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
				
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	sendErrorBroadcast(filename, null);
	
}


/**
 * commit writes synchronously, so a readStatus call from another component right afterwards sees
 * the new value.
 */
private void setStatus(PlaylistStatus playlistStatus)
{
	this.status = playlistStatus;
    SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if(pref != null)
    {
       SharedPreferences.Editor edit = pref.edit();
       if(edit != null) 
       {
          edit.putString(STATUS_KEY, playlistStatus.name());
          edit.commit();
       }
    }
 }

/**
 * The broadcast always carries the current status name, so one action covers every failure kind.
 * The filename and playlist id are added only when they are non-null.
 */
private void sendErrorBroadcast(String filename, String playlistId)
{
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if(filename != null)
	{
		intent.putExtra(EXTRA_FILENAME, filename);
	}
	if(playlistId != null)
	{
		intent.putExtra(EXTRA_PLAYLIST_ID , playlistId);
	}
	broadcastManager.sendBroadcast(intent);
}
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class goes through this manager, and the framework calls onCreate
      // before any onStartCommand or onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A running or pending load is cancelled, but not while the status is SAVING, so an
      // in-progress save is not interrupted.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
	   
      if(intent != null) 
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, files older than one day are rejected.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            
            // An empty or missing filename fails at once, without creating a loader.
            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
               return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist came back.
            if(cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               sendErrorBroadcast(filename, null);
            } 
            else if(playlist != null) 
            {
    			
               if(playlist != null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before sending, so a receiver that calls getCurrentPlaylist sees the newly
                  // loaded playlist.
                  currentPlaylist = playlist ;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(i);
               }
                  
            } 
            else 
            {
               Intent i = new Intent();
               i.setAction(BROADCAST_NOT_LOADED);
               i.addCategory(Intent.CATEGORY_DEFAULT);
               // Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND or
               // ERROR_LOADING, which lets receivers tell these cases apart.
               i.putExtra(EXTRA_STATUS, status.name());
               i.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(i);
            }
      	 } 
         else if(ACTION_EXPAND.equals(action)) 
         {
        	 
            setStatus(PlaylistStatus.EXPANDING);
            // pl takes the current playlist at the start; playlist will hold the expanded result.
            Playlist playlist = null, pl = currentPlaylist;
            String playlistId = null;
            if(pl == null) 
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, playlistId);
               return;
            } 
            else 
            {
               playlistId = pl.id;
            }
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With an empty filename, save stays false whatever the extra says.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // A cancel that arrived before expansion starts stops the request here, before any
            // resources are read.
            if(cancelled) 
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, playlistId);
               return;
            } 
            else if(pl != null) 
            {
               playlist = null;
               Resources resources = getResources();
               if(resources != null) 
               {
                  // The expander starts from the current playlist's id and name, and the metadata
                  // copied below carries over its author, artwork, description and license.
                  this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                  
                  if(expander != null) 
                  {
                     // getStringArray throws Resources.NotFoundException for an id that has no
                     // string array, and that includes the default 0.
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     expander.author = pl.author;
                     expander.artwork = pl.artwork;
                     expander.description = pl.description;
                     expander.license = pl.license;
                     playlist = expander.expand(files, titles,
                                                descriptions,
                                                trackTypes).build();                 
                  }
               }
            }

            // Checked after expand returns, because a cancel from onStartCommand can stop the
            // expander while it runs.
            if(expander != null && expander.isCancelled()) 
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, playlistId);
               return;
            } 
            else if(playlist != null) 
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives pl, the playlist as it was before expansion.
               AudioService.onPlaylistExpanded(pl);
               if(playlist != null) 
            	   {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_EXPANDED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast so receivers read the expanded playlist.
                  currentPlaylist = playlist ;
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(i);
               }
               // The save runs after the expanded broadcast, so BROADCAST_EXPANDED is queued
               // before BROADCAST_SAVED or a save error.
               if(save) 
               {
                  savePlaylist(playlist, filename);
               }
            } 
            else 
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, playlistId);
            }
         } 
         else if(ACTION_SAVE.equals(action)) 
         {
             setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at the time; when it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         } 
         else if(ACTION_CANCEL.equals(action)) 
         {
           // cancelling is handled in onStartCommand
         }
      }
   }
   
   
   
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // onStartCommand runs on the main thread before the intent is queued, so this reaches a
         // request that onHandleIntent is still working on.
         if(ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if(loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
               expander.cancel();
            }
            // Stops the service; onDestroy then cancels any loader or expander that is still
            // active.
            stopSelf();
         }
      }
      // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
      return super.onStartCommand(intent, flags, startId);
  }
      
}
