/*
 * Shows a playlist in a RecyclerView and drives a separately bound audio service through
 * start-service intents, while local broadcasts from that service and from the playlist manager
 * service come back into inner receivers that update the seek bar, title, play/pause buttons and
 * list rows. onCreate either builds the playlist from resource arrays or asks the playlist manager
 * to load it from a file. onStart binds the audio service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters them. Shuffle and repeat choices are stored in a named
 * SharedPreferences file and copied onto both the local playlist and the service's playlist.
 * Context-menu actions turn a row position into ringtone setting (behind write-settings and
 * storage permission steps), sharing, cache downloads, playback commands or a metadata dialog.
 */
package com.zalvania.lgunafflma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that displays a list of items that can be played with the audio service.
 * The items can be obtained from resources, an asset file, a file or a URL.
 * If an item is a URL, it can be played as a stream or can be downloaded to cache and played
 * from cache as a file.
 */
public class Audio271191 extends AndromoActivity 
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener {
	
	//--------------------------------------------------------------------------------------------
	// View variables.
	//--------------------------------------------------------------------------------------------

	/**
	 * The reference to the recycler.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * The layout manager.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The 'Refresh' action of the options menu.
	 */
	private MenuItem refreshMenuItem;
	
	//--------------------------------------------------------------------------------------------
	// Class references.
	//--------------------------------------------------------------------------------------------

	/**
	 * The receiver for the audio service.
	 * Used to update the UI when the state of the service changes.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The receiver for the set-ringtone service.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The receiver for the playlist manager service.
	 * Used to update the UI when playlist actions are completed.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
	 * them, so it must be assigned before the first onStart, which the activity lifecycle
	 * guarantees.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The bound audio service.
	 */
	private AudioService audioService;

	//--------------------------------------------------------------------------------------------
	// UI variables.
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Context menu group IDs for supported actions.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	/**
	 * The group id of a context-menu entry selects the action in onContextItemSelected, and the
	 * item id carries the row position. The ringtone, notification and alarm values are also
	 * passed as permission request codes, so onRequestPermissionsResult can tell which kind of
	 * sound to set; they must stay distinct from other request codes used here.
	 */
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_INFO = 6;
	private static final int MENU_ITEM_CACHE_PLAY = 11;
	private static final int MENU_ITEM_CACHE_DOWNLOAD = 12;
	private static final int MENU_ITEM_CACHE_CANCEL = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_TRACK = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET_POSITION = 18;
	private static final int MENU_ITEM_CACHE_DELETE = 19;

	/**
	 * Dialog IDs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown first while metadata is fetched in the background; showTrackInfo removes it and then
	 * shows DIALOG_TRACK_INFO with the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system "modify system settings" screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Toast instance to show messages.
	 */
	private Toast toast = null;
	
	/**
	 * The default and accent colors for the UI.
	 */
	@ColorInt
	private int defaultColor = -536870913;
	/**
	 * Both colors are overwritten by applyToolbarTheme at the end of onCreate and again when a
	 * toolbar swatch arrives, before the indicator methods read them.
	 */
	@ColorInt
	private int accentColor = -536870913;
	
    /**
     * Whether we're currently bound to the audio service.
     */
    private boolean serviceBound = false;
    
    /**
     * Whether we're currently binding to the audio service.
     */
    private boolean serviceBinding = false;
    
	/**
	 * Which context menu and action bar options are enabled.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag gates both whether onCreateContextMenu adds the matching entry and whether
	 * onContextItemSelected acts on it; the ringtone entry additionally needs hasTelephony to be
	 * true.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Preferences:
	 */
	private static final String PREFERENCES_NAME = "com.zalvania.lgunafflma.AudioActivity";
	/**
	 * Both keys hold enum constant names (ShuffleMode and RepeatMode) that getShuffleMode and
	 * getRepeatMode parse back with valueOf, so only names of existing constants may be written
	 * under them.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	//--------------------------------------------------------------------------------------------
	// Dialogs.
	//--------------------------------------------------------------------------------------------

	/**
	 * Dialog to show track info.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState while the
	 * dialog shows, restored in onCreate, applied in onPrepareDialog and reset to 0 by
	 * showTrackInfo for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo and read by onPrepareDialog; they are saved and restored with the
	 * instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; it stays null until the track info
	 * dialog is first created.
	 */
	private View trackInfoView;
	
	/**
	 * Metadata retrieval (background task and the item it is retrieving metadata for).
	 */
	MetadataTask metadataTask;
	
	/**
	 * Set when the user asks for track info and read by onPrepareDialog to start the matching
	 * metadata task; showTrackInfo, a cancelled progress dialog and onDestroy clear it. It is
	 * saved as a parcelable so a recreated activity can resume retrieval.
	 */
	AudioItem pendingItem;

	/**
	 * The last stream address whose metadata was not available.
	 */
	volatile String lastBadHtml;
	
	//--------------------------------------------------------------------------------------------
	// Misc.
	//--------------------------------------------------------------------------------------------

	/**
	 * The toolbar color for the UI.
	 */
	@ColorInt
	private int toolbarColor;

	/**
	 * Player type (e.g. normal stream, podcast, etc.).
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * The id of this app, used to look up its name.
	 */
	int appId = -1;
	
	//--------------------------------------------------------------------------------------------
	// Playlist.
	//--------------------------------------------------------------------------------------------

	/**
	 * The status text (e.g. "No track playing.").
	 */
	private String statusText; 

	/**
	 * The playlist that we're browsing, manually or with the audio service.
	 * It may be the same playlist that the audio service is playing, or it may not.
	 */
	private Playlist playlist;
	
	//--------------------------------------------------------------------------------------------
	// Permissions.
	//--------------------------------------------------------------------------------------------

	/**
	 * Pending requests related to permissions.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, remembers which row and sound type to set once a
	 * permission prompt returns; -1 in either means nothing is pending, and every refusal or
	 * completion path resets both to -1.
	 */
	private int pendingPermissionTrack = -1;
	
	//--------------------------------------------------------------------------------------------
	// Cache.
	//--------------------------------------------------------------------------------------------

	private boolean cacheBound;
	/**
	 * Taken from the cache service's binder in cacheConnection; the context-menu cache actions
	 * call it directly when it is non-null and otherwise start AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private ServiceHolder cacheHelper;
	private CacheSyncTask cacheTask;

	//--------------------------------------------------------------------------------------------
	// Time blink.
	//--------------------------------------------------------------------------------------------
	
	/* Whether the time display is currently on (true = text is visible, false = text is invisible) */
	private boolean timeBlinkOn = false;

	//--------------------------------------------------------------------------------------------
	// Progress retrieval and update.
	//--------------------------------------------------------------------------------------------

	private final Handler handler = new Handler();

	/**
	 * Progress bar.
	 */
	private SeekBar seekBar;
	
	/**
	 * Progress of the current song.
	 */
	private TextView currentTimeView, totalTimeView;

	/**
	 * Looked up lazily by setTrackTitle; onStop and playTrackAt set it to null so the next call
	 * fetches the view again.
	 */
	private TextView trackTitleView;
	
	/**
	 * updatePlayPauseButtons keeps these two opposite: exactly one of them is visible when both
	 * exist.
	 */
	private ImageButton playButton, pauseButton;
	
	/**
	 * The display rotation when the activity was created.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int displayRotation = -1;
	
	/**
	 * The track to play automatically, as requested by the launching intent.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 starts once both the playlist and the audio service are available;
	 * onCreate clears it, and onServiceConnected and refreshList clear it after acting on it.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Whether the activity is retaining its instance for a configuration change.
	 */
	private boolean retainingInstance;
	
	/**
	 * Whether the playlist can be expanded (and refreshed) by the playlist manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * If true, then the refresh progress bar on the options menu should be started as soon
	 * as possible.
	 */
	private boolean progressWhenReady;
	
	/**
	 * If true, then the refresh button on the options menu should be shown.
	 */
	private boolean needRefreshAction;

	//--------------------------------------------------------------------------------------------	
	// Service connections.
	//--------------------------------------------------------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
 
            // The binder exposes the service through serviceReference, whose get() can yield null;
            // that is why later code checks audioService before each use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off so the seek bar, times and title reflect whatever
            // the service is already doing.
            updateControls();
            isDebugLoggingEnabled();
	        	        
	        // If the service is paused on our playlist, start the blink timer.
	        if (audioService != null && isPlayingCurrentPlaylist()
	        		&& audioService.getState() == AudioService.PlayerState.Paused) {
		        // Paused playback of this same playlist is shown by a blinking time display,
		        // matching what the Paused broadcast case does.
		        startTimeBlink();
	        }

	        // Start the initial track at the appropriate track index.
	        if (playlist != null && audioService != null) {
                // The service's own playlist decides the path: none or empty means a fresh
                // service, one that isSameAs ours means we adopt the service's copy, and any other
                // list is left playing untouched.
                Playlist settingsPlaylist = audioService.getPlaylist();
                if (settingsPlaylist == null || settingsPlaylist.size() == 0) {
                	// The service is brand-new, so just set the playlist.
                	audioService.setPlaylist(playlist);
                	// startIndex 0 is written on every hand-off of a playlist to the service in
                	// this class.
                	audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
                } else if (playlist.isSameAs(settingsPlaylist)) {
                	// Use the service's playlist, which holds the current track index,
                	// repeat and shuffle mode.
	                playlist = settingsPlaylist;
                	audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
					isCacheSyncEnabled();
					// The adapter switches to the service's playlist object so the rows show the
					// service's current index and modes rather than the activity's stale copy.
					PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    				if (audioAdapter != null) {
    					audioAdapter.setPlaylist(settingsPlaylist);
    				}
                }
                isCacheSyncEnabled();
		 
		        // An explicit track index from the launching intent wins over pendingAutoPlay,
		        // which starts at track 0; both are cleared afterwards so a later rebind does not
		        // restart playback.
		        if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
		        } else if (pendingAutoPlay) {
		        	playTrackAt(0);
		        	pendingAutoPlay = false;
		        }
	        }
	        
	        // Indicators are redrawn from the stored preferences, because the adopted service
	        // playlist may carry different modes than the icons currently show.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder type as the audio service; the cached service reference is used by
            // the context-menu cache actions and by CacheSyncTask.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            // These two calls run in this order immediately after the binding completes, before
            // any cache action can reach the service through this activity.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271191_cache.dat");
            isCacheSyncEnabled();
        }

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing cacheBound and cacheHelper on disconnect; audioCacheService itself keeps
			// its reference.
			cacheBound = false;
			cacheHelper = null;
			isCacheSyncEnabled();
        }
    };	
    
	//--------------------------------------------------------------------------------------------
	// Track info related.
	//--------------------------------------------------------------------------------------------

	/**
	 * The blink timer for the time display.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time and then flips timeBlinkOn, so consecutive
			// ticks alternate; stopTimeBlink forces the view visible again when blinking ends.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn? View.VISIBLE: View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * A runnable to update the progress.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so it stops
			// on its own after pause or stop; updateControls posts it again when playback resumes.
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					
					// A position of -1 means the service has no position yet; the time text then
					// reads 0:00 instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isDebugLoggingEnabled();
				}
			}
		}
	};

	/**
	 * A receiver for the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Handle broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver handles every audio-service broadcast; the action string picks the
			// branch below.
			String action = intent.getAction();
			
			// Ignore state and progress changes from another playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state from the intent.
				String stateString = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				
				// A missing state extra or one that is not a PlayerState constant name makes
				// valueOf throw, so the service must send an exact constant name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				
				switch (state) {
					// Preparing shows the upcoming track title, switches to the pause button and
					// zeroes the progress, because the new track has no position yet.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and clears the title, except when the status already
					// reads the no-track text, which is kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes the controls, which also reads duration and restarts
					// progressUpdater, and ends any blinking left from a pause.
					case Playing:
						isProgressEnabled();
						updateControls();
						updatePlayPauseButtons(true);
						
						stopTimeBlink();
						break;
					// Paused keeps the play button visible and blinks the time to signal the
					// frozen position.
					case Paused:
						updatePlayPauseButtons(false);
						
						startTimeBlink();
						break;
					default:
						break;
				}
	
				// Rows are redrawn after every state change so each row's play/pause icon follows
				// the service state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position uses the same units as AudioService.getPosition, since
					// both feed seekBar.setProgress and TimeFormatter.format.
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
		       		seekBar.setProgress(seekPosition);
	        		setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					isDebugLoggingEnabled();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string; while the service is
				// stopped and the title already shows something other than no-track, the new text
				// is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title; a null one leaves the title as it
				// was.
				String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
	    }
	}
	
	/**
	 * A receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Handle broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
	    }
	}
	
	/**
	 * A task to match audio items with cached files.
	 */
	final class CacheSyncTask extends AsyncTask {
		// The owner.
		Audio271191 owner;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean listNeedsToBeRefreshed = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				boolean networkConnected = NetworkUtils.canDownload();

				// Check status if both audio and cache services are ready.
				if (owner.audioService != null) {
					// True only when the service plays the list shown here; otherwise no row can
					// be the current track and the playing-state updates below are skipped.
					boolean sameItemInCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// AudioItem.empty() stands in for the current track when the service plays
					// another list, so isSameAs does not match any row here.
					AudioItem currentTrack = sameItemInCurrentList? owner.audioService.getCurrentItem(): AudioItem.empty();
					int size = owner.playlist.size();
			
					// The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
					// walk early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String audioFilename = item.uri;
                            boolean isAudioItemCurrent = item.isSameAs(currentTrack);
							
							// Items with no cache record are skipped for file checks; only the
							// playing-state update below can still touch them.
							if (owner.audioCacheService.hasItem(audioFilename)) {
								// Item found in database.
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioFilename);
								
								// Check if cached or downloaded.
								if (cacheItem.saved) {
									// Cached. If so, is the file there?
									boolean fileRemoved = true;
									// The file is checked only while Wi-Fi is connected and a file
									// name is recorded; in every other case fileRemoved stays true
									// and the item is marked not saved.
									if (wifiConnected && owner.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File cachedFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (cachedFile.exists())
											fileRemoved = false;
									}
									// If the file was removed, then remove it from the cache.
									if (fileRemoved) {
										owner.audioCacheService.setItemSaved(audioFilename, false);
										listNeedsToBeRefreshed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Is the downloaded file there?
									boolean fileRemoved = true;
									if (wifiConnected && owner.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File cachedFile = new File(
											owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (cachedFile.exists())
											fileRemoved = false;
									}
									if (fileRemoved) {
										owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemSaved(audioFilename, true);
									}
									listNeedsToBeRefreshed = true;
								}

								// Start queued tasks if we have a network connection.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when the network allows it, but
								// only items that are downloadable and not live streams.
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
				                        if (!item.type.isLiveStream()) {
				                            owner.audioCacheService.download(item.uri);
				                        }
				                    }
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
										(!sameItemInCurrentList ||	!isAudioItemCurrent)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this list is set to STOPPED, so
									// only one row can show active playback.
									owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.STOPPED);
									listNeedsToBeRefreshed = true;
								}
							}
							
							// Update the playing state.
							if (sameItemInCurrentList && isAudioItemCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.PLAYING);
									}
									listNeedsToBeRefreshed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.PAUSED);
									listNeedsToBeRefreshed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file reconciliation runs; queued
					// downloads and playing states are not touched.
					int size = owner.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String audioFilename = item.uri;
									
							if (owner.audioCacheService.hasItem(audioFilename)) {
								// Item found in database.
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioFilename);
								
								// Check if cached or downloaded.
								if (cacheItem.saved) {
									// Cached. If so, is the file there?
									boolean fileFound = false;
									if (wifiConnected && owner.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File cachedFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (cachedFile.exists())
											fileFound = true;
									}
									if (fileFound) {
										// A saved item whose file exists needs no change, so the
										// rest of this iteration is skipped.
										continue;
									}
									// The file was removed, so remove it from the cache.
									owner.audioCacheService.setItemSaved(audioFilename, false);
									listNeedsToBeRefreshed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Is the downloaded file there?
									boolean fileFound = false;
									if (wifiConnected && owner.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										File cachedFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (cachedFile.exists())
											fileFound = true;
									}
									if (fileFound) {
										// The downloaded file exists, so the record is marked
										// saved; otherwise the state returns to NONE.
										owner.audioCacheService.setItemSaved(audioFilename, true);
									} else {
										owner.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
									}
									listNeedsToBeRefreshed = true;
								}
                            }
						}
					}
				}
			}

			// Boxed so it can pass through AsyncTask's untyped Object result.
			return Boolean.valueOf(listNeedsToBeRefreshed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Nothing to do if this task was cancelled.
	    	if (isCancelled()) {
				return;
	    	}
			
			Boolean listNeedsToBeRefreshed = (Boolean)result;
			// Runs on the main thread; the whole list is redrawn because the task does not track
			// which rows changed.
			if (listNeedsToBeRefreshed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * A receiver for the set-ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Handle broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
			}
	    }
	}
	
	/**
	 * A receiver for the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Handle broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A loaded playlist replaces the one shown, keeps the user's stored modes, is
			// synchronised with the service and saved back through the playlist manager.
			if ("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it records whether the service was on
				// the old list or had none at all.
				boolean sameList = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Update an existing playlist.
				Playlist.RepeatMode preferredRepeat = getRepeatMode();
				Playlist.ShuffleMode preferredShuffle = getShuffleMode();
				
				// The playlist manager exposes its result through this static slot, which
				// savePlaylist and expandPlaylist also write; the loaded list is read from here
				// rather than from the broadcast.
				Playlist currentPlaylist = Audio271191_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = preferredRepeat;
					playlist.shuffleMode = preferredShuffle;
					
					// Moves the service's current index and player state onto the new list before
					// the rows are rebuilt from it.
					syncServicePlaylist(playlist);
	
					// Refresh the layout.
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the updated list.
					savePlaylist();
					
					// A service that was on the old list, or had none, is switched to the fresh
					// object so both sides share one playlist.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isProgressEnabled();
					updateControls();
					isDebugLoggingEnabled();
					// Restores the blinking time when the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
					isCacheSyncEnabled();
				}
			} else if ("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded. Force expansion.
				expandPlaylist();
			} else if ("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is sent here; the expand
				// request in expandPlaylist already asks the manager to save after expanding.
				boolean sameList = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Update an existing playlist.
				Playlist.RepeatMode preferredRepeat = getRepeatMode();
				Playlist.ShuffleMode preferredShuffle = getShuffleMode();
	
				Playlist currentPlaylist = Audio271191_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = preferredRepeat;
					playlist.shuffleMode = preferredShuffle;
					
					syncServicePlaylist(playlist);
		
					// Refresh the layout.
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}
				
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only an expansion error
				// has a visible effect, stopping the refresh animation, while save and load errors
				// are ignored.
				String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
	    }
	}
	
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Describe the track, e.g. to show the "Listening to..." text when sharing
	 * a song.
	 * 
	 * @param item
	 *            The item to describe.
	 * @return The description of the item.
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)" with empty parts omitted, then appends the uri for
		// downloadable items. Example: title "Song", no album, artist "Band", year "1999" gives
		// "Song (Band, 1999)". Without a title the uri alone is used, or an empty text if there is
		// none. The result is wrapped in the listening_to string.
		String trackDescription = "";
		if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
			    String album = item.album;
			    String artist = item.artist;
			    String shoutcastInfo = item.year;
			    boolean hasAlbum = (album != null && album.length() > 0);
			    boolean hasArtist = (artist != null && artist.length() > 0);
			    boolean hasShoutcastInfo = (shoutcastInfo != null && shoutcastInfo.length() > 0);
			    trackDescription =  title;
			    if (hasAlbum || hasArtist || hasShoutcastInfo) {
			    	trackDescription += " (";
			    	if (hasAlbum) {
			    		trackDescription += album;
			    		if (hasArtist) {
			    			trackDescription += (", " + artist);
			    		}    			        			    
			    		if (hasShoutcastInfo) {
			    			trackDescription += (", " + shoutcastInfo);
			    		}
			    	} else if (hasArtist) {
			    		trackDescription += artist;
			    		if (hasShoutcastInfo) {
			    			trackDescription += (", " + shoutcastInfo);
			    		}
			    	} else {
			    		// !hasAlbum && !hasArtist && hasShoutcastInfo
			    		trackDescription += shoutcastInfo;
			    	}
			    	
			    	trackDescription += ")";
			    }
			    
			    // Downloadable items get their address appended after a space so a recipient can
			    // open the track.
			    if (item.isDownloadable()) {
			    	if (trackDescription.length() > 0) {
			    		trackDescription += " ";
			    	}
			        
			    	trackDescription += item.uri;
			    }
			} else {
				String audioFile = item.uri;
				if (audioFile != null && audioFile.length() > 0)
					trackDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Ask the user for permission to save a file and then save the file with the
	 * appropriate permissions.
	 * @param type                       One of the ringtone, notification sound and alarm sound menu groups. 
	 * @param position                   The position of the item to save in the list.
	 */
	private void saveTrackWithPermission(int type, int position) {
		// Stored before the permission check so the permission result callback knows which row and
		// sound type to set.
		pendingPermissionType = type;
		pendingPermissionTrack = position;
        
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission the request uses the sound type as its request code, first
		// explaining why through a confirm dialog when the platform says a rationale should be
		// shown.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio271191.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling the explanation clears the pending
									// request so a later permission result cannot set a stale row.
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			} else {
				// The request code is the menu group; the callback gets the result of the request.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With permission already granted the menu group maps straight to a RingtoneManager
			// type; other values set nothing but still clear the pending state.
			switch (type) {
				case MENU_ITEM_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_ALARM_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271191_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String analyticsEventName() {
		// Lower-cases the activity type, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get the name of the specified ringtone type.
	 * @param type                       One of the RingtoneManager ringtone, notification and alarm types. 
	 * @return The name of the ringtone type.
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types shown have names; any other type throws
		// IllegalArgumentException, so callers must pass one of them.
		int ringtoneTypeId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(ringtoneTypeId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
		
	/**
	 * Set the displayed current time of the player.
	 * 
	 * @param displayTime
	 *            The time to display.
	 */
	private void setCurrentTimeText(String displayTime) {
		// Looked up lazily because the controls come from a ViewStub; if the layout has no such
		// view the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(displayTime);
		}
	}

	/**
	 * Set the displayed total time of the player.
	 *
	 * @param displayTime
	 *            The time to display.
	 */
	private void setTotalTimeText(String displayTime) {
		// Same lazy lookup as setCurrentTimeText, for the total-time view.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(displayTime);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position yields an empty menu. Each entry's item id is the row position,
		// which onContextItemSelected reads back to find the item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				
				// Add an "info" menu item for this item.
				menu.add(MENU_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}
		
			// Ringtones are offered only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
		    	menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				// Start playing the playlist with the audio service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					audioIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX",
						playlist != null? playlist.getCurrentIndex(): 0);
					audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause the audio service.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				// Stop the audio service.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list it moves to the previous track itself;
				// otherwise only the local index moves and rows are redrawn, and without a
				// playlist a toast reports it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Mirrors the previous-button logic, advancing with MANUAL as the reason when the
				// service is not on this list.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode stores the choice and
				// shows the toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The order is: Off -> One Track -> All Tracks -> Off
				switch (repeatMode) {
					case OFF:
						// Each step persists the new mode through setRepeatMode and announces it
						// with a toast.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system write-settings screen: if writing is now allowed and a save is
		// pending, it continues with the storage permission step; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Back from the system settings screen.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					saveTrackWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = pendingPermissionTrack = -1;
			}
		}

		// The superclass is called for every request code, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the position of the current item.
		int position = item.getItemId();
		
		// An item id of -1 carries no row position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action and the item id carries the row position, matching how
		// onCreateContextMenu adds its entries.
		switch (item.getGroupId()) {
			case MENU_ITEM_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						// The item is stored before showing the progress dialog because
						// onPrepareDialog reads pendingItem to choose and start the metadata task.
						pendingItem = item2;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			case MENU_ITEM_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in turn: the write-settings permission
					// (requested through the system screen), then storage permission inside
					// saveTrackWithPermission.
					if (canWriteSettings()) {
						saveTrackWithPermission(MENU_ITEM_RINGTONE, position);
					} else {
						requestWriteSettingsThenSave(MENU_ITEM_RINGTONE, position);
					}
				}
				return true;
			case MENU_ITEM_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsThenSave(MENU_ITEM_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			case MENU_ITEM_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(MENU_ITEM_ALARM_SOUND, position);
					} else {
						requestWriteSettingsThenSave(MENU_ITEM_ALARM_SOUND, position);
					}
				}
				return true;
			case MENU_ITEM_SHARE:
				if (shareEnabled) {
					// Shares a text/plain description of the row; a missing item or playlist shows
					// a toast and no chooser.
					Intent i = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String trackDescription = describeTrack(item2);
							// Falls back to a listening-to text built from the app name.
							if (trackDescription.length() == 0) {
								String appName = AppUtils.getAppName(this, appId);
								trackDescription = getString(R.string.listening_to, appName);
							}
							i = new Intent(Intent.ACTION_SEND);
				        	i.setType("text/plain");
				        	i.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(Audio271191.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio271191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				return true;
			case MENU_ITEM_CACHE_PLAY:           
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Only downloadable items that are not live streams can be downloaded and then
					// played from the cache.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Download the item and play it from the cache when it's ready.
						int notificationId = IdGenerator.next();
						String trackName = item2.title;
						// The play intent bundles the track index, playlist id, playlist manager
						// prefix and title; it is wrapped in a PendingIntent that the cache
						// service receives with the download.
						Intent audioIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null,
							this, AudioService.class);
						audioIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
						audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
							Audio271191_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty())
							audioIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", trackName);
						// A second PendingIntent would start the playlist manager's load of the
						// saved playlist file; it travels inside the play intent.
						Intent playlistIntent = Audio271191_PlaylistManager.createLoadIntent(this,
							"Audio271191_playlist.json");
						audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
							this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent notificationIntent = PendingIntent.getService(
							this, notificationId, audioIntent, 0);
						if (notificationIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// address, the autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item2.uri, false, true, notificationIntent);
							} else {
								// The cache service isn't running, so start it.
								Intent queueIntent = new Intent(
									"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
								queueIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
								queueIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", notificationIntent);
								startService(queueIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							// A null PendingIntent means nothing can start playback later, so the
							// download is not started and a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Plain download: same restrictions as cache play, but autoplay is false and no play
			// intent is attached.
			case MENU_ITEM_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri);
						} else {
							// The cache service isn't running, so start it.
							Intent queueIntent = new Intent(
								"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
							queueIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				return true;
			case MENU_ITEM_CACHE_CANCEL:
				// Cancelling needs the bound cache service; when it is not bound nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				return true;
			// Deleting works bound or not: without a binding a DELETE intent starts the cache
			// service.
			case MENU_ITEM_CACHE_DELETE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item2.uri);
						} else {
							// The cache service isn't running, so start it.
							Intent queueIntent = new Intent(
								"com.zalvania.lgunafflma.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
							startService(queueIntent);
						}
					}
				}
				return true;
			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_TRACK:
				// Both play groups start the row regardless of the current shuffle order.
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;				
			case MENU_ITEM_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service plays this list and the row is its
					// current track; autoplay is turned off first.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(audioIntent);
					}
				}
				return true;
			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null) {
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(audioIntent);
					}
				}
				return true;
			case MENU_ITEM_RESET_POSITION:
				// The current track is rewound in the service; for any row, its stored cache
				// progress returns to 0 when the cache service is bound, and rows are redrawn only
				// if something changed.
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						needsUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needsUpdate = true;
					}
					// Update the UI.
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}		
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Track info.
			case DIALOG_TRACK_INFO:
				// Managed dialogs are created once per id; later showDialog calls reuse this
				// dialog and refill it in onPrepareDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    // Clearing the flag on OK or cancel keeps a later recreation from
						    // reopening the dialog.
						    showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
					    }
					})
					.create();
			// Metadata retrieval dialog.
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Cancelling stops the metadata task and removes this dialog, so the next request
				// creates a fresh one; the listener acts only while a task is recorded.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is forced into the toolbar with its own icon; when sharing is off it is
		// removed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
        // The refresh entry is kept so start and stop of the refresh animation can expand or
        // collapse it; an animation requested before the menu existed starts now.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady) {
        		startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}	

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so its callback cannot post a dialog to a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when a menu item is selected.
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String title = "";
				
				// Prefers the service's now-playing text plus the address of a downloadable
				// current item; without a track it describes the playlist's current item, and with
				// nothing at all it uses the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, nowPlaying);
					
					AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
				    if (nowPlayingAudioItem != null && nowPlayingAudioItem.isDownloadable()) {
				    	if (title.length() > 0)
				    		title += " ";
				        title += nowPlayingAudioItem.uri;
				    }
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						title = describeTrack(playlist.getCurrentItem());
					}
				}
				
				if (title.length() == 0) {
					String appName = AppUtils.getAppName(this, appId);
					title = getString(R.string.listening_to, appName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
	        
			// Saves the scroll position first, then asks the playlist manager to expand the list
			// again, which also starts the refresh animation.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
    			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		        break;
			case R.id.shuffle_mode_off:
    			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
		          	setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
		          	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
		          	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// This entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return (super.onOptionsItemSelected(item)? true: false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs on every pause so the scroll position and current track survive the activity being
		// stopped or killed.
		savePlaybackState();

		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled only while showingTrackInfo is set and its view exists; each
		// empty field hides its heading, divider and text.
		if (id == DIALOG_TRACK_INFO) {
			// The only reason we would end up in this dialog is if we are already showing data.
			if (!showingTrackInfo || trackInfoView == null)
					return;
			
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title string instead.
			if (titleView != null)
				titleView.setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0?
					trackInfoTitle: getString(R.string.track_has_no_title));
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
		    		artistHeading.setVisibility(View.VISIBLE);

				if (artistLine != null)
		    		artistLine.setVisibility(View.VISIBLE);

				if (artistView != null) {
		    		artistView.setText(trackInfoArtist);
		    		artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
		    		artistHeading.setVisibility(View.GONE);

				if (artistLine != null)
		    		artistLine.setVisibility(View.GONE);

				if (artistView != null)
		    		artistView.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
		    		albumHeading.setVisibility(View.VISIBLE);

				if (albumLine != null)
		    		albumLine.setVisibility(View.VISIBLE);

				if (albumView != null) {
		    		albumView.setText(trackInfoAlbum);
		    		albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
		    		albumHeading.setVisibility(View.GONE);

				if (albumLine != null)
		    		albumLine.setVisibility(View.GONE);

				if (albumView != null)
		    		albumView.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
		    		yearHeading.setVisibility(View.VISIBLE);

				if (yearLine != null)
		    		yearLine.setVisibility(View.VISIBLE);

				if (yearView != null) {
		    		yearView.setText(trackInfoYear);
		    		yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
		    		yearHeading.setVisibility(View.GONE);

				if (yearLine != null)
		    		yearLine.setVisibility(View.GONE);

				if (yearView != null)
		    		yearView.setVisibility(View.GONE);
			}	
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
		    		shoutcastHeading.setVisibility(View.VISIBLE);

				if (shoutcastLine != null)
		    		shoutcastLine.setVisibility(View.VISIBLE);

				if (shoutcastView != null) {
		    		shoutcastView.setText(trackInfoShoutcast);
		    		shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
		    		shoutcastHeading.setVisibility(View.GONE);

				if (shoutcastLine != null)
		    		shoutcastLine.setVisibility(View.GONE);

				if (shoutcastView != null)
		    		shoutcastView.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
		    		descriptionHeading.setVisibility(View.VISIBLE);

				if (descriptionLine != null)
		    		descriptionLine.setVisibility(View.VISIBLE);

				if (descriptionView != null) {
		    		descriptionView.setText(trackInfoDescription);
		    		descriptionView.setVisibility(View.VISIBLE);
		    		final ScrollView scrollView = (ScrollView)trackInfoView.
		    			findViewById(R.id.scrollview);
		    		// Scrolling is posted so it runs after the dialog lays out its text; an
		    		// immediate scrollTo would act on an unmeasured view.
		    		if (scrollView != null) {
		        		scrollView.post(new Runnable() {
		        			@Override
		                    public void run() {
		                        scrollView.scrollTo(0, trackInfoScrollY);
		                    }
		    			});
		    		}
				}
			} else {
				if (descriptionHeading != null)
		    		descriptionHeading.setVisibility(View.GONE);

				if (descriptionLine != null)
		    		descriptionLine.setVisibility(View.GONE);

				if (descriptionView != null)
		    		descriptionView.setVisibility(View.GONE);
			}
			return;
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Without a pending item there is nothing to fetch; the progress dialog is removed in
			// a posted runnable so removal happens after this prepare call returns.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				return;
			}
			
			// Live streams query stream info unless this address is the last one recorded as
			// having none, in which case empty info is shown at once.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					StreamInfoTask.TrackCallback taskListener = new StreamInfoTask.TrackCallback() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(item, info, null);
						}
					};
					StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
					metadataTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
				} else {
					showTrackInfo(item, TrackInfo2.empty(), null);
				}
			} else {
				pendingItem = item;
				TrackInfoCallback taskListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, TrackInfo2.empty(), info);
					}
				};
				// Non-asset items go through FileMetadataTask with the uri; assets are opened by
				// file descriptor, prefixed by the playlist folder. Example: folder "music" and
				// uri "a.mp3" open "music/a.mp3".
				if (!item.isAsset()) {
					FileMetadataTask fileMetadataTask = new FileMetadataTask(taskListener);
					metadataTask = fileMetadataTask;
					fileMetadataTask.execute(new String[] {item.uri});
				} else {
					AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
					metadataTask = assetInfoTask;
					try {
						String fileName = item.uri;
						String directory = playlist != null ? playlist.folder : null;
						if (directory != null && !"".equals(directory)) {
							fileName = directory + "/" + fileName;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(fileName);
						assetInfoTask.execute(new AssetFileDescriptor[] {descriptor});
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackInfo2.empty(), null);
								}
							});
						}
						return;
					}
				}
			}
			return;
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the correct mode on the options menu.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int subMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off:
					R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(subMenuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
				int subMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						subMenuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						subMenuId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(subMenuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * Callback for accepting or denying ringtone/notification/alarm requests.
     */
	@Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // The request code is the menu group passed by saveTrackWithPermission; an empty result
        // array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case MENU_ITEM_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_ITEM_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ITEM_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an expanded status expands again,
		// and a saved one is reloaded if younger than 24 * 60 * 60 * 1000 = 86,400,000 ms.
		if (playlistExpandable) {	
			AdLoader.refresh();
			
			PlaylistStatus status = Audio271191_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				// Start the playlist load.
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);		
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is handed over for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Every key written here is read back under the same name in onCreate, so names must
		// change in both places together.
		AudioItem pending = pendingItem;
		if (pending != null)
			outState.putParcelable("GettingTrackInfo", pending);

		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is captured only while the dialog shows; otherwise the last
				// stored value is kept.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reloaded on every start in case it changed while the activity was
		// stopped.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the service to get status and propagate commands.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this,
				AudioService.class);
			audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Service receiver for the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		
		// Service receiver for the set-ringtone service.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}	
		}
		
		// Service receiver for the playlist manager service.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.zalvania.lgunafflma.Audio271191.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}	
		}
		
		// Start the progress updater, if there is something there to update.
		updateControls();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The list is saved on stop only when expandable and not already being saved, avoiding two
		// overlapping saves.
		if (playlistExpandable && !Audio271191_PlaylistManager.isSaving(this)) {
			// Save the updated list.
			savePlaylist();
		}

        if (cacheTask != null) {
        	// Cancelling the sync task stops its loop through isCancelled and skips onPostExecute.
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        // Unbinding only when bound; a stop during a pending bind leaves serviceBinding set.
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Null UI elements so they won't leak.
        trackTitleView = null;
        seekBar = null;
        
        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopTimeBlink();
		
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int parentSwatchLight) {
		// A swatch of -1 means none was supplied; the controls keep their background and
		// applyToolbarTheme derives colors from the theme.
		if (swatch != -1) {
			// If a swatch was supplied, use that color as the toolbar color.
			toolbarColor = swatch;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(parentSwatchLight);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/********************************** Custom methods ***********************************/

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices come from rows with no valid position and are ignored.
		if (trackIndex < 0) {
			return;
		}
		
		playTrackAt(trackIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	private void applyToolbarTheme(int swatch) {
		// Derive the default and accent colors from the toolbar theme unless a color was supplied.
		if (swatch == -1) {
			int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (paletteTheme != 0) {
				swatch = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, paletteTheme));
				defaultColor = swatch;
			}
		} else {
			defaultColor = swatch;
		}

		// The accent starts as the default and becomes the theme's secondary color when a toolbar
		// theme is set; transport controls and times use the default color, the shuffle and repeat
		// indicators the accent.
		accentColor = defaultColor;
		int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (paletteTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, paletteTheme), defaultColor);
		}

		{
			ImageView image = (ImageView)findViewById(R.id.play);
			if (image != null) {
				image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView image = (ImageView)findViewById(R.id.pause);
			if (image != null) {
				image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(defaultColor);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(defaultColor);
			}
		}

		{
			ImageView image = (ImageView)findViewById(R.id.prev);
			if (image != null) {
				image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView image = (ImageView)findViewById(R.id.next);
			if (image != null) {
				image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
			if (image != null) {
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
			if (image != null) {
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(defaultColor);
			}
		}
	}
	
	/**
	 * Is the audio service currently playing the playlist that we're currently
	 * showing in the UI.
	 * 
	 * @return true if the user is currently playing the current playlist; false otherwise.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// The list shown here and the service's list count as the same when isSameAs says so, not
		// only when they are one object.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}	

	/**
	 * Whether metadata may be available for the specified stream address.
	 */
	private boolean isNewHtml(String address) {
		// False for a null address or for the address last recorded as having no stream metadata;
		// any other address may be queried.
		return address != null && !address.equals(lastBadHtml);
	}
	
	/**
	 * Start blinking the time display.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stop blinking the time display and show it.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			// Stopping only happens once the time view is known, and the view is forced visible so
			// a blink never leaves it hidden.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
     * Start playing the specified track, bypassing the default repeat &
     * shuffle mode.
     * 
	 * @param position
	 */
    private void playTrackAt(int position) {
		// The local index is set first so the list marks the row even if the service is not
		// available.
		if (playlist != null) {
			playlist.setCurrentIndex(position);		
		}
        // Play the selected audio item, regardless of current shuffle mode settings.
        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (audioAdapter != null) {
			// The played item comes from the adapter at that position; if the adapter or the
			// service is missing nothing is sent.
			selectedItem = (AudioItem)audioAdapter.getItem(position);
        }

        if (selectedItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
			audioService.setAutoPlay(false);
	        	
        	Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
        		audioService.getClass());
        	audioIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
        	// The service plays from the given position of this playlist, with autoplay off.
        	startService(audioIntent);
	        	
			trackTitleView = null;
	        
	        // If the service is not bound, binding with the same intent lets onServiceConnected
	        // refresh the controls; otherwise they are refreshed now.
	        if (!serviceBound) {
				// Start the service and let us know via the service connection.
				serviceBinding = true;
				bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        	} else {
        		updateControls();        		
        	}
        }
	}

	public void refreshList() {
		// Without the list view there is nothing to refresh.
		if (recyclerView == null) {
			return;
		}
	
		// Create the adapter the first time; afterwards just update its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271191));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// Get the previous position, if any, and scroll to it.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play starts only when the service is stopped or paused on another list, so it never
		// interrupts playback already running.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void loadPlaylistWithMaxAge(long maxAge) {
		// The manager decides from the max age whether the saved file is fresh enough; its answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadPlaylistIntent = new Intent("com.zalvania.lgunafflma.Audio271191.PlaylistManager.action.LOAD", null,
			this, Audio271191_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271191_playlist.json");
		loadPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// The ad is reloaded into the same content layout used in onCreate.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first, because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title.
		setToolbarTitle(R.string.Audio271191_activity_title);

		// Set the view for the music controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The music controls are inflated from a stub; if inflation yields nothing the stub is
			// hidden.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
			
		// The layout must contain this recycler view; later methods dereference recyclerView
		// without checking it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine the appId if we don't have it already.
        if (appId == -1) {
        	// The app name id is looked up once and later used as the share text fallback.
        	appId = AppUtils.getAppNameId(this);
        }

		// Whether track info was being shown or retrieved before the activity was recreated.
		boolean restoringTrackInfo;

		// Recreate instance state.
		if (savedInstanceState != null) {
            // A pending metadata request also counts as restoring track info, so the playlist load
            // below uses a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
			// The saved status text is shown again right away so the title does not flash the
			// default.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch; after recreation the intent has
		// already been acted on.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// Only load the playlist if the playlist manager isn't loading it right now.
		if (!Audio271191_PlaylistManager.isLoading(this)) {
			// Expandable playlists come from the playlist manager file (max age 24 hours, or 0
			// when track info is being restored); the others are built here from the four resource
			// arrays.
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio271191_track_types,	R.array.Audio271191_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(
					(!showingTrackInfo && !restoringTrackInfo)? 24 * 60 * 60 * 1000: 0);
			} else {
		        // Create the playlist from the resources.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271191/playlist_754182_544913_271191";

				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
					R.array.Audio271191_track_files,
					R.array.Audio271191_track_titles,
					R.array.Audio271191_track_descriptions,
					R.array.Audio271191_track_types);

				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC; 
				// The built playlist takes the stored modes and uses the class name as its id.
				tracksExpander.shuffleMode = getShuffleMode();    
				tracksExpander.repeatMode = getRepeatMode();    
				tracksExpander.playlistId = getClass().getName();  
				playlist = tracksExpander.build();

				refreshList();
	        }
		} else {
			// While the manager is loading, only a fresh launch recomputes expandability; a
			// restored activity keeps its saved flags.
			if (savedInstanceState == null) {    
				// Show the refresh action for the options menu if the playlist is expandable.
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio271191_track_types,	R.array.Audio271191_track_files);
			}
			// If the playlist is being expanded, then show the refresh progress
			// until the task is finished.
			if (Audio271191_PlaylistManager.isExpanding(this)) {
				// The refresh animation is deferred until the menu exists if needed.
				startRefreshAnimation();
			}
		}
		
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ads.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is recorded when a display is available.
			displayRotation = display.getRotation();
		}
		// Applied last, once the control views have been inflated, so their colors can be set.
		applyToolbarTheme(-1);
	}

	private void setTrackTitle(String track) {
		// statusText is updated even when the view is missing, since it is saved with the instance
		// state and compared by the receivers.
		statusText = track;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(track);
	}	
	
	@Override
	protected boolean isParentReachable() {
		// Check if the parent activity is reachable.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Get the list of all possible parent class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void setRingtoneFromItem(final int position, int type) {
		boolean externalStorageAvailable = false;

		// Setting a sound requires mounted external storage; every failure path ends in a toast
		// naming the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = true; 
		}
		
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					// Live streams cannot become a sound.
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Audio271191.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones need telephony; notification and alarm sounds do not.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {                  
		            		// The item, the playlist folder and the RingtoneManager type are
		            		// handed to SetRingtoneService, which reports back through the
		            		// set-ringtone broadcasts.
		            		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		            		setRingtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            		setRingtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
		                    startService(setRingtoneIntent);
						} else {
						    Toast.makeText(Audio271191.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
		    		Toast.makeText(Audio271191.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();        				
		    	}
		    } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio271191.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.zalvania.lgunafflma.Audio271191.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio271191_PlaylistManager.class);
		        
		// Seeds the manager's shared current playlist with one built from a bare expander carrying
		// the stored modes and id; the manager then expands it from the resource arrays, saves it
		// and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271191/playlist_754182_544913_271191";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC; 
		expander.shuffleMode = getShuffleMode();    
		expander.repeatMode = getRepeatMode();    
		expander.playlistId = getClass().getName();  
		
		Audio271191_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio271191_track_files);
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio271191_track_titles);
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio271191_track_descriptions);
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio271191_track_types);
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
			"Audio271191_playlist.json");
		expandPlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		
		startRefreshAnimation();
	}

    private SharedPreferences getPreferences3() {
    	// Named private file shared by all instances, holding the shuffle and repeat keys.
    	return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	// The stored name wins, with OFF when the key is absent; a stored name that is not a
    	// constant makes valueOf throw. The playlist and service are consulted only when no
    	// preferences object is available.
    	SharedPreferences prefs = getPreferences3();
    	if (prefs != null) {
    		String modeString = prefs.getString(REPEAT_MODE_KEY,
    				Playlist.RepeatMode.OFF.name());
    		repeatMode = Playlist.RepeatMode.valueOf(modeString);
    	}
    	if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
    	}
    	return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	// Same lookup as getRepeatMode, with SEQUENTIAL as the default when the key is absent.
    	SharedPreferences prefs = getPreferences3();
    	if (prefs != null) {
    		String modeString = prefs.getString(PLAYLIST_MODE_KEY,
    				Playlist.ShuffleMode.SEQUENTIAL.name());
    		shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
    	}
    	if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	} else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
    	}
    	return shuffleMode;
    }

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, meaning no row is fully visible, becomes
			// 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the state is on disk before the activity can
					// be killed after onPause.
					editor.commit();
				}
			}
		}
	}

    private void savePlaylist() {
    	Intent savePlaylistIntent = new Intent("com.zalvania.lgunafflma.Audio271191.PlaylistManager.action.SAVE", null,
    		this, Audio271191_PlaylistManager.class);
    	savePlaylistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
    		"Audio271191_playlist.json");
    	// The manager saves whatever is in its shared current-playlist slot, so the slot must be
    	// set before the service is started.
    	Audio271191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);		
	}

    /**
     * Carry the service's current track and player state over to a newly loaded
     * playlist, and hand the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null) {
        		Playlist.checkState();
        		// When the service holds a list other than this object and is not on the new list
        		// either, the new list is left alone and not handed to the service.
        		if (!servicePlaylist.matches((Object)playlist)) {
        			if (!servicePlaylist.isSameAs(newPlaylist)) {
        				return;
        			}
        			// Keep the service's index only while it still points at the item the service
        			// is actually playing in the new list. Otherwise look that item up there, first
        			// as an item and then by uri, so that reordered or re-expanded lists keep the
        			// right track.
        			int index = servicePlaylist.getCurrentIndex();
        			// Example: the service's index 3 points at item X, which sits at 5 in the new
        			// list; areSame fails at 3, indexOf finds 5 and the new list's current index
        			// becomes 5.
        			if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
        				AudioItem currentItem = audioService.getCurrentItem();
        				if (currentItem != null) {
        					index = newPlaylist.indexOf(currentItem);
        					if (index == -1) {
        						index = newPlaylist.indexOfUri(currentItem.uri);
        					}
        				} else {
        					index = -1;
        				}
        			}
        			// An index of -1 or one outside the new list leaves its current index
        			// unchanged.
        			if (newPlaylist.isValidIndex(index)) {
        				newPlaylist.setCurrentIndex(index);
        			}
        		}
        		// The player state is copied so the rows show the same playing or paused state as
        		// the service.
        		newPlaylist.playerState = audioService.getState();
        	}
        	audioService.setPlaylist(newPlaylist);
        	audioService.startIndex = 0;
        }
    }
    
    /**
     * Show a short message.
     * 
     * @param message
     *            The message to display.
     */
    private void showToast(String message) {
    	// One Toast is reused, so a new message replaces the text of one still showing instead of
    	// queueing behind it.
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }	
	
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfoData, final TrackInfo tags)
	{
    	// Cleared before posting so a new request can start at once and the cancel listener finds
    	// no task.
    	metadataTask = null;
    	pendingItem = null;

    	if (handler != null) {
    		// The handler was created on the main thread, so the dialog work runs there even when
    		// a background task calls back.
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    		    	removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    		    	
    		    	String shoutcastInfo = "";
    		    	
    		    	// The comparison is by reference, so only the TrackInfo2.empty() sentinel
    		    	// counts as "no metadata".
    		    	if (trackInfoData != null && trackInfoData != TrackInfo2.empty()) {
    		    		String newLine = System.getProperty("line.separator");
    		    		
    		    		// With stream info the dialog title is the item title, two line breaks,
    		    		// then the stream's song title when it has one.
    		    		trackInfoTitle = 
    		    			trackInfoData.getSongTitle().length() > 0?
    		    			item.title + newLine + newLine + trackInfoData.getSongTitle():
    		    			item.title;
    		    		
    		    		// A nonzero online value reads as online; listener counts, peak, maximum
    		    		// and bitrate follow, one per line.
    		    		shoutcastInfo += (trackInfoData.online != 0?
    			    		getString(R.string.metadata_status_online):
    			    		getString(R.string.metadata_status_offline)) + newLine;
    		    		shoutcastInfo += getString(R.string.metadata_current_listeners,
    		    			trackInfoData.currentListeners, trackInfoData.uniqueListeners) + newLine;
    		    		shoutcastInfo += getString(R.string.metadata_peak_listeners,
        		    		trackInfoData.peakListeners) + newLine;
    		    		shoutcastInfo += getString(R.string.metadata_max_listeners,
        		    		trackInfoData.maxListeners) + newLine;
    		    		shoutcastInfo += getString(R.string.metadata_bitrate, trackInfoData.bitrate);
    		    	} else {
    		    		trackInfoTitle = item.title;
    		    	}
    		    	
    		    	trackInfoShoutcast = shoutcastInfo;
    		    	// Without file tags the artist, album and year become empty, so
    		    	// onPrepareDialog hides those sections.
    		    	trackInfoArtist = tags != null ? tags.artist : "";
    		    	trackInfoAlbum = tags != null ? tags.album : "";
    		    	trackInfoYear = tags != null ? tags.year : "";
    		    	trackInfoDescription = item.description;       		    	
    		    	trackInfoScrollY = 0;
    		    	
    		    	showingTrackInfo = true;
    		    	// showDialog calls onPrepareDialog, which fills the view from the fields set
    		    	// above.
    		    	showDialog(DIALOG_TRACK_INFO);    		    	
    		    	isNewHtml(item.uri);
    			}
    		});
    	}
    }

    /**
     * Update the repeat indicator.
     *
     * @param repeat
     *            The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		// Both active repeat modes use the default color and the OFF mode uses the accent, the
    		// same pairing as the shuffle indicator.
    		switch (repeat) {
    			case ALL_TRACKS:
    	    		repeatIndicator.setImageDrawable(getResources().
    	    			getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    	    	
    	    		repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case ONE_TRACK:
    	    		repeatIndicator.setImageDrawable(getResources().
    	    			getDrawable(R.drawable.ic_repeat_one_black_24dp));
    	    	
    	    		repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case OFF:
    			default:
    	    		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    		}
    	}
    }

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the local playlist, the indicator and the preference file
		// in turn, so each place agrees after the call.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPreferences3();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
    		// SHUFFLE keeps the current drawable and only recolors it with the default color; the
    		// other modes show the shuffle icon in the accent color.
    		switch (shuffle) {
				case SEQUENTIAL:
		    		shuffleButton.setImageDrawable(getResources().
		    			getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);                                                                                             
					break;
				case SHUFFLE:
	    			shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);                                                                                             
					break;
				default:
		    		shuffleButton.setImageDrawable(getResources().
		    			getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);                                                                                             
			}
    	}
    }

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Turning shuffle on reshuffles the local list right away.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist settingsPlaylist =	
			audioService != null?
			audioService.getPlaylist():
			null;
			
		if (settingsPlaylist != null) {
			settingsPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle the service's playlist again if it is our playlist.
				if (playlist == null || !settingsPlaylist.matches(playlist)) {
					settingsPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPreferences3();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the constant name so getShuffleMode can parse it back.
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the whichButton value.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }


	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service is on this list; otherwise the
		// play button shows.
		boolean playingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this); 
		} else {
			return true;
		}
	}

	private void requestWriteSettingsThenSave(int type, int position) {
		// Stored first because the answer comes back later in onActivityResult under
		// REQUEST_WRITE_SETTINGS.
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings screen for this app.
							intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void updateControls() {
		// Looked up on every call because onStop sets seekBar to null; without the view nothing is
		// updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		boolean playingCurrentPlaylist = (audioService != null && isPlayingCurrentPlaylist());
		if (audioService != null && playingCurrentPlaylist) {
			seekBar.setEnabled(true);

			boolean trackLoaded = audioService.hasTrack();
			if (trackLoaded) {
				// The seek bar's maximum is the track duration, so progress values use the same
				// units as the positions from the service.
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is overwritten with the service text only when no status exists or it
				// shows the no-track string, keeping any error message displayed.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Load the time.
				String currentTimeString;
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					currentTimeString = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentTimeString = "0:00";
				}
				setCurrentTimeText(currentTimeString);

				String totalTimeString;
				duration = audioService.getDuration();
				// A duration of -1 means unknown and shows 0:00.
				if (duration != -1) {
					totalTimeString = TimeFormatter.format(duration);
				} else {
					totalTimeString = "0:00";
				}
				setTotalTimeText(totalTimeString);

				// progressUpdater keeps the seek bar moving once a second while the service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int whichProgress, boolean arg2) {
					// Only user drags seek; progress set by code passes false and is ignored, so
					// the updater does not seek in a loop.
					if (arg2) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(whichProgress);
							setCurrentTimeText(TimeFormatter.format(whichProgress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			// The buttons follow the service's actual playing state.
			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			// Without the service on this list every control is reset and the rows are redrawn so
			// none shows playback.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void resetProgress() {
		// Unlike updateControls this only zeroes the progress and time, leaving the maximum, total
		// time and title as they were.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
  		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
  		// none.
  		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void startRefreshAnimation() {
		// Start the progress bar animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true; // If refresh menu item isn't set yet, then animate when it is.
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}		
		// Cleared even without a menu item so a deferred start does not run after the work has
		// already finished.
		progressWhenReady = false;
	}

	// Feature switches.
	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}
}
