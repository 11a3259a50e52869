/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a PlaylistStatus to private
 * SharedPreferences so other components can query it through the static readStatus helpers.
 * onHandleIntent dispatches on the intent action; loadPlaylist and savePlaylist do the file work
 * through a Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistExpander. The
 * playlist from the last successful load or expansion sits in a static field that expand and save
 * both read, so it has to be set first. Cancellation arrives through onStartCommand, which flags
 * the volatile fields shared with the worker thread.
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

public class Audio271170_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	/**
	 * Serves both as the SharedPreferences file name for the status and, with a trailing dot, as
	 * the prefix returned by getPrefix.
	 */
	private static final String STATUS_FILENAME = "com.zalvania.lgunafflma.Audio271170.PlaylistManager";
	private static final String STATUS_VARNAME = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to saveStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio271170_PlaylistManager()
	{
		super ("Audio271170_PlaylistManager");
	}

	/**
	 * Adds the filename and playlist id only when they are non-null, so receivers can tell which
	 * request failed; the current status tells them how.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if ((filename != null))
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if ((playlistId != null))
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a file of any age loads; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio271170_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getPrefix()
	{
		return STATUS_FILENAME + '.';
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * These queries read the persisted status rather than the field, so they work from any
	 * component whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a playlist only for a fresh file, after recording FRESH and notifying AudioService;
	 * stale, missing and unreadable files return null and record STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if ((playlistStore != null))
		{
			try
			{
				// Taken before the load, so time spent reading the file is not counted as file
				// age.
				final long currentTimestamp = System.currentTimeMillis();
				playlistStore.load(this, fileName);

				if ((playlistStore.isCancelled() || playlistStore.hasFailed()))
				{
					// Leaves the caller's LOADING status in place; onHandleIntent detects a
					// cancelled load by asking the loader again.
					return null;
				}

				final long fileTimestamp = playlistStore.timestamp;
				// Example: with a one-day max age (86,400,000 ms) and a file written 25 hours ago,
				// the age is 90,000,000 ms, above the limit, so the load reports STALE. A negative
				// age, meaning a file timestamp ahead of the clock, is also stale.
				final long fileAgeInMillisecs = (currentTimestamp - fileTimestamp);

				// A max age of zero or less disables the staleness check
				if ((maxAgeMillisecs > 0) && ((fileAgeInMillisecs < 0) || (fileAgeInMillisecs > maxAgeMillisecs)))
				{
					saveStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStore.getPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ev)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ev)
			{
				ev.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Setting SAVING before the write matters because onDestroy skips cancelling the loader while
	 * the status is SAVING, which lets a save in progress finish.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if ((playlistStore == null))
		{
			return;
		}

		try
		{
			playlistStore.save(this, fileName);
			saveStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException ev)
		{
			ev.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Only saveStatus writes this key and it
	 * stores enum names, so valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);

		if ((statusPrefs != null) && statusPrefs.contains(STATUS_VARNAME))
		{
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_VARNAME, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);

		if ((statusPrefs != null))
		{
			SharedPreferences.Editor statusEditor = statusPrefs.edit();

			if ((statusEditor != null))
			{
				statusEditor.putString(STATUS_VARNAME, status.name());
				statusEditor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent is handled, because every reporting path sends through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running or pending load, but not a save; a running or pending expansion is
		// always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Each action records its in-progress status first, so readStatus reflects work that is
		// still running.
		if (!(intent == null))
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				saveStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((fileName == null) || "".equals(fileName))
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Checked before the null result, so a cancelled load is reported as
				// CANCELLED_LOADING with an error broadcast instead of as PLAYLIST_NOT_LOADED.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if ((playlist == null))
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, as
					// recorded by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}

				if ((playlist != null))
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
					// gets this playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);
				// Works from a local snapshot, so a later setLoadedPlaylist cannot swap the source
				// partway through.
				final Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist == null)
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;

				// Each id defaults to 0 when its extra is absent; all four are read as
				// string-array resources and passed to expand together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is set and the filename is not empty; a null
				// filename passes this test and savePlaylist then records ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancelled expansion returns here, so it is not also reported as an expansion error
				if (cancelled)
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if ((sourcePlaylist != null))
				{
					Resources resources = getResources();

					if ((resources != null))
					{
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if ((playlistExpander != null))
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.copyright = sourcePlaylist.copyright;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.info = sourcePlaylist.info;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Tested before the null check, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING and not as ERROR_EXPANDING.
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}

				if ((expandedPlaylist == null))
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}

				saveStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if ((expandedPlaylist != null))
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (savePlaylistAfterExpanding)
				{
					// The status then moves on through SAVING to SAVED or ERROR_SAVING, and a
					// second broadcast follows the PLAYLIST_EXPANDED one.
					savePlaylist(expandedPlaylist, fileName);
					return;
				}

				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				saveStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist records ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel work already happened in onStartCommand; by the time this queued
				// intent runs, nothing is left to do.
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent is delivered, while onHandleIntent waits its
	 * turn in the queue, so only here can a cancel reach work already under way. It marks the
	 * loader cancelled, cancels the expander and calls stopSelf, and the intent is still queued by
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if ((playlistStore != null))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ((playlistExpander != null))
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
