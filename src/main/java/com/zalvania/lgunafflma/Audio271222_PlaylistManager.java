/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in the static currentPlaylist, and reports each outcome as a local
 * broadcast. Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences under "STATUS", so readStatus and the isLoading/isSaving/isExpanding helpers
 * can check progress from any ContextWrapper. Cancellation arrives through onStartCommand on the
 * main thread while onHandleIntent may still be working; it sets the cancelled flag and marks the
 * current loader and expander, which the worker then checks. Expand works on whatever
 * currentPlaylist holds, so a load or setCurrentPlaylist must come first, and an expand can chain
 * into a save.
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

public class Audio271222_PlaylistManager extends IntentService {
	/**
	 * Name of the private SharedPreferences file that holds the persisted "STATUS" entry.
	 */
	private static final String PREFERENCES_NAME = "com.zalvania.lgunafflma.Audio271222.PlaylistManager";

	private static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use the prefix "com.zalvania.lgunafflma.PlaylistManager." without "Audio271222",
	 * unlike the action and broadcast names above.
	 */
	private static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Read on the main thread in onDestroy while the worker thread writes it through setStatus,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are created on the worker thread but cancelled from onStartCommand and
	 * onDestroy on the main thread, so each must be visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and checked by load and expand afterwards.
	 */
	private volatile boolean cancelled;

	public Audio271222_PlaylistManager() {
		super("Audio271222_PlaylistManager");
	}

	// A max age of zero disables the staleness check when loading
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio271222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Stores a fresh loader in the field before loading so a concurrent CANCEL can mark it.
	 * Returns null after cancellation, failure, staleness, a missing file or an IOException; on
	 * cancellation or failure without an exception the status stays at whatever the caller set,
	 * usually LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startEpoch = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when this load started back to the loader's timestamp.
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// the start, diffEpoch is 90,000,000 > 86,400,000, so the status becomes STALE
					// and null is returned; a timestamp after the start gives a negative diff and
					// is also stale.
					final long diffEpoch = startEpoch - loader.timestamp;
					// Only positive max ages are checked
					if (maxAgeMillis > 0L && (diffEpoch < 0L || diffEpoch > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// makes it current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet. The stored string goes straight to valueOf,
	 * which throws for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared by the action and broadcast names, not by the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.zalvania.lgunafflma.Audio271222.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success the status becomes SAVED and a SAVED broadcast carries the filename.
	 * The loader field is reused here, which is why onDestroy checks for SAVING before cancelling
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
				// Then the error status is set below
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the new status is written before this returns and the
	 * static readers see it right away.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which kind of error occurred; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they answer without the service running and
	 * report the last status written.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and IntentService calls onCreate before any
		// intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load, but never interrupt a save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always puts 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancellation signal wins even when a playlist was loaded; in that case
					// AudioService.onPlaylistLoaded has already been called, but currentPlaylist
					// is not replaced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without an exception.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(resultIntent);
					} else if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				// A local copy keeps the whole expansion on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist storedPlaylist = currentPlaylist;
				if (storedPlaylist != null) {
					final String currentPlaylistId = storedPlaylist.id;

					// All four ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so callers must
					// supply every one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only do a save after expanding if there is a filename specified to save to
					final boolean shouldSaveAfterExpanding = !(("").equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
						return;
					} else if (storedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander constructor takes only id and name, so the
								// remaining metadata is copied onto it before expanding.
								expander.author = storedPlaylist.author;
								expander.genre = storedPlaylist.genre;
								expander.album = storedPlaylist.album;
								expander.artwork = storedPlaylist.artwork;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander yields
					// CANCELLED_EXPANDING whether or not build produced a playlist.
					if (expander != null && expander.isCancelled()) {
						// The PlaylistExpander is cancelled, i.e. interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist and the broadcast id come from the expanded result.
						AudioService.onPlaylistExpanded(storedPlaylist);
						if (result != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// Saving moves the status through SAVING to SAVED or ERROR_SAVING, so
						// EXPANDED is overwritten once the save runs.
						if (shouldSaveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL is handled in onStartCommand; nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancel is handled here so it takes effect while onHandleIntent is still running
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		// The super call queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
