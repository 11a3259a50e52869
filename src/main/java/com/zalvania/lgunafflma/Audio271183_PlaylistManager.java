/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and accepts it only if it is fresh enough. An expand builds a larger
 * playlist from four string-array resources around the statically held loaded playlist, and a save
 * writes that playlist back through a loader. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static status queries can read it from any context.
 * Cancel requests arrive through onStartCommand on the main thread and reach the worker through
 * volatile fields.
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

public class Audio271183_PlaylistManager extends IntentService {

	/**
	 * Private preferences file holding the single "STATUS" key that setStatus writes and getStatus
	 * reads.
	 */
	private static final String PREFS_NAME =
		"com.zalvania.lgunafflma.Audio271183.PlaylistManager";

	private static final String ACTION_PREFIX =
		"com.zalvania.lgunafflma.Audio271183.PlaylistManager.";
	private static final String DATA_PREFIX =
		"com.zalvania.lgunafflma.PlaylistManager.";
	
	// Actions we process
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	// Actions we broadcast
	private static final String PLAYLIST_SAVED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST =
		ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras we process
	private static final String EXTRA_FILENAME = DATA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = DATA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		DATA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		DATA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		DATA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		DATA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		DATA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		DATA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Extras we broadcast
	private static final String EXTRA_STATUS = DATA_PREFIX + "extra.STATUS";
	
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, which is why it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the loader or expander that the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; load and expand check it after their long steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives one service instance: an IntentService stops once its queue
	 * is empty, and a later EXPAND or SAVE intent reads it from a new instance.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcasterManager;
	
	public Audio271183_PlaylistManager() {
		super("Audio271183_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasterManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while a save is in progress; a running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		String action, filename;
		
		if (intent != null) {
			// If we get here, this is not for the UI thread
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				/*
				 *  NOTE: Load can bypass max age testing if EXTRA_MAX_AGE_MILLISECS is set
				 *  to 0 by the caller.
				 */
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; buildLoadIntent passes 0, which accepts
				// a playlist of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename ends as ERROR_LOADING, and the error broadcast then
				// carries no filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// loadPlaylist can get interrupted, so check we weren't cancelled
					if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If there's a fresh playlist, broadcast it
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// This broadcast carries the status that loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
							// failure without throwing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcasterManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String appendFilename;
				boolean saveAfter;
				String playlistId;

				setStatus(PlaylistStatus.EXPANDING);
				playlistId = null;
				filename = null;
				appendFilename = null;
				saveAfter = false;
				filesResId = 0;
				titlesResId = 0;
				descriptionsResId = 0;
				trackTypesResId = 0;
				Playlist expanded = null;
				// Expanding needs a playlist from an earlier successful load; without one the
				// result is ERROR_EXPANDING with no ids in the broadcast.
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					appendFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still reads the save flag;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(appendFilename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id); 
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Assigned to the field before expand runs, so a cancel that
								// arrives mid-expand can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									// The four arrays come from the resource ids in the intent;
									// the expander also copies description, category, author and
									// artwork from the loaded playlist.
									String[] tracks = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expanded = expander.expand(tracks, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId); 
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the service with the originally loaded playlist
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(expanded);
							if (saveAfter) {
								savePlaylist(expanded, appendFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId); 
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null); 
				}				
			} else if (ACTION_SAVE.equals(action)) {
				String saveFilename;
				
				setStatus(PlaylistStatus.SAVING);
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is statically held at this moment; if none has been
				// loaded, the result is ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist , String saveFilename) {
		Intent savedIntent;
		
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel intent during the save targets this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, saveFilename);				
				broadcasterManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null); 
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null); 
		}		
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent loadedIntent;
		
		if (playlist != null) {
			loadedIntent = new Intent();
			loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Stored before the broadcast goes out, so a receiver that calls getLoadedPlaylist
			// sees the new playlist.
			Audio271183_PlaylistManager.setLoadedPlaylist(playlist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcasterManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandedIntent;
		
		if (playlist != null) {
			expandedIntent = new Intent();
			expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
			Audio271183_PlaylistManager.setLoadedPlaylist(playlist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcasterManager.sendBroadcast(expandedIntent);
		}
	}
	
	/**
	 * The status extra is always present; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcasterManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * commit writes synchronously, so the status is already stored when the broadcast that follows
	 * each call is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, so the result reflects the last step of any instance, even one
	 * that has stopped; it returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * True only for LOADING or EXPANDING, as last stored by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean response;
		
		response = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			response = true;
		}
		return response;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean response;
		
		response = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			response = true;
		}
		return response;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean response;
		
		response = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			response = true;
		}
		return response;
	}
	
	/**
	 * The time is captured before load starts, so the time spent reading the file does not count
	 * toward the playlist's age. A loader that ends cancelled or failed leaves playlist null and
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;
		
		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Skip when loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
					// 3600000, which is within range, so the status is FRESH. A timestamp after
					// now gives a negative age, which counts as STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to record NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be inside load or expand, so it
		// can only flag the work and cancel the loader and expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			
			// super still queues the cancel intent, and onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sets the maximum age to 0, so the playlist is accepted regardless of its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
			Audio271183_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
