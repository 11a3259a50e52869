/*
 * Runs as an IntentService that handles load, save and expand requests one at a time on its worker
 * thread, reporting each outcome as a local broadcast whose action is getPrefix() plus one of the
 * BROADCAST_ constants. Progress is kept in the volatile status field and also persisted under
 * "STATUS" in shared preferences, so the static readStatus-based helpers can query it without
 * holding the service. The static currentPlaylist is replaced by each successful load or expand
 * and is the input for save and expand, so those only have work after a load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread: it sets
 * flags and cancels the active loader or expander, and onHandleIntent checks those flags once its
 * blocking work returns.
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
 * Loads, expands and saves playlists in the background.
 */
public class Audio271216_PlaylistManager extends IntentService
{
	// receivers should check that they match getPrefix() + the given constant,
	// e.g.:
	// "com.zalvania.lgunafflma.Audio271216.PlaylistManager.broadcast.PLAYLIST_LOADED"
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271216.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271216.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271216.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.zalvania.lgunafflma.Audio271216.PlaylistManager.action.CANCEL";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default maximum age (in ms) a saved playlist may have before it is
	// considered stale
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Set only through writeStatus; broadcastError copies it into EXTRA_STATUS, so a status must
	 * be written before each error broadcast. Volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by a CANCEL request on the main thread and read by the worker; nothing in this
	 * class resets it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the loader of the latest load or save, so onDestroy and a CANCEL request can mark it
	 * cancelled while the worker is blocked in it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives service instances and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Audio271216_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio271216_PlaylistManager" );
	}

	// ---------------------------------------------
	// commands
	// ---------------------------------------------

	static Intent createLoadIntent( final Context context,
			final String filename )
	{
		// Builds an explicit intent for this service. The zero max age makes loadPlaylist skip its
		// staleness test, which only runs when the limit is above 0, so any readable file is
		// accepted.
		final Intent intent = new Intent( ACTION_LOAD, null, context,
				Audio271216_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// set it to zero to force a reload
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	// ---------------------------------------------
	// properties
	// ---------------------------------------------

	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		// Returns UNKNOWN when nothing has been written yet; otherwise turns the enum name stored
		// by writeStatus back into a constant. The preferences file name must stay identical to
		// the one in writeStatus.
		PlaylistStatus deflt = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.zalvania.lgunafflma.Audio271216.PlaylistManager", 0 );
		if ( preferences != null && preferences.contains( "STATUS" ) ) {
			final String statusName = preferences.getString( "STATUS",
					deflt.name() );
			return PlaylistStatus.valueOf( statusName );
		}
		return deflt;
	}

	/**
	 * Ends with a dot, so getPrefix() + BROADCAST_ERROR gives
	 * "com.zalvania.lgunafflma.Audio271216.PlaylistManager.broadcast.ERROR".
	 */
	public static String getPrefix()
	{
		return "com.zalvania.lgunafflma.Audio271216.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( final Playlist currentPlaylist )
	{
		Audio271216_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reflects the last persisted status rather than whether a
	 * worker is active right now.
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------
	// service events
	// ---------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so destroying the service does not mark a save
		// cancelled. Otherwise a pending or running loader is marked CANCELLED by writing its
		// state directly, and a busy expander is cancelled.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null
				&& ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		String filename;
		Playlist loadedPlaylist;

		// IntentService can pass a null intent, which is ignored.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				// LOADING is written before the filename is checked, so even a missing filename
				// passes through LOADING before ERROR_LOADING.
				writeStatus( PlaylistStatus.LOADING );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, the one-day default applies; createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS );
				if ( filename == null || "".equals( filename ) ) {
					writeStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					loadedPlaylist = loadPlaylist( filename, maxAge );
					// Checked only after the blocking load returns. Any of the three signals
					// discards the result, including an expander still flagged cancelled from an
					// earlier expand request.
					if ( cancelled
							|| ( playlistLoader != null && playlistLoader.isCancelled() )
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
						writeStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else {
						// A null result covers stale, missing, unreadable or cancelled files. The
						// status that loadPlaylist wrote goes out in EXTRA_STATUS so receivers can
						// tell these apart; if the loader failed without throwing, the status is
						// still LOADING.
						if ( loadedPlaylist == null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getPrefix()
									+ BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent
									.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_STATUS,
									status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( broadcastIntent );
						} else {
							if ( loadedPlaylist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( getPrefix()
										+ BROADCAST_PLAYLIST_LOADED );
								broadcastIntent
										.addCategory( Intent.CATEGORY_DEFAULT );
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra( EXTRA_FILENAME,
										filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
										loadedPlaylist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
					}
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				writeStatus( PlaylistStatus.SAVING );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever is current; a null playlist ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist( currentPlaylist, filename );
			} else if ( ACTION_EXPAND.equals( action ) ) {
				writeStatus( PlaylistStatus.EXPANDING );
				String playlistId = null;
				// Read once so the whole expand works on one snapshot, even though currentPlaylist
				// is replaced further down.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if ( playlist != null ) {
					playlistId = playlist.id;
					// Callers must supply all four array resource ids; a missing one reaches
					// getStringArray as 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
									false );

					if ( cancelled ) {
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else if ( playlist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// A new expander is made for each request and kept in the field, so
							// cancel requests and onDestroy can stop it while expand runs. The
							// source playlist's author, location, description and date are copied
							// onto it.
							playlistExpander = new Playlist.PlaylistExpander( playlist.id,
									playlist.name );
							if ( playlistExpander != null ) {
								final String[] files = resources
										.getStringArray( filesResId );
								final String[] titles = resources
										.getStringArray( titlesResId );
								final String[] descriptions = resources
										.getStringArray( descriptionsResId );
								final String[] trackTypes = resources
										.getStringArray( trackTypesResId );
								playlistExpander.author = playlist.author;
								playlistExpander.location = playlist.location;
								playlistExpander.description = playlist.description;
								playlistExpander.date = playlist.date;
								expandedPlaylist = playlistExpander.expand( files, titles,
										descriptions, trackTypes ).build();
							}
						}
					}

					// Cancellation is tested first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( expandedPlaylist != null ) {
						writeStatus( PlaylistStatus.EXPANDED );

						// AudioService is passed the playlist as it was before expanding, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded( playlist );

						if ( expandedPlaylist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getPrefix()
									+ BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent
									.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
									expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					} else {
						writeStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					writeStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags,
			final int startId )
	{
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy.
		// Every intent, including CANCEL, is still passed to super, which queues it for
		// onHandleIntent.
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	// ---------------------------------------------
	// private helper methods
	// ---------------------------------------------

	private void writeStatus( final PlaylistStatus value )
	{
		// The field is updated first; commit writes synchronously, so a readStatus call right
		// after this sees the new value.
		status = value;
		final SharedPreferences preferences = getSharedPreferences(
				"com.zalvania.lgunafflma.Audio271216.PlaylistManager", 0 );
		if ( preferences != null ) {
			final SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", value.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Optional extras are added only when non-null; the status extra always reflects the last
	 * writeStatus.
	 */
	private void broadcastError( final String filename,
			final String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction( getPrefix() + BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Returns a playlist only for a fresh load and null for every other outcome, recording which
	 * one in the status. For example, with the default limit of 86,400,000 ms, a file saved
	 * 90,000,000 ms before now is STALE. A timestamp later than now gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					final long age = now - playlistLoader.timestamp;
					if ( maxAgeMilliSecs > 0
							&& ( age < 0 || age > maxAgeMilliSecs ) ) {
						//文件过期
						writeStatus( PlaylistStatus.STALE );
					} else {
						playlist = playlistLoader.getPlaylist( this );
						writeStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			} catch ( final FileNotFoundException fnfe ) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				writeStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final IOException ioe ) {
				ioe.printStackTrace();
				writeStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( final Playlist playlistToSave, final String save_filename )
	{
		if ( playlistToSave == null || save_filename == null || "".equals( save_filename ) ) {
			writeStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( save_filename, null );
		} else {
			writeStatus( PlaylistStatus.SAVING );
			// Replaces playlistLoader with a saving loader; onDestroy skips it because the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader( playlistToSave );
			if ( playlistLoader != null ) {
				try {
					playlistLoader.save( this, save_filename );
					writeStatus( PlaylistStatus.SAVED );
					final Intent intent = new Intent();
					intent.setAction( getPrefix() + BROADCAST_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, save_filename );
					broadcastManager.sendBroadcast( intent );
				} catch ( final IOException ioe ) {
					ioe.printStackTrace();
					writeStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( save_filename, null );
				}
			}
		}
	}
}
