/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step first records a PlaylistStatus through
 * setStatus, which also writes it to SharedPreferences, so the static status checks can report
 * progress without a reference to the running service. A successfully loaded or expanded playlist
 * goes into a static field shared with the rest of the app. A CANCEL intent is acted on in
 * onStartCommand on the main thread; it sets a volatile flag and cancels the current loader or
 * expander, and onHandleIntent checks for this once its work returns.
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

public class Audio271159_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets it back to false, so every later intent handled by the same
	 * instance also sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast to report why a request ended,
	 * and by onDestroy to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio271159_PlaylistManager() {
		super("Audio271159_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * the limit is positive; without this extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null,
				context, Audio271159_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
				playlistFile);
		intent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist and records FRESH, or returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed loader returns null and leaves the status the caller
	 * set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (null != playlistFile) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}

				// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
				// age is 90000000, which is over the limit, so STALE; a negative age, from a
				// timestamp later than now, is treated as stale too.
				long age = now - playlistFile.timestamp;

				if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the value setStatus persisted, from the preferences named by the action prefix minus
	 * its trailing dot, and returns UNKNOWN when nothing is stored; valueOf needs an exact
	 * constant name, which setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix()
						.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);

		if (null != prefs && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271159.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename yields ERROR_SAVING and an error broadcast; otherwise the wrapping
	 * loader also becomes playlistFile, so onDestroy sees it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (null == playlistToSave || null == filename
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlistToSave);

		if (null == playlistFile) {
			return;
		}

		// Success gives SAVED and a PLAYLIST_SAVED broadcast with the filename; an IOException
		// gives ERROR_SAVING and an error broadcast.
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			localIntent
					.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra(
					"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first so broadcasts see the new value; commit writes synchronously, so
	 * readStatus in any context sees it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so each caller sets it beforehand; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		localIntent
				.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			localIntent.putExtra(
					"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			localIntent.putExtra(
					"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two checks below, this reads the persisted status and not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so that leaving the service does not cut off a
		// write.
		if (PlaylistStatus.SAVING != status && null != playlistFile
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		String action = intent.getAction();

		if (("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.LOAD"
				.equals(action))) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAgeMillis = intent
					.getLongExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);

			// Rejects a missing or empty filename before any file access.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillis);

			// A CANCEL can arrive on the main thread while loading, so this check runs afterwards
			// and its status overrides whatever loadPlaylist set.
			if (cancelled
					|| (null != playlistFile && playlistFile.isCancelled())
					|| (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (null != resultPlaylist) {
				if (null == resultPlaylist) {
					return;
				}

				Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_LOADED");
				localIntent
						.addCategory("android.intent.category.DEFAULT");
				// Stored before the broadcast so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = resultPlaylist;
				localIntent.putExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
				localIntent.putExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID",
						resultPlaylist.id);
				broadcaster.sendBroadcast(localIntent);
				return;
			}

			// A null result that was not cancelled: the STATUS extra tells receivers why, for
			// example STALE or NOT_FOUND.
			Intent localIntent = new Intent();
			localIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_NOT_LOADED");
			localIntent
					.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra(
					"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
			localIntent.putExtra(
					"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(localIntent);
		} else if (("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.EXPAND"
				.equals(action))) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, and without one it ends at once with
			// ERROR_EXPANDING.
			Playlist dummyPlaylist = currentPlaylist;

			if (null == dummyPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Saved so the cancel and error broadcasts below name the playlist being expanded.
			String id = dummyPlaylist.id;
			Playlist resultPlaylist = null;
			// Each of the four resource ids falls back to 0 when its extra is absent.
			int filesId = intent
					.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
							0);
			int titlesId = intent
					.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsId = intent
					.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int typesId = intent
					.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			String filename = intent
					.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
			// Example: an empty filename leaves save false, but a null filename passes the check,
			// so SAVE_AFTER_EXPANDING is read and savePlaylist later reports ERROR_SAVING.
			boolean save = false;

			if (!"".equals(filename)) {
				save = intent
						.getBooleanExtra(
								"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, dummyPlaylist.id);
				return;
			} else if (null != dummyPlaylist) {
				Resources res = getResources();

				if (null != res) {
					expander = new Playlist.PlaylistExpander(
							dummyPlaylist.id, dummyPlaylist.name);

					if (null != expander) {
						// The four arrays are handed to expand together, and build turns the
						// expander's result into the new playlist.
						String[] filesResArray = res.getStringArray(filesId);
						String[] titlesResArray = res.getStringArray(titlesId);
						String[] descriptionsResArray = res
								.getStringArray(descriptionsId);
						String[] typesResArray = res.getStringArray(typesId);
						// Carry the current playlist's properties over to the expanded one
						expander.description = dummyPlaylist.description;
						expander.author = dummyPlaylist.author;
						expander.category = dummyPlaylist.category;
						expander.artwork = dummyPlaylist.artwork;
						resultPlaylist = expander.expand(filesResArray,
								titlesResArray, descriptionsResArray,
								typesResArray).build();
					}
				}
			}

			// The expander can be cancelled from the main thread while expand runs.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (null != resultPlaylist) {
				// Saving comes after the expanded broadcast, so SAVED or ERROR_SAVING then
				// replaces EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(dummyPlaylist);

				if (null != resultPlaylist) {
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					localIntent
							.addCategory("android.intent.category.DEFAULT");
					// Stored before the broadcast, as in the load branch.
					currentPlaylist = resultPlaylist;
					localIntent.putExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID",
							resultPlaylist.id);
					broadcaster.sendBroadcast(localIntent);
				}

				if (save) {
					savePlaylist(resultPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.SAVE"
				.equals(action))) {
			// Saves the static current playlist; the status ends as SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME"));
		} else if (("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.CANCEL"
				.equals(action))) {
			// Nothing to do here: onStartCommand has already acted on the cancel.
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		if (null != intent) {
			action = intent.getAction();

			if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;

				if (null != playlistFile) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
