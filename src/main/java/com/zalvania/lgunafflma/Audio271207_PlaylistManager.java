/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. The latest status is written both to a field and
 * to SharedPreferences under "STATUS", so other components can poll it through readStatus and the
 * is* helpers. A successful load or expand replaces the static current playlist, which EXPAND and
 * SAVE then read. CANCEL is handled in onStartCommand on the main thread, because queued intents
 * only reach onHandleIntent after the running job ends; there it flags the running loader or
 * expander, which the job checks when it finishes.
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

public class Audio271207_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers; it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the job that is running so the main thread can mark it cancelled; savePlaylist also
	 * stores its save wrapper in loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	public Audio271207_PlaylistManager() {
		super(Audio271207_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The trailing dot is stripped to form the preferences file name,
	 * "com.zalvania.lgunafflma.Audio271207.PlaylistManager".
	 */
	public static String getActionPrefix() {
        return "com.zalvania.lgunafflma.Audio271207.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio271207_PlaylistManager.class);
		result.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
    
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so both helpers report busy during an expand.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusText);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio271207_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before super queues the intent, so a CANCEL takes effect while another job is still
		// running; the queued CANCEL itself later does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
    @Override
	public void onDestroy() {
		// A loader is left alone while SAVING so that a write in progress is not cut off; an
		// active expander is always cancelled.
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
    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editEntry = prefs.edit();
			if (editEntry != null) {
				String statusText = newStatus.name();
				editEntry.putString("STATUS", statusText);
				editEntry.commit();
			}
		}
	}
	/**
	 * Carries the current status name so receivers can tell which failure happened, for example
	 * CANCELLED_LOADING versus ERROR_SAVING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load so the age check measures against the moment the
				// load started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = currentTime - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0 || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sets it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so that onDestroy sees the status as SAVING and does not
			// cancel the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (success) {
			updateStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Will be called asynchronously by Android
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
				// The default of one day applies only when the intent lacks this extra.
				long maxAgeMillis = intent.getLongExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a CANCEL is discarded and not made current.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent actionIntent = new Intent();
							actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already get the new playlist.
							currentPlaylist = playlist;
							actionIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
							actionIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(actionIntent);
						}
					} else {
						// Reached on NOT_FOUND, STALE, ERROR_LOADING, or a failed load that left
						// the status at LOADING; the STATUS extra tells these apart.
						Intent actionIntent = new Intent();
						actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						actionIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS",  status.name());
						actionIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(actionIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio271207_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids default to 0 when missing; each one must name a
					// string-array resource, or getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
							intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a missing filename passes this
					// test, but savePlaylist then refuses it and reports ERROR_SAVING.
					boolean savePlaylist =
							!("".equals(filename)) &&
							intent.getBooleanExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is built from only the id and name, so the other
							// metadata is copied onto it below before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypeSpecs = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.website = playlist.website;
								expandedPlaylist = (expander.expand(files, titles, descriptions,
										trackTypeSpecs)).build();
							}
						}
					}
					// A cancelled expander overrides any result it produced, and the current
					// playlist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist that was expanded from, while the
						// expanded one becomes current just below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent actionIntent = new Intent();
							actionIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							actionIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(actionIntent);
						}
						// Saving moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and adds a second broadcast after PLAYLIST_EXPANDED.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current, so it relies on an earlier successful load
				// or expand.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Do nothing, but onStartCommand should have queued up a stop request.
			}
		}
	}
}
