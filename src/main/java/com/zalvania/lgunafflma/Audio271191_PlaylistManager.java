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
 * Each queued intent is handled one at a time on a worker thread. Status is also stored in shared
 * preferences, so other components can read it through getStatus without holding this instance.
 */
public class Audio271191_PlaylistManager
extends IntentService
{
	/**
	 * Every action and broadcast name is built from getActionPrefix(), so changing the prefix
	 * renames all of them and every sender and receiver filter must follow.
	 */
	public static final String LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String SAVE = getActionPrefix() + "action.SAVE";
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys are fixed strings, not built from the prefix. Senders and receivers must use
	 * these exact constants.
	 */
	public static final String FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_FILE = "com.zalvania.lgunafflma.Audio271191.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. The L suffix keeps the product in long arithmetic.
	 */
	private static final long DAY_IN_MILLISECS = 1000L * 60 * 60 * 24;
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio271191_PlaylistManager()
	{
		super("Audio271191_PlaylistManager");
	}

	/**
	 * Load an intent with the correct information for a
	 * "load playlist" operation.
	 * @param context The context to use
	 * @param playlistFilename The filename of a saved
	 * JSON playlist file
	 * @return the intent with the appropriate values
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent i = new Intent(LOAD, null, context, Audio271191_PlaylistManager.class);
		i.putExtra(FILENAME, playlistFilename); // file to load from, can be null
		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
		// fall back to one day.
		i.putExtra(MAX_AGE_MILLISECS, 0L); // load regardless of file's age
		return i;
	}

	/**
	 * Load a playlist from a file
	 * @param playlistFilename The filename of a saved
	 * JSON playlist file
	 * @param maxAgeMillisecs If not 0 and the file is older
	 * than this maximum age, don't load it (the status is set
	 * to {@link PlaylistStatus#STALE})
	 * @return The loaded playlist
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		// Load the playlist from file into the active playlist
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before loading, so a file's age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename); // MAY throw IOException..
				// A cancelled or interrupted load returns null and leaves the status as set by the
				// caller; onHandleIntent chooses the broadcast.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long fileAge = now - playlistLoader.timestamp; // should be non-negative
					// The check only applies when a max age is set. A future timestamp then counts
					// as stale too. Example: max 86,400,000 and age 90,000,000 gives STALE and a
					// null result.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException nfe)
			{
				// No stack trace for a missing file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the playlist manager's current status
	 * @param context
	 * @return The status as an enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS))
		{
			String defaultValue = PlaylistStatus.UNKNOWN.name();
			String statusName = prefs.getString(PLAYLIST_STATUS, defaultValue);
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so enum names must stay stable.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Get the string prefix, including a trailing '.', that
	 * should be used to create playlist service actions
	 * @return The string
	 */
	public static String getActionPrefix()
	{
		// Gives "com.zalvania.lgunafflma.Audio271191.PlaylistManager.", so suffixes like
		// "action.LOAD" append directly.
		return "com.zalvania.lgunafflma.Audio271191" + ".PlaylistManager" + '.';
	}

	/**
	 * Set the currently loaded playlist in the service
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// This is static, so it is shared by every instance for the life of the process. A
		// successful LOAD or EXPAND replaces it.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to file (so we can load the playlist using
	 * this Android service)
	 * @param playlist The playlist to save
	 * @param filename The filename to write to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				catch(IOException ie)
				{
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null); // MUST be after setStatus
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // MUST be after setStatus
		}
	}

	/**
	 * Save the playlist manager's current status which
	 * can be retrieved later via a call to {@link #getStatus(ContextWrapper)}
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads this field, not the stored
		// preference.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_STATUS, newStatus.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message via an Intent. Set the current status
	 * first via a call to {@link #setStatus(PlaylistStatus)} before
	 * broadcasting the error message.
	 * @param filename Optional name of a file that has failed to save or load
	 * @param playlistId Optional playlistId that has failed to expand
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status field, which is why every caller sets the status first.
		i.putExtra(STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Get the currently loaded playlist
	 * @return The active playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param contextWrapper
	 * @return True if this is currently an expanding playlist service, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return True if this is currently a loading playlist service, false otherwise
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so a check for either one sees an expansion
		// in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return True if this is currently a saving playlist service, false otherwise
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this object, and onCreate runs before any
		// onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Interrupt any active loader unless the status is SAVING,
		// and interrupt any active expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() || playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Load playlist from file
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME); // can be null
				// Default to one day (1000 * 60 * 60 * 24)
				long maxFileAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				// A missing or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // MUST be after setStatus
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxFileAgeMillis);
    			// Bail if cancelled
    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
    					(playlistExpander != null && playlistExpander.isCancelled()))
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null); // MUST be after setStatus
				}
    			// Broadcast if successful
    			else if (result != null)
    			{
    				if (result != null)
    				{
    					Intent i = new Intent();
    					i.setAction(PLAYLIST_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					// The current playlist is replaced before broadcasting, so receivers
    					// calling getCurrentPlaylist see the new one.
    					setCurrentPlaylist(result);
    					i.putExtra(FILENAME, filename);
    					i.putExtra(PLAYLIST_ID, result.id);
    					broadcastManager.sendBroadcast(i);
    				}
    			}
    			else
    			{
    				// Broadcast that loading failed
    				Intent i = new Intent();
    				i.setAction(PLAYLIST_NOT_LOADED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
    				// the loader stopped early.
    				i.putExtra(STATUS, status.name());
    				i.putExtra(FILENAME, filename);
    				broadcastManager.sendBroadcast(i);
    			}
				}
			}
			// Expand a playlist from raw sources
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
        String playlistId = null;
				// Expansion reuses the current playlist's id, title and metadata. With no current
				// playlist it reports ERROR_EXPANDING without an id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// Each id must name a string array resource. The default 0 names none, and
					// getStringArray then throws.
					int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					// Note: the filename here is the file to save to after expanding
					String filename = intent.getStringExtra(FILENAME); // can be null
					// Default to not saving
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
	    		if (cancelled)
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, oldPlaylist.id); // MUST be after setStatus
	    			return;
	    		}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.artwork = oldPlaylist.artwork;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.extras = oldPlaylist.extras;
								result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Bail if interrupted
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id); // MUST be after setStatus
					}
					else if (result != null)
					{
						// AudioService is given the old playlist, while currentPlaylist becomes
						// the expanded one below.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (result != null)
						{
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							i.putExtra(PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status to SAVING and then to SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							savePlaylist(result, filename); // PlaylistManager status updated properly
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); // MUST be after setStatus
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // MUST be after setStatus
				}
			}
			// save an existing playlist
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename); // PlaylistManager status updated properly
			}
			else if (CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, not after the current intent
		// finishes, so it can reach a loader or expander in mid-work.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{

			this.cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// The intent still goes to super below, so it is queued, and onHandleIntent ignores
			// CANCEL.
			stopSelf();
		}
		// Let superclass handle flags and intent queueing
		return super.onStartCommand(intent, flags, startId);
	}
}
