/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every stage records a PlaylistStatus in a volatile field and in a
 * private SharedPreferences file, so the static helpers can read progress from any context without
 * a service instance. The playlist that is loaded or expanded is kept in a static field that all
 * instances share. EXPAND and SAVE read that field, and a successful LOAD or EXPAND replaces it.
 * Cancel requests are acted on in onStartCommand on the main thread, and the worker checks the
 * resulting flags after loading or expanding returns.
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

public class Audio271212_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so that suffixes such as "action.LOAD" or "broadcast.ERROR" can be appended
	 * directly. With the trailing dot removed, it also serves as the name of the status
	 * preferences file.
	 */
	static final String kActionPrefix = "com.zalvania.lgunafflma.Audio271212.PlaylistManager.";

	private static final String kExtraPrefix = "com.zalvania.lgunafflma.PlaylistManager.extra.";

	/**
	 * Static, so it outlives any single service instance; getCurrentPlaylist and
	 * setCurrentPlaylist let other code read or replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander and cancelled fields are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so it must be
	 * set before either one is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audio271212_PlaylistManager() {
		super("Audio271212_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, and loadPlaylist only checks staleness when the max age is above 0,
	 * so loads started this way are never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(kActionPrefix + "action.LOAD", null, context, Audio271212_PlaylistManager.class);
		intent.putExtra(kExtraPrefix + "FILENAME", fileName);
		intent.putExtra(kExtraPrefix + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, load failure, staleness, a missing file or an IOException.
	 * Each case sets its own status except cancellation, which leaves LOADING for onHandleIntent
	 * to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time the load itself takes does not count toward
				// the file's age.
				long timeStamp = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader is in the process of being cancelled, treat it as
				// cancellation.
				if (loader.isCancelled()) {
					return playlist;
				}

				// Check the age of the loaded file.
				boolean stale = false;
				if (!loader.hasFailed()) {
					// Example: with maxAge 86,400,000 and loader.timestamp 90,000,000 ms before
					// timeStamp, the difference exceeds maxAge, so the file is stale. A negative
					// difference, meaning a timestamp later than now, also counts as stale.
					long timeSinceModification = timeStamp - loader.timestamp;
					if ((maxAgeMilliSecs > 0) && ((timeSinceModification < 0) || (timeSinceModification > maxAgeMilliSecs))) {
						stale = true;
					}
				}

				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else if (stale) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Retrieve the playlist.
				playlist = loader.getPlaylist(this);

				// Everything is good.
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist here, before onHandleIntent stores it
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
	 * been stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(kActionPrefix.substring(0, kActionPrefix.length() - 1), Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	public static String getActionPrefix() {
		return kActionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
	 * an error broadcast. An IOException falls through to that same path, and only a successful
	 * save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved.
				Intent broadcasterIntent = new Intent();
				broadcasterIntent.setAction(kActionPrefix + "broadcast.PLAYLIST_SAVED");
				broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcasterIntent.putExtra(kExtraPrefix + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcasterIntent);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a static getStatus call made after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(kActionPrefix.substring(0, kActionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name, so this must run after setStatus. The filename and
	 * playlist id extras are added only when they are non-null. The local Intent shadows the
	 * field, which is why the field is reached through this.broadcaster.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcaster = new Intent();
		broadcaster.setAction(kActionPrefix + "broadcast.ERROR");
		broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.putExtra(kExtraPrefix + "STATUS", status.name());
		if (filename != null) {
			broadcaster.putExtra(kExtraPrefix + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcaster.putExtra(kExtraPrefix + "PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcaster);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the next two predicates read the persisted status, not the instance field, so any
	 * context can call them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create the broadcast manager used to send local broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a save that is
		// still running is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((kActionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(kExtraPrefix + "FILENAME");
				// When the extra is absent, the default max age is 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra(kExtraPrefix + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}

				// Checked only after loadPlaylist returns, so a cancel that arrives mid-load
				// reports CANCELLED_LOADING even when a playlist was built.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcasterIntent = new Intent();
						broadcasterIntent.setAction(kActionPrefix + "broadcast.PLAYLIST_LOADED");
						broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcasterIntent.putExtra(kExtraPrefix + "FILENAME", filename);
						broadcasterIntent.putExtra(kExtraPrefix + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcasterIntent);
					}
					return;

				} else {
					Intent broadcasterIntent = new Intent();
					broadcasterIntent.setAction(kActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
					broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left behind, for example
					// ERROR_LOADING, STALE or NOT_FOUND.
					broadcasterIntent.putExtra(kExtraPrefix + "STATUS", status.name());
					broadcasterIntent.putExtra(kExtraPrefix + "FILENAME", filename);
					broadcaster.sendBroadcast(broadcasterIntent);
				}

			} else if ((kActionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// Expansion works from the shared current playlist. When there is none, the result
				// is ERROR_EXPANDING with no filename or id in the broadcast.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {

					String oldPlaylistId = oldPlaylist.id;

					// These four resource ids name the string arrays that are passed together to
					// expander.expand.
					int filesLoadId = intent.getIntExtra(kExtraPrefix + "FILES_RES_ID", 0);
					int titlesLoadId = intent.getIntExtra(kExtraPrefix + "TITLES_RES_ID", 0);
					int descriptionsLoadId = intent.getIntExtra(kExtraPrefix + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesLoadId = intent.getIntExtra(kExtraPrefix + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(kExtraPrefix + "FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty. A null filename gets past this check, but savePlaylist then
					// reports ERROR_SAVING.
					boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(kExtraPrefix + "SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] expandedFiles = resources.getStringArray(filesLoadId);
								String[] expandedTitles = resources.getStringArray(titlesLoadId);
								String[] expandedDescriptions = resources.getStringArray(descriptionsLoadId);
								String[] expandedTrackTypes = resources.getStringArray(trackTypesLoadId);
								// Position, start and stop times and repeat mode are copied from
								// the old playlist onto the expander before build.
								expander.position = oldPlaylist.position;
								expander.startTime = oldPlaylist.startTime;
								expander.stopTime = oldPlaylist.stopTime;
								expander.repeatMode = oldPlaylist.repeatMode;

								expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
								playlist = expandedPlaylist;
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						playlist = expandedPlaylist;
						// AudioService is passed the old playlist, and this call comes before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);

						// Broadcast that the playlist has been expanded.
						if (playlist != null) {
							Intent broadcasterIntent = new Intent();
							broadcasterIntent.setAction(kActionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcasterIntent.putExtra(kExtraPrefix + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcasterIntent);
						}

						// Save the playlist if so indicated.
						if (save) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((kActionPrefix + "action.SAVE").equals(action)) {
				// Saves the shared current playlist. If that is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(kExtraPrefix + "FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ((kActionPrefix + "action.CANCEL").equals(action)) {
				// This action doesn't happen here. Its handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((kActionPrefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
