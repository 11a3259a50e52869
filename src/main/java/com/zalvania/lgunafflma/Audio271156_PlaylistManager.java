/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The playlist being worked on is held in a
 * static field shared by all instances. Loading and expanding replace it, and expanding and saving
 * read it. Every step records a status both in a field and in SharedPreferences, so other
 * components can query progress through the static helpers without binding. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, as soon as it arrives, by flagging the running
 * loader or expander.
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

public class Audio271156_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on whatever was last
	 * loaded, expanded or set here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Used both as the SharedPreferences file name and as the prefix of every action and broadcast
	 * name below.
	 */
	private static final String PREFS_NAME =
		"com.zalvania.lgunafflma.Audio271156.PlaylistManager";

	public static final String ACTION_CANCEL =
		PREFS_NAME + ".action.CANCEL";

	public static final String ACTION_LOAD =
		PREFS_NAME + ".action.LOAD";

	public static final String ACTION_EXPAND =
		PREFS_NAME + ".action.EXPAND";

	public static final String ACTION_SAVE =
		PREFS_NAME + ".action.SAVE";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";	

	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
		PREFS_NAME + ".broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME =
		"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";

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

	public static final String EXTRA_STATUS =
			"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Puts a max age of 0, which loadPlaylist reads as no age limit because its staleness check
	 * requires a positive max age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent playlistLoadingIntent = new Intent(
			ACTION_LOAD,
			null, // no URI
			context,
			Audio271156_PlaylistManager.class);

		playlistLoadingIntent.putExtra(Audio271156_PlaylistManager.EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		playlistLoadingIntent.putExtra(Audio271156_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

		return playlistLoadingIntent;
	}

	public Audio271156_PlaylistManager()
	{
		super("Audio271156_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Commits synchronously, so a getStatus call from another context right afterwards already
	 * sees the new value; if prefs are unavailable, only the field changes.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences myPrefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (myPrefs == null)
			return;

		SharedPreferences.Editor prefsEditor =
			myPrefs.edit();

		if (prefsEditor == null)
			return;

		prefsEditor.putString(STATUS_KEY, status.name());
		prefsEditor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;

		SharedPreferences myPrefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (myPrefs != null && myPrefs.contains(STATUS_KEY))
		{
			String statusName = myPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			statusFromPrefs = PlaylistStatus.valueOf(statusName);
		}

		return statusFromPrefs;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expansion counts as loading here, so this is true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every action and broadcast name built in this class starts with this string.
	 */
	public static String getPrefix()
	{
		return PREFS_NAME + '.';
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// While saving, the loader is the saver, so it is not marked cancelled; the expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// One day, used only when the intent has no max-age extra; createLoadIntent always
				// supplies 0.
				long maxAgeMillis = 86400000;

				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

				// A null or empty filename gives ERROR_LOADING, and the error broadcast then
				// carries no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// check whether loading was cancelled

				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					// Reached when CANCEL set the flag or flagged the loader or expander during
					// the load; a playlist that did load is discarded and does not become current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers stale, missing, failed and internally cancelled loads;
				// loadPlaylist has already set the status that the NOT_LOADED broadcast carries.
				if (newPlaylist != null)
				{
					broadcastPlaylistLoaded(newPlaylist, filename);
				}
				else
				{
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Kept in a local variable so a later change to the static field cannot swap the
				// playlist partway through expansion.
				Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String id = unexpandedPlaylist.id;

				boolean savePlaylist = false;

				Playlist newPlaylist = null;

				// Each ID comes from an intent extra and names a string-array resource that is
				// read below.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The save flag is read only when the filename is not empty; a null filename still
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
				{
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, savePlaylist);
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id,
							unexpandedPlaylist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander playlistExpander = expander;
							// Copies the playlist-level metadata so the expanded playlist keeps
							// the author, category, description and artwork of the unexpanded one.
							playlistExpander.author = unexpandedPlaylist.author;
							playlistExpander.category = unexpandedPlaylist.category;
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.artwork = unexpandedPlaylist.artwork;

							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// check whether the expansion was cancelled

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (newPlaylist != null)
				{
					// AudioService is told about the unexpanded playlist, and the broadcast then
					// makes the expanded one current.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					if (newPlaylist != null)
					{
						broadcastPlaylistExpanded(newPlaylist);
					}

					// Runs after the broadcast, so the status moves on from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (savePlaylist)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}			
		}
	}

	/**
	 * Called on the main thread for each intent before it is queued, so a CANCEL takes effect
	 * while an earlier intent is still being handled; the super call still queues it, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = null;

		intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
		return;
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		// Set before sending, so receivers can get the playlist through getCurrentPlaylist as soon
		// as they are notified.
		currentPlaylist = loadedPlaylist;

		Intent intent = null;

		intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

		broadcaster.sendBroadcast(intent);
		return;
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		currentPlaylist = expandedPlaylist;

		Intent intent = null;

		intent = new Intent();		

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcaster.sendBroadcast(intent);
		return;
	}

	/**
	 * The filename and playlist ID extras are added only when they are non-null; EXTRA_STATUS
	 * always carries the status that was just set.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = null;

		intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
		return;
	}

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// abort if playlist or filename is null or blank

		if (playlistToSave == null || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The loader wraps the playlist to be written and replaces any earlier loader, which
		// onStartCommand and onDestroy then act on.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);

		if (loader == null)
			return;

		try
		{
			// On success, SAVED is recorded before the broadcast; an IOException skips the
			// broadcast and falls through to ERROR_SAVING below.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = null;

			intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, filename);		

			broadcaster.sendBroadcast(intent);		

			return;	

		}
		catch (IOException x)
		{
			x.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on every failure. STALE, NOT_FOUND and ERROR_LOADING are set here, but a
	 * cancelled or failed loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
		{
			return newPlaylist;
		}

		try
		{
			// The time is taken before the load starts, so the age is measured against the moment
			// of the request.
			long nowMillis = System.currentTimeMillis();

			// attempt to load playlist

			loader.load(this, filename);

			// stop if loading was cancelled or failed

			if (loader.isCancelled() || loader.hasFailed())
				return newPlaylist;

			// if the playlist is older than maxAgeMillis,
			// then we abort loading it

			long ageOfPlaylistMillis = nowMillis - loader.timestamp;

			// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the age
			// exceeds the limit, giving STALE. A timestamp in the future gives a negative age,
			// which is also treated as stale.
			if (maxAgeMillis > 0 &&
				(ageOfPlaylistMillis < 0 || ageOfPlaylistMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return newPlaylist;
			}

			newPlaylist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);

			return newPlaylist;
		}
		catch (FileNotFoundException notFound)
		{
			// Caught before IOException because it is a subclass of it; a missing file gets its
			// own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException x)
		{
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}
}
