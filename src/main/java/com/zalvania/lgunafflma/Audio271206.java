/*
 * Presents an audio playlist in a RecyclerView with a player bar (play/pause, previous/next, seek
 * bar, shuffle and repeat indicators) and drives the bound AudioService by sending it
 * start-service intents. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio271206_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The player bar tracks the service only while the service is playing
 * this same playlist (isPlayingPlaylist), and AudioServiceReceiver applies its state broadcasts
 * under that same condition. Binding and receiver registration happen in onStart and are undone in
 * onStop. A per-track context menu opens a two-stage track info dialog, shares text, or sets a
 * track as a system sound after the settings and storage permission steps.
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
 * Acts as its own click listener for the player bar buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so one instance receives every user action on this screen.
 */
public class Audio271206 extends AndromoActivity implements View.OnClickListener, 
												   PlaylistAdapter.ItemClickListener,
		                                           PlaylistAdapter.ContextMenuListener {

	/**
	 * Holds the track list; every adapter it holds is a PlaylistAdapter created in
	 * refreshPlaylistAdapter, which is why several methods cast getAdapter() to that type.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item, which is turned into an expanded action view while the playlist
	 * manager is expanding; it is null until onCreateOptionsMenu runs or when refreshNeeded is
	 * false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshAction was called before the menu existed, so onCreateOptionsMenu
	 * can replay it; it is also saved and restored across instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from the manager service rather than straight from resources.
	 */
	private boolean refreshNeeded;
	/**
	 * The activity's working playlist. It can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded playlist in PlaylistManagerReceiver, so code
	 * must not hold on to an older reference.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound and serviceBinding together stop onStart and playTrack from issuing a second
	 * bindService while a bind is already pending or active; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * When true, track 0 is played once both the service and the playlist are available, and the
	 * flag is cleared after that attempt so it fires once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True when the track list has to be loaded or expanded by Audio271206_PlaylistManager; it
	 * controls the load in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private AudioService audioService;
	/**
	 * Finishes the bind started in onStart or playTrack: stores the service, redraws the player
	 * bar, reconciles playlists, runs any pending auto-play and refreshes the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				                       final IBinder service) {
			// The service is reached through a reference held by the binder, so audioService can
			// still be null here, which is why the steps below check it again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();

			// onStop stops the blinking of the current-time text, so it is restarted here when the
			// service comes back paused on this playlist.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes our playlist without auto-play. If the service already
				// holds an equivalent playlist, the activity adopts the service's instance and
				// hands it to the adapter, so the list shows the service's current index and state
				// and both sides share one object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);	
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);					
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);	
	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.setPlaylist(servicePlaylist);
	                }
				}
		
				// An explicit track index from the launching intent takes priority over
				// autoPlayOnStart; both are cleared afterwards so the track plays only once per
				// launch.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}

				else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
			
			// The indicators are read back from the stored preferences, which override whatever
			// modes the service's playlist carries.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference, so other code
			// relies on isPlayingPlaylist and null checks rather than on this flag.
			serviceBound = false;
			
		}
	};	

	/**
	 * cacheService, cacheBound and cacheConnection follow the same bind pattern as the audio
	 * service, for the service that tracks downloaded and cached files.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHolder pendingServiceTask;
	/**
	 * The running cache reconciliation pass, if any; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, 
				                       final IBinder service) {
			
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;			
			// The cache store is switched first and this screen's own cache file is preloaded
			// afterwards, so the preload goes into the store just selected.
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271206_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingServiceTask = null;
		}
	};


    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player
     * state on a background thread, returning whether any record changed. onPostExecute then
     * redraws the list. It reads the activity's fields through its activity field, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio271206 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            // A cancelled task or a pass with no changes leaves the list alone; the Boolean from
            // doInBackground is unboxed here.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Runs one of two loops. With a bound player it also starts queued downloads and
            // mirrors play, stream and pause states onto the current item; without one it only
            // checks saved and downloaded files. Each loop stops early once the task is cancelled.
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // Both saved-file checks below require connectedAndAllowed, so while Wi-Fi is not
                // connected every saved item is marked unsaved and every downloaded item is reset
                // to NONE.
                boolean connectedAndAllowed = NetworkUtils.isWifiConnected();
                // Governs only whether QUEUED items are sent to the cache service for download in
                // this pass.
                boolean connectedAndAllowedForDownload = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing a different playlist, AudioItem.empty() is used
                    // for the comparison so that isSameAs against it decides audioItemIsCurrent
                    // for every item.
                    AudioItem playerCurrentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    updateNeeded = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean audioItemIsCurrent = audioItem.isSameAs(playerCurrentItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // Available item whose cached file is missing or not allowed is marked unavailable
                                if (cacheItem.saved) {

                                    // A saved item stays saved only if its cache file name is
                                    // non-empty and the file exists at the service's cache path;
                                    // otherwise it is unsaved and the pass reports a change.
                                    boolean itemAvailable = false;
                                    if (connectedAndAllowed && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.cacheService.getCachePath(cacheItem.fileName);
                                        itemAvailable = new File(cacheFileName).exists();
                                    }

                                    if (!itemAvailable) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        updateNeeded = true;
                                    }
                                }

                                // Downloaded item is marked available if its file exists and is allowed,
                                // otherwise its state is reset.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is promoted to saved when its file is
                                    // there, or reset to NONE when it is not; either way the
                                    // record changed, so updateNeeded is set unconditionally.
                                    boolean itemAvailable = false;
                                    if (connectedAndAllowed && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.cacheService.getCachePath(cacheItem.fileName);
                                        itemAvailable = new File(cacheFileName).exists();
                                    }

                                    if (itemAvailable) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                // Only QUEUED items are downloaded, and only when the item is
                                // downloadable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connectedAndAllowedForDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }

                                // If marked as playing, and audio service doesn't have
                                // this item playing, ensure item is marked stopped.
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item the player is
                                    // not currently on is reset to STOPPED, so a row does not keep
                                    // showing playback after the player moved on.
                                    if (!isPlayingPlaylist || !audioItemIsCurrent) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // For the item the player is on, the record mirrors the player:
                            // STREAMING or PLAYING depending on isStreaming, PAUSED when paused. A
                            // stopped player leaves the record as it is.
                            if (isPlayingPlaylist && audioItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same saved and downloaded checks as above, without the player-dependent
                    // steps.
                    int playlistCount = activity.playlist.size();
                    updateNeeded = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.saved) {
                                    boolean itemAvailable = false;
                                    if (connectedAndAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.cacheService.getCachePath(cacheItem.fileName);
                                        itemAvailable = new File(cacheFileName).exists();
                                    }

                                    if (!itemAvailable) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemAvailable = false;
                                    if (connectedAndAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.cacheService.getCachePath(cacheItem.fileName);
                                        itemAvailable = new File(cacheFileName).exists();
                                    }

                                    if (itemAvailable) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Returned boxed because the task uses raw Object parameters and results;
            // onPostExecute casts it back.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
            ;
        }
	}


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * trackInfoTitle through trackInfoDescription hold the text for the track info dialog (id 2).
     * showTrackInfo fills them, onPrepareDialog displays them, and they are saved and restored
     * with instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBad to choose between fetching
     * stream info and showing empty info; it is written from instance state in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The metadata lookup in flight for dialog 3; it is cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    MetadataTask trackInfoTask;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is saved in instance state, and a non-null value
	 * after a restore marks a lookup that was still pending.
	 */
	AudioItem trackInfoItem;
    private String statusText;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Vertical scroll of the track info dialog; it is captured in onSaveInstanceState and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;    
    /**
     * Resolved once in onCreate and used for the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound-setting request across the permission
     * dialogs and the system settings screen. Codes are 1 ringtone, 2 notification, 3 alarm, and
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarTheme; active is used for the play, pause,
     * previous and next icons and the texts, inactive for idle shuffle and repeat indicators.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * These flags gate which context menu entries are added and whether a selected entry is acted
     * on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareActionEnabled = true;
	/**
	 * Next visibility that the blink runnable applies to the current-time text; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Makes the current-time text blink while playback is paused by toggling it between visible
	 * and invisible on each timer tick; stopBlinking stops the timer and forces the text visible
	 * again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotationValue = -1;
	/**
	 * Refreshes the seek bar and the current-time text, then reposts itself after 1000 ms only
	 * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
	 * is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}

				}
			}
		}
	};
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none, and it
	 * is read only on a fresh start.
	 */
	private int autoPlayTrackIndex = -1;




	/**
	 * True while the track info dialog is open; it is cleared by the dialog's OK and cancel
	 * handlers and saved with instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the share text for one item. With a title, the non-empty album, artist and year
	 * follow in parentheses, joined by commas; downloadable items then get a space and their uri.
	 * Without a title the uri alone is used. For example, title "Song", album "A", no artist and
	 * year "2001" gives "Song (A, 2001)". The result is then formatted into the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String info = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				info = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasArtist) {
						info += artist;
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}

					info += ")";
				}

				if (audioItem.isDownloadable()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					info = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Second permission step for setting a track as a system sound. It stores the request, then
	 * either explains and asks, asks directly, or, when storage writing is already granted, calls
	 * setAsSound at once and clears the pending pair. An asynchronous grant continues in
	 * onRequestPermissionsResult with the same code.
	 */
	private void requestWritePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the stored code; Cancel, any other button or
                // dismissing the dialog clear the pending request so a later result cannot act on
                // it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio271206.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio271206.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Maps the request code to the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm. Other codes do nothing.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is not older than
	 * maxAgeMilliSecs. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271206.PlaylistManager.action.LOAD", null, this,
				Audio271206_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271206_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	/**
	 * Receives the fetched metadata and shows it in dialog 2. The work is posted to the handler,
	 * which was created with the activity on its main thread, so the UI changes run there whatever
	 * thread the callback came on. The task and item references are cleared first so nothing
	 * treats the lookup as still pending.
	 */
	private void showTrackInfo(final AudioItem item,
							   final TrackInfo2 info, final TrackInfo tags) {

		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// a fresh one with a new cancel listener next time.
					removeDialog(3);
					String shoutcastInfo = "";
					String lineSeparator = System.getProperty("line.separator");
					if (info != null && info != TrackInfo2.empty()) {
						// A non-empty song title from the stream is appended under the item title
						// after two line separators; for example "Radio" and "Song X" become
						// "Radio", a blank line, then "Song X".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									lineSeparator +
									lineSeparator +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream block lists online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, one per line; the bitrate line
						// has no trailing separator.
						shoutcastInfo = getString(
								info.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline ) + lineSeparator;

						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineSeparator;

						shoutcastInfo += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners) + lineSeparator;

						shoutcastInfo += getString(
								R.string.metadata_max_listeners,
								info.maxListeners) + lineSeparator;

						shoutcastInfo += getString(
								R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year come from a file's tags. Without them they are
					// blanked so onPrepareDialog hides those sections.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}

			});
		}
	}

	/**
	 * A SHUFFLE mode keeps the current icon and uses the active color; any other mode resets the
	 * icon to the shuffle drawable and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;

			case SHUFFLE:
				color = activeIconColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, shuffling each when
	 * turned on. The service's playlist is not shuffled a second time when it matches ours. The
	 * mode is stored under PLAYLIST_MODE, which getShuffleMode reads back, and an optional message
	 * is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.matches(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;

			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeIconColor;
				break;

			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeIconColor;
				break;

			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the playlist, redraws the indicator and stores it
	 * under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * The same click listener handles both OK and Cancel, so listeners must branch on the button
     * id; dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
               .setMessage(msg)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

	/**
	 * The pause button shows only when the service is playing and playing this playlist; otherwise
	 * the play button shows. The two views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; a null uri gives false, which
	 * makes onPrepareDialog show empty stream info instead of fetching.
	 */
	private boolean isDifferentFromLastBad(String html) {
		boolean isDifferent = html != null &&
				              !html.equals(lastBadHtml);

		return isDifferent;
	}

	/**
	 * First permission step when the app cannot yet write system settings: after the user agrees
	 * it opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then resumes with requestWritePermission, using the stored code and index.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog,
										  int which) {

					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permission.setData(Uri.parse("package:com.zalvania.lgunafflma"));
						startActivityForResult(permission, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One Toast instance is reused, so quick successive messages replace the visible text rather
	 * than queueing behind each other.
	 */
	private void showToast(String message) {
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Derives the player bar colors. A bgColor of -1 takes the primary color of the toolbar theme,
	 * and any other value is used directly as the active color. The inactive color is the theme's
	 * secondary color for that active color, or equals the active color when no toolbar theme is
	 * set. Play, pause, previous, next and the texts get the active color; the shuffle and repeat
	 * indicators get the inactive one until their update methods recolor them.
	 */
	private void applyToolbarTheme(int bgColor) {
		if (bgColor == -1) {
			int msc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (msc != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, msc));
				activeIconColor = color;
			}
		}
		else {
			activeIconColor = bgColor;
		}

		inactiveIconColor = activeIconColor;
		int msc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (msc != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, msc), activeIconColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeIconColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeIconColor);
		}
		playImage = (ImageView)findViewById(R.id.prev);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)findViewById(R.id.next);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (playImage != null) {
			playImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (playImage != null) {
			playImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		timeText = (TextView)findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(activeIconColor);
		}	
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and, for ringtones, that the device has a
	 * phone radio. Only then does it pass the item, the playlist folder and the sound type to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes trackIndex the playlist's current index, hands the whole playlist to the service and
	 * sends the play action with the index. The item is read from the adapter only to confirm it
	 * exists, and nothing is sent while the service is unbound. If not yet bound, it binds with
	 * the same intent and onServiceConnected redraws; otherwise it redraws at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Dropping the cached title view forces the next setTrackTitle to look it up again,
			// and it also lets updatePlayerUi replace the title with the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and callers pass
	 * only the three listed types.
	 */
	private String getSoundTypeName(int type) {
		int messageId;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(messageId);		
	}

	/**
	 * statusText mirrors what the title shows and is saved in instance state; several methods
	 * compare it with the no_track string to tell a real title from the placeholder.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist carrying this screen's key, stored modes and id to the manager,
	 * then asks it to fill the list from the four resource arrays and save it afterwards. The
	 * local playlist shadows the field, which is only replaced when the PLAYLIST_EXPANDED
	 * broadcast arrives. The refresh progress stays shown until that broadcast or an
	 * ERROR_EXPANDING error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271206.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio271206_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio271206/playlist_754182_544913_271206";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Playlist playlist = builder.build();
		Audio271206_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271206_track_files);
		intent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271206_track_titles);
		intent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271206_track_descriptions);
		intent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271206_track_types);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271206_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, passing this activity as context, item-click listener and
	 * context-menu listener, or gives the existing adapter the current playlist. It then restores
	 * the scroll position saved by savePlaybackState and runs any pending auto-play. Auto-play
	 * starts only when the service is stopped, or paused on another playlist, so it does not take
	 * over playback the user left paused here.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio271206);

			recyclerView.setAdapter(adapter);
		}
		else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences(0) is this activity's private file, separate from getAppPreferences, so
		// listIndex is kept per activity.
		SharedPreferences preferences = getPreferences(0);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isFromService = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isFromService)) {
					playTrack(autoPlayTrackIndex);
				}

				// The intent's track request is consumed even when the service state blocked
				// playback, so it is not retried later.
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayOnStart) {
				boolean isFromService = playlist.isSameAs(audioService.getPlaylist());
	
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isFromService)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			// Reached only after one of the two auto-play branches; the early return leaves the
			// flag untouched when nothing was pending.
			autoPlayOnStart = false;			
		}
	}

	/**
	 * Shuffle and repeat modes live in this named shared file, not in the activity's own
	 * preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
	}

	/**
	 * The stored preference wins over the playlist's or service's own mode. The stored name is
	 * parsed with valueOf, and OFF is the default when nothing has been stored yet.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;							
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when no
	 * PLAYLIST_MODE value is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;							
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first completely visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index when a playlist exists. It is called from onPause and before
	 * a refresh, and it does nothing until the layout manager exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * The gate used throughout: true only when a service is bound and its playlist is considered
	 * the same as this activity's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			   playlist != null &&
			   playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from Android M; earlier versions have no such runtime
	 * check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing telephony service counts as a phone; PHONE_TYPE_NONE, a device without a phone
	 * radio, hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null ||
			   telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu is not built yet, only progressPending is set, and onCreateOptionsMenu calls
	 * this again once refreshMenuItem exists.
	 */
	private void showRefreshAction() {
		progressPending=refreshMenuItem==null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Redraws the player bar from the service. The seek bar is looked up again on every call
	 * because onStop drops it. When the service is playing this playlist it enables seeking, sets
	 * the maximum to the track duration, fills both times and starts progressUpdater while
	 * playing. Otherwise it resets the bar, shows the no_track placeholder, stops blinking and
	 * redraws the list so row states clear.
	 */
	private void updatePlayerUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title view is cached,
					// no text is shown or the placeholder is shown, so a title set by a broadcast,
					// such as an error message, is kept.
					if (trackTitleView == null || 
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						
						setTrackTitle(audioService.getNowPlayingText());
					}

					String text;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					position = audioService.getDuration();
					text = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// A new listener is installed on every redraw; it seeks only for user drags and
				// only while the service still plays this playlist, though the time text follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
											      int progress,
											      boolean fromUser) {
						
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);								
							}

							String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						;
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						;
					}					
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}

	/**
	 * The manager saves whatever playlist was last published to it, so the field is published
	 * first and the SAVE intent is sent afterwards.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271206.PlaylistManager.action.SAVE", null,
				               this, Audio271206_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271206_playlist.json");
		Audio271206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	// Hands a newly loaded playlist to the service, carrying over the service's
	// current track and player state when it was playing an equivalent playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// The service's own index is trusted only while it still points at the item
					// the service reports as current in the loaded list. Otherwise the item is
					// looked up there, first by item and then by uri.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, the service index 2 points at an item that is no longer the
					// service's current item; the current item is then found at 4 by indexOf (or
					// by uri if that fails), and the loaded list's current index becomes 4. An
					// index that is still -1 leaves the loaded list unchanged.
					if (trackIndex == -1 ||
							!AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including the
				// case where it matched ours and no index was looked up.
				loadedPlaylist.playerState = audioService.getState();
			}
			// This also runs when the service had no playlist at all, so an idle service always
			// receives the loaded list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, because the blink runnable
	 * toggles that same view.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public final void onItemClick(final int position) {

        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * The row position is stored as the menu item id and the action as the group id, so
     * onContextItemSelected recovers both from the selected item. The ringtone entry is added only
     * on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_CONTEXT_MENU, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (isPhoneDevice()) {
					menu.add(RINGTONE_CONTEXT_MENU, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_CONTEXT_MENU, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_CONTEXT_MENU, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_CONTEXT_MENU, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
    @Override
    protected void onActivityResult(final int requestCode,
                                          final int resultCode, final Intent data) {

		// Code 50 is the return from the system write-settings screen. If writing is now allowed,
		// the stored request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWritePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the service our playlist and asks it to play our current index, or 0
			// without a playlist. Nothing happens before the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
												audioService.getClass());

					intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are delegated to it;
				// otherwise only our playlist's cursor moves and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
										audioService.getClass());
					startService(intent);					
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
				   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
										audioService.getClass());
					startService(intent);										
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
				   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				   
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and any other mode, announcing the new state in a
				// toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
								   getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
									getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
								    getString(R.string.repeat_is_off));
					break;
				}
			}
		}
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the track position set in onCreateContextMenu; -1 marks entries not
		// created there, which go to the base class.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		else {
			final int groupId = item.getGroupId();
		    switch (groupId) {
				case TRACK_INFO_CONTEXT_MENU:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Stored for onPrepareDialog, which starts the metadata lookup when
							// dialog 3 is shown.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case RINGTONE_CONTEXT_MENU:
					if (ringtoneMenuEnabled) {
						// Setting a system sound needs two permissions, so a missing
						// write-settings permission is requested first, and the storage step
						// follows from onActivityResult. Codes 1, 2 and 3 select ringtone,
						// notification and alarm.
						if (canWriteSettings()) {
							requestWritePermission(1, trackIndex);
						}
						else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;

				case NOTIFICATION_CONTEXT_MENU:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(2, trackIndex);
						}
						else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;

				case ALARM_CONTEXT_MENU:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(3, trackIndex);
						}
						else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;

				case SHARE_CONTEXT_MENU:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String info = buildListeningText(audioItem);

							// Falls back to a listening_to text with the app name when the built
							// text is empty.
							if (info.length() == 0) {
								info = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

					default:
							switch (groupId) {
								case DOWNLOAD_PLAY_CONTEXT_MENU:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(trackIndex);
										if (audioItem != null && audioItem.isDownloadable() &&
												!audioItem.type.isLiveStream()) {
											// Each PendingIntent gets its own request code from
											// IdGenerator, so separate requests do not resolve to
											// one shared PendingIntent with old extras.
											int cachIntentRequestCode = IdGenerator.next();
											Playlist servicePlaylist = playlist;
											String title = audioItem.title;
											Intent playIntent = new Intent(
													"com.zalvania.lgunafflma.audio.action.PLAY",
													null, this, AudioService.class);
											playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX",
													trackIndex);
											playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

											if (servicePlaylist != null) {
												playIntent.putExtra(
														"com.zalvania.lgunafflma.extra.PLAYLIST_ID",
														servicePlaylist.id);
											}
											playIntent.putExtra(
													"com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
													Audio271206_PlaylistManager.getActionPrefix());
											if (title != null && !title.isEmpty()) {
												playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE",
														title);
											}
											// The play intent carries a second PendingIntent that
											// reloads this screen's playlist file, along with the
											// playlist id, the manager's action prefix and the
											// title.
											Intent loadIntent = Audio271206_PlaylistManager
													.createLoadIntent(this,
															"Audio271206_playlist.json");

											playIntent.putExtra(
													"com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
													PendingIntent.getService(this,
															IdGenerator.next(), loadIntent, 0));

											PendingIntent intent = PendingIntent.getService(this,
													cachIntentRequestCode, playIntent, 0);
											if (intent != null) {
												// With a bound cache service the download is started
												// directly; otherwise a DOWNLOAD intent with
												// AUTOPLAY true and the play PendingIntent is sent
												// to start it.
												if (cacheService != null) {
													cacheService.startDownload(
															audioItem.uri,
															false,
															true,
															intent);
												}
												else {
													Intent cacheIntent = new Intent(
															"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
															null, getApplicationContext(),
															AudioCacheService.class);
													cacheIntent.putExtra(
															"com.zalvania.lgunafflma.extra.FROM_URI",
															audioItem.uri);
													cacheIntent.putExtra(
															"com.zalvania.lgunafflma.extra.AUTOPLAY",
															true);
													cacheIntent.putExtra(
															"com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT",
															intent);
													startService(cacheIntent);					
												}
												// Leaves the inner switch, so the analytics calls
												// after it run and the method returns true at the
												// end.
												break;
											}
											else {
												Toast.makeText(this, 
														R.string.error_unable_to_start_audio_service,
														Toast.LENGTH_LONG).show();
												return true;
											}
										}
									}
									return true;

								case DOWNLOAD_CONTEXT_MENU:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(trackIndex);
										if (audioItem != null && audioItem.isDownloadable() &&
												!audioItem.type.isLiveStream()) {
											if (cacheService != null) {
												cacheService.download(audioItem.uri);
											}
											else {
												Intent intent = new Intent(
														"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class);
												intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
														audioItem.uri);
												intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY",
														false);
												startService(intent);
											}
										}
									}
									return true;

								case CANCEL_DOWNLOAD_CONTEXT_MENU:
									if (playlist != null && cacheService != null) {
										AudioItem audioItem = playlist.getItem(trackIndex);
										if (audioItem != null) {
											cacheService.cancelDownload(audioItem.uri);
										}
									}
									return true;

								case STREAM_CONTEXT_MENU:
								case PLAY_CONTEXT_MENU:
									playTrack(trackIndex);
									break;

								case PAUSE_CONTEXT_MENU:
									// Pause and stop act only when the chosen row is the current
									// track of the playlist the service is playing.
									if (audioService != null && playlist != null &&
											playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(trackIndex)) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										Intent intent = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());
										startService(intent);
									}
									return true;

								case STOP_CONTEXT_MENU:
									if (audioService != null && playlist != null &&
											playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(trackIndex)) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										Intent intent = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());
										startService(intent);
									}
									return true;

								case RESET_POSITION_CONTEXT_MENU:
									if (audioService != null && playlist != null) {
										boolean updated = false;
										// For the current track of the playing playlist, the
										// player seeks to 0 and the cached progress is reset; for
										// any other track only the cached progress is reset, which
										// needs the cache service.
										if (playlist.isSameAs(audioService.getPlaylist()) &&
												playlist.isCurrentIndex(trackIndex)) {
											audioService.startIndex = 0;
											audioService.setAutoPlay(false);
											audioService.seekTo(0);

											if (cacheService != null) {
												cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
											}
											updated = true;
										}
										else if (cacheService != null) {
											cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
											updated = true;
										}

										if (updated) {
											RecyclerView.Adapter adapter = recyclerView.getAdapter();
											if (adapter != null) {
												adapter.notifyDataSetChanged();
											}
										}
									}
									return true;

								case DELETE_CONTEXT_MENU:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(trackIndex);
										if (audioItem != null) {
											// Deletes the cached file through the bound service,
											// or through a DELETE intent when it is not bound.
											if (cacheService != null) {
												cacheService.deleteCache(audioItem.uri);
											}
											else {
												Intent intent = new Intent(
														"com.zalvania.lgunafflma.AudioCache.action.DELETE",
														null, getApplicationContext(),
														AudioCacheService.class);
												intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
														audioItem.uri);
												startService(intent);
											}
										}
									}
									return true;

								default:
									return super.onContextItemSelected(item);
							}

							getEventName();
							getActivityTitleForAnalytics();
						break;
					}
		}

		return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the player controls, wire the buttons, prepare
     * the list, restore saved state, read the auto-play request, choose the playlist source and
     * apply the initial colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio271206_activity_title);

		// The controls stub is inflated before the button lookups, which then search the resulting
		// view hierarchy.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restoredTrackInfoDialog = false;
		// Restores the values written by onSaveInstanceState under the same keys; a pending
		// trackInfoItem also counts as a restored track info dialog.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredTrackInfoDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");


			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play request is honored only on a fresh start, so a rotation does not replay
		// it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = false;

		// When the manager is not already loading: an expandable playlist is loaded asynchronously
		// and arrives by broadcast, while a fixed one is built at once from resource arrays and
		// shown. When it is loading, only the flags are recomputed and the refresh progress is
		// shown if it is expanding.
		if (!Audio271206_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
			    this, R.array.Audio271206_track_types,
			    R.array.Audio271206_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				boolean expireAlways = showingTrackInfo || restoredTrackInfoDialog;
				// A restored track info dialog passes a max age of 0; otherwise 24*60*60*1000 =
				// 86,400,000 ms, one day, the same value onRestart uses.
				loadPlaylist(expireAlways ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio271206/playlist_754182_544913_271206";

				builder = builder.fromResources(this,
						R.array.Audio271206_track_files,
						R.array.Audio271206_track_titles,
						R.array.Audio271206_track_descriptions,
						R.array.Audio271206_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();

				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(
					this, R.array.Audio271206_track_types,
					R.array.Audio271206_track_files);
				playlistExpandable = refreshNeeded;
			}

			if (Audio271206_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// Sets colors from the toolbar theme until onToolbarSwatchReady supplies the actual ones.
		applyToolbarTheme(-1);
	}

    /**
     * Builds the two managed dialogs: 3 is the indeterminate progress dialog shown while metadata
     * loads, and 2 is the track info dialog. onPrepareDialog fills or drives both each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										// Cancelling the progress dialog stops the lookup, forgets
										// the item and removes the dialog so its next showing
										// starts clean.
										if (trackInfoTask != null) {
											trackInfoTask.cancel(true);
											trackInfoTask = null;

											trackInfoItem = null;
											removeDialog(3);
										}
									}
								});

					dialog = progressDialog;
				}
				break;

				case 2:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// The inflated view is kept in trackInfoView because onPrepareDialog fills its
					// fields on every showing.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(final DialogInterface dialog, final int which) {
											showingTrackInfo = false;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public final void onCancel(final DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
							.create();
				}
				break;

				default:
					dialog = super.onCreateDialog(id);
					break;
		}

        return dialog;
	}
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
				}
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when the playlist comes from the manager; a progress request
		// made before the menu existed is replayed here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
		// The lookup is cancelled and the service reference dropped so no callback touches a
		// destroyed activity through them.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

        super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;
		switch(item.getItemId()) {
		case R.id.share:
			{
			    // Prefers the service's now-playing text unless it is the placeholder, adding the
			    // uri for downloadable items. Without a track it builds the text from the
			    // playlist's current item, and as a last resort uses the app name.
			    String audioInfo = "";
			    if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {

						audioInfo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isDownloadable()) {
						if (audioInfo.length() > 0) {
							audioInfo += " ";
						}

						audioInfo += audioItem.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					audioInfo = buildListeningText(audioItem);
				}

				if (audioInfo.length() == 0) {
					audioInfo = getString(R.string.listening_to,
											AppUtils.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
				startActivity(intent);

				result = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat entries act and report handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result=true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result=true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result=true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
			// it once the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }
	
    @Override
    protected void onPause() {
		super.onPause();

		// Persists the visible row and playback state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
		// Fills the track info dialog. The title shows a placeholder when empty; the artist,
		// album, year, stream and description sections each hide their heading, divider and text
		// when their value is empty.
		if (showingTrackInfo && trackInfoView != null) {
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				String temp;
				if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
					temp = getString(R.string.track_has_no_title);
				}
				else {
					temp = trackInfoTitle;
				}
				text.setText(temp);
			}

			{
				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text =(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
			}

			{
				View head = trackInfoView.findViewById(R.id.album_heading);
				View line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
			}

			{
				View head = trackInfoView.findViewById(R.id.year_heading);
				View line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
			}
			
			{
				View head = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);

						text.setVisibility(View.VISIBLE);
					}
				}
			}

			{
				View head = trackInfoView.findViewById(R.id.description_heading);
				View line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (head != null) {
						head.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's content has been
							// laid out, letting the saved offset apply to the filled text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}							
							});
						}
					}
				}
			}
		}
		}

		else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Starts the lookup for the progress dialog. A live stream is queried with
				// StreamInfoTask unless its uri equals lastBadHtml, in which case empty info is
				// shown at once. An asset is read through an AssetInfoTask from its opened file
				// descriptor, and any other item goes to FileMetadataTask by uri.
				if (item.type.isLiveStream()) {

					if (isDifferentFromLastBad(item.uri)) {

						trackInfoItem = item;
						StreamInfoTask.TrackCallback listener = new StreamInfoTask.TrackCallback() {
							@Override
							public final void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info, null);
							}

							@Override
							public final void onCancelled() {
								trackInfoTask = null;
								trackInfoItem = null;
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty(), null);
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, TrackInfo2.empty(), info);
						}

						@Override
						public final void onCancelled() {
							trackInfoTask = null;
							trackInfoItem = null;
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String file = item.uri;
							// The asset path is prefixed with the playlist's folder when one is
							// set; a null playlist leaves it unprefixed.
							String mediaPath = playlist != null ? playlist.folder : null;

							if (mediaPath != null && !"".equals(mediaPath)) {
								file = mediaPath + "/" + file;
							}

							AssetFileDescriptor afd = getAssets().openFd(file);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;						

							// Removal and toast are posted rather than done inline, so they run
							// after the current showDialog call has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {

										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_info));
									}
								});
							}
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {

							showToast(getString(R.string.unable_to_get_track_info));
							removeDialog(3);
						}
					});
				}
			}
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the shuffle and repeat menu entries that match the stored modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu group = item.getSubMenu();
			if (group != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = group.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu group = item.getSubMenu();
			if (group != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}

				item = group.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                                 final String[] permissions,
                                                 final int[] grantResults) {

		switch (requestCode) {
		case 1:
			// Only the first result is checked because a single permission is requested; the track
			// index comes from the pending pair stored when the request started.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, granted or not, including codes passed
		// to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;					
	}

    @Override
    protected void onRestart() {
        super.onRestart();

		// For a manager-backed playlist, an EXPANDED status expands again and a SAVED status
		// reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdLoader.refresh();
			final PlaylistStatus status = Audio271206_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    protected void onResume() {
		super.onResume();
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys here must match the reads in onCreate; the dialog's scroll offset is taken from its
		// live view only while it is showing.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }
	
    @Override
    protected void onStart() {
		
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds to the audio service with the START action unless a bind is active or pending,
		// then registers the three local broadcast receivers. Each receiver is created only when
		// null, and onStop unregisters and nulls it, so a start and stop pair never registers one
		// twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this,
									   AudioService.class);
			intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);			
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Redraws right away; until the bind completes, this shows the idle state, and
		// onServiceConnected redraws again.
		updatePlayerUi();
    }
	
    @Override
    protected void onStop() {

        super.onStop();
		
		// Saves a manager-backed playlist unless a save is already running.
		if (playlistExpandable &&
				!Audio271206_PlaylistManager.isSaving(this)) {
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopBlinking();
		hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, int iconColor) {

        // -1 means no background color was extracted, so the controls keep their current
        // background while the icon colors are still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
        }

        applyToolbarTheme(iconColor);
    }
	
    @Override
    protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Context menu group ids used by onCreateContextMenu and onContextItemSelected; the values 1,
     * 2 and 3 also appear as permission request codes, but the two sets are handled separately.
     */
    private final static int ALARM_CONTEXT_MENU = 3;
    private final static int DELETE_CONTEXT_MENU = 19;
    private final static int DOWNLOAD_CONTEXT_MENU = 12;
    private final static int DOWNLOAD_PLAY_CONTEXT_MENU = 11;
    private final static int CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
    private final static int NOTIFICATION_CONTEXT_MENU = 2;
    private final static int PAUSE_CONTEXT_MENU = 16;
    private final static int PLAY_CONTEXT_MENU = 15;
    private final static int RESET_POSITION_CONTEXT_MENU = 18;
    private final static int RINGTONE_CONTEXT_MENU = 1;
    private final static int SHARE_CONTEXT_MENU = 4;
    private final static int STOP_CONTEXT_MENU = 17;
    private final static int STREAM_CONTEXT_MENU = 14;
    private final static int TRACK_INFO_CONTEXT_MENU = 6;

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both actions
	 * are received without further handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			}

			else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
				;
			}
        }
	}	

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, takes the stored shuffle and repeat modes, is reconciled with the service and
	 * redrawn. NOT_LOADED falls back to expanding from resources, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if ("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compatibility is judged against the old playlist before it is replaced; a
				// service without a playlist counts as compatible.
				boolean enabled = false;
				if (audioService != null) {
					boolean isCompatible = true;

					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isCompatible = servicePlaylist.isSameAs(playlist);
					}

					enabled = isCompatible;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio271206_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();
					if (enabled) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// Restarts blinking when the service is paused on the newly loaded playlist,
					// matching onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}

			else if ("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving or redrawing the player bar, and it
				// always hides the refresh progress, even when no playlist was published.
				boolean enabled = false;
				if (audioService != null) {
					boolean isCompatible = true;

					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isCompatible = servicePlaylist.isSameAs(playlist);
					}

					enabled = isCompatible;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio271206_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (enabled) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}

			else if ("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {;}
			else if ("com.zalvania.lgunafflma.Audio271206.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string is parsed back into PlaylistStatus; only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
						;
						break;
					}
				}
			}
        }
	}

	/**
	 * Updates the player bar from the audio service's broadcasts. Every action is ignored unless
	 * the service is playing this playlist, so another screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (!isPlayingPlaylist) {
				return;
			}

			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
				// Preparing shows the new now-playing text and the pause button and resets
				// progress to 0:00 before playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped resets progress and buttons and blanks the title unless it already shows
				// the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing redraws the whole bar, which also restarts the once-per-second progress
				// updater.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				}

				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String text = TimeFormatter.format(progress);
					setCurrentTimeText(text);
				}
			}

			else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder, and a stopped service blanks a real title
				// instead of showing the new text.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {

						titleText = "";
					}
				}
				setTrackTitle(titleText);
			}

			else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
				;
			}

			else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and stays until a later state or title
				// broadcast changes it.
				String statusMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
	}
}
