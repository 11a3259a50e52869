/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes a status name to private shared
 * preferences, so static helpers such as isLoading can read it from any context. A load fills the
 * static shared playlist. An expand builds a larger playlist from that shared one plus four
 * string-array resources and may then save it, and a save writes the shared playlist to a file. A
 * cancel request is caught in onStartCommand on the main thread, which sets a volatile flag and
 * cancels the current loader or expander while the worker is still busy.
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

public class Audio271204_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call;
	 * onStartCommand and onDestroy read it from the main thread while the worker writes it, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request and not cleared anywhere in this class, so it holds for the
	 * remaining intents handled by this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared prefix for action and broadcast names; with its trailing dot removed it also names
	 * the preferences file used by readStatus and setStatus.
	 */
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271204.PlaylistManager.";
	}

	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";

	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";

	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";

	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Builds a load request with a maximum age of 0, which makes loadPlaylist skip the staleness
	 * check and accept a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audio271204_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audio271204_PlaylistManager.class
		);
		intent.putExtra(
			Audio271204_PlaylistManager.EXTRA_FILENAME,
			filename
		);
		intent.putExtra(
			Audio271204_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			0L
		);
		return intent;
	}

	/**
	 * Process-wide playlist written by successful loads and expands and read by expand and save
	 * requests, so an expand or save relies on an earlier load having set it.
	 */
	private static Playlist sharedPlaylist = null;

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so callers can see the service's progress without a reference to
	 * it; returns UNKNOWN while the key has not been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE
		);
		if(preferences != null) {
			String statusName = null;
			String unknownName = PlaylistStatus.UNKNOWN.name();
			if(preferences.contains("STATUS")) {
				statusName = preferences.getString("STATUS",
					unknownName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio271204_PlaylistManager() {
		super("Audio271204_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance((Context)this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled when the service is destroyed, but a save
		// in progress is left to finish.
		if(status != PlaylistStatus.SAVING
		&& playlistStore != null
		&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state
				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null
		&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String intentAction = intent.getAction();
			if(Audio271204_PlaylistManager.ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state
						= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L
				);
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast without
				// creating a loader.
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);
					// A cancel that arrived during the load wins over its result: the status
					// becomes CANCELLED_LOADING and an error broadcast is sent even if a playlist
					// was read.
					if(!cancelled
					&& (playlistStore == null || !playlistStore.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									Audio271204_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// The playlist becomes the shared one before the broadcast goes
								// out, so listeners can fetch it with getSharedPlaylist.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(
									Audio271204_PlaylistManager.EXTRA_FILENAME,
									filename
								);
								broadcastIntent.putExtra(
									Audio271204_PlaylistManager
										.EXTRA_PLAYLIST_ID,
									playlist.id
								);
								broadcastManager.sendBroadcast(
									broadcastIntent);
							}
						} else {
							// A null playlist means the file was stale, missing, unreadable,
							// failed or was cancelled; the status name left by loadPlaylist, such
							// as STALE or NOT_FOUND, tells listeners which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								Audio271204_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
								Audio271204_PlaylistManager.EXTRA_STATUS,
								status.name()
							);
							broadcastIntent.putExtra(
								Audio271204_PlaylistManager.EXTRA_FILENAME,
								filename
							);
							broadcastManager.sendBroadcast(
								broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the shared playlist; without one the request ends with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				final Playlist baseResource = getSharedPlaylist();
				if(baseResource != null) {
					String playlistId = baseResource.id;
					Playlist playlist = null;
					boolean saveAfterExpanding = false;

					int filesResId = intent.getIntExtra(
						Audio271204_PlaylistManager.EXTRA_FILES_RES_ID,
						0);
					int titlesResId = intent.getIntExtra(
						Audio271204_PlaylistManager.EXTRA_TITLES_RES_ID,
						0);
					int descriptionsResId = intent.getIntExtra(
						Audio271204_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						0);
					int trackTypesResId = intent.getIntExtra(
						Audio271204_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String filename = intent.getStringExtra(
					Audio271204_PlaylistManager.EXTRA_FILENAME);
					// The save-after-expanding flag is read only when the filename is not the
					// empty string; savePlaylist still rejects a null filename.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
					Audio271204_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);
					}

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseResource.id);
						return;
					} else if(baseResource != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a cancel from onStartCommand or onDestroy can
							// stop it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
								baseResource.id,
								baseResource.name
							);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
									descriptionsResId);
								String[] trackTypes = resources.getStringArray(
									trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander starts with the base playlist's id and name and
								// copies its description, artwork, author and info, so the new
								// playlist keeps them.
								expander.description
									= baseResource.description;
								expander.artwork
									= baseResource.artwork;
								expander.author
									= baseResource.author;
								expander.info
									= baseResource.info;
								playlist = expander.expand(
									files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a playlist built before the cancel was
					// noticed is dropped.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist, before the expanded one
						// replaces it as the shared playlist.
						AudioService.onPlaylistExpanded(baseResource);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								Audio271204_PlaylistManager
									.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(
								Audio271204_PlaylistManager
									.EXTRA_PLAYLIST_ID,
								playlist.id
							);
							broadcastManager.sendBroadcast(
								broadcastIntent);
						}
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING inside savePlaylist.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; savePlaylist turns a null
				// playlist or filename into ERROR_SAVING.
				Playlist playlist = getSharedPlaylist();
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(
		String filename,
		long maxAgeMillis
	) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistStore != null) {
			try {
				// The time is taken before loading, so the length of the load is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null without a new status, so the field stays
				// LOADING.
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with the default maximum of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE, as is one stamped after now, which gives a negative age; a
					// maximum of 0 or less accepts any age.
					long fileAgeMillis = now - playlistStore.timestamp;
					if(maxAgeMillis > 0
					&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}
					playlist = playlistStore.getPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch(IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader wrapping it and broadcasts SAVED with the filename;
	 * a missing playlist or filename, or a write that throws, sets ERROR_SAVING and broadcasts an
	 * error.
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename
	) {
		if(playlist != null) {
			if(filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if(playlistStore != null) {
					try {
						playlistStore.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(
					Audio271204_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} catch(IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and stores the status name with commit, which blocks until the value is
	 * written, so a readStatus call made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE
		);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the error broadcast with the current status name, adding filename and playlist id only
	 * when they are non-null; callers set the status first so the broadcast names the failure.
	 */
	private void broadcastError(
		String filename,
		String playlistId
	) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
					Audio271204_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
