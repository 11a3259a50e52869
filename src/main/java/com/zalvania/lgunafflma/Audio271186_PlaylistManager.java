/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Every status change goes
 * through setStatus, which keeps the volatile field and a SharedPreferences entry in step, so the
 * static getStatus, isLoading, isSaving and isExpanding helpers can poll progress without a
 * service reference. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so EXPAND or SAVE needs an earlier LOAD or setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the service and cancels
 * the loader or expander.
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

/**
 * Background service that loads, expands and saves the current playlist.
 * 
 */
public class Audio271186_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError and the NOT_LOADED broadcast copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one intent and one service instance in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced for each load and each save, and cancelled from the main thread by onStartCommand
	 * and onDestroy while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and nothing here clears it, so later LOAD and EXPAND requests
	 * on this instance report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor creates the service.
	 */
	public Audio271186_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audio271186_PlaylistManager");
	}

	/**
	 * Intent method to create a Load Playlist intent ready to broadcast with
	 * just the filename to load.
	 * 
	 * @param ctx
	 *            Context to use to create the intent.
	 * @param filename
	 *            Filename of the playlist to load.
	 * @return Intent ready to use to load a playlist.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {

		Intent intent = new Intent(
				"com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.LOAD", null, ctx,
				Audio271186_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
		// maxAge > 0, so a playlist loaded this way is never STALE.
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return intent;
	}

	/**
	 * Loads a playlist from a filename.
	 * 
	 * @param filename
	 *            Filename of the playlist to load.
	 * @param maxAge
	 *            Maximum age of the file in milliseconds.
	 * @return the loaded playlist, or null if it could not be loaded or is
	 *         too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		// This local status shadows the field and is set only for failure outcomes, which are
		// written at the end; FRESH is written directly. A load that is cancelled or fails without
		// throwing leaves it null, so the field stays LOADING and null is returned.
		Playlist ret = null;
		PlaylistStatus status = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {

			try {

				// Captured before load, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {

					// Example: now 100,000,000 and timestamp 10,000,000 give age 90,000,000, above
					// the one-day default of 86,400,000, so STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					long age = now - this.loader.timestamp;
					if ((maxAge > 0)
							&& ((age < 0) || (age > maxAge))) {

						status = PlaylistStatus.STALE;

					} else {

						ret = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {

				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be unreachable.
				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {

				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {

				this.setStatus(status);
			}

		}

		return ret;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; stored values always come from name()
	 * in setStatus, so valueOf finds a matching constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"com.zalvania.lgunafflma.Audio271186.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {

			ret = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {

		return "com.zalvania.lgunafflma.Audio271186.PlaylistManager.";
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {

		Audio271186_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the specified playlist to a file.
	 * 
	 * @param playlist to save
	 * @param filename name of the file to write
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// saveOk stays false for a null playlist, a null or empty filename, or an IOException, and
		// each of these ends as ERROR_SAVING with an ERROR broadcast.
		boolean saveOk = false;
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {

			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy sees this save loader and leaves it running
			// while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {

				try {

					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					saveOk = true;

					Intent intent = new Intent();
					intent.setAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {

					e.printStackTrace();

				}
			}
		}
		if (!saveOk) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {

		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// onCreate runs before any onHandleIntent, so every broadcast below has a manager to use.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// An in-progress save is not cancelled on destroy; a pending or running load is.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& ((this.loader.isRunning()) || (this.loader.isPending()))) {

			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {

			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.LOAD".equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), used only when the
				// extra is absent.
				long maxAge = intent.getLongExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!("".equals(filename)))) {

					playlist = this.loadPlaylist(filename, maxAge);
				} else {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;

				}
				// Cancellation is checked before the result, so a playlist that finished loading
				// after a cancel is still reported as CANCELLED_LOADING; the expander test can
				// match one left from an earlier EXPAND on this instance.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled()))) {

					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;

				} else if (playlist != null) {

					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						Audio271186_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
						intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcastManager.sendBroadcast(intent2);
					}
					return;
				} else {

					Intent intent2 = new Intent();

					intent2.setAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
					// loader failed without throwing.
					intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", this.status
							.name());
					intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent2);

				}
			} else if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;

				Playlist curPlaylist = Audio271186_PlaylistManager.currentPlaylist;

				if (curPlaylist != null) {

					playlistId = curPlaylist.id;
					// Each of the four arrays comes from a resource id passed as an extra, with 0
					// when absent.
					int filesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if  (!("".equals(filename))) {

						saveAfterExpanding = intent.getBooleanExtra(
								"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (this.cancelled) {

						// Returns here so the checks below do not report the outcome a second time.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, curPlaylist.id);
						return;

					} else if (curPlaylist != null) {

						Resources res = this.getResources();
						if (res != null) {

							String[] filenames = null;
							String[] titles = null;
							String[] descriptions = null;

							// The expander copies options, settings, flags and attributes from the
							// current playlist, so the built playlist keeps them.
							this.expander = new Playlist.PlaylistExpander(curPlaylist.id,curPlaylist.name);
							if (this.expander != null) {

								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesS = res.getStringArray(trackTypesResId);
								this.expander.options = curPlaylist.options;
								this.expander.settings = curPlaylist.settings;
								this.expander.flags = curPlaylist.flags;
								this.expander.attributes = curPlaylist.attributes;

								playlist = this.expander.expand(filenames, titles, descriptions, trackTypesS).build();
							}

						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if ((this.expander != null) && (this.expander.isCancelled())) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;

					} else if (playlist != null) {

						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced by the expanded one just below.
						AudioService.onPlaylistExpanded(curPlaylist);

						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio271186_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(intent2);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {

							this.savePlaylist(playlist, filename);
						}
					} else {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.SAVE".equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");

				// With no current playlist this ends as ERROR_SAVING and an ERROR broadcast.
				this.savePlaylist(Audio271186_PlaylistManager.currentPlaylist, filename);

			} else if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.CANCEL".equals(action)) {

			}

		}
	}

	private void setStatus(final PlaylistStatus status) {

		// The field is set before the preferences so broadcastError, called after setStatus, reads
		// the new value; commit() writes synchronously, so getStatus sees the change once this
		// returns.
		this.status = status;
		SharedPreferences prefs = this
				.getSharedPreferences("com.zalvania.lgunafflma.Audio271186.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		Intent intent2 = new Intent();

		intent2.setAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS reflects the last setStatus call, so callers set the status first; filename and
		// playlist id are added only when non-null.
		intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent2.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy
		// rather than after the queued work.
		if ((intent != null)
				&& ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

			this.cancelled = true;
			if (this.loader != null) {

				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {

				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent's CANCEL branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {

		return Audio271186_PlaylistManager.currentPlaylist;
	}
}
