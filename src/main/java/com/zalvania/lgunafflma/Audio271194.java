/*
 * Shows a playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService while keeping the list, its shuffle and repeat modes, and cached downloads in step
 * with it. onCreate either builds the list from resource arrays or asks
 * Audio271194_PlaylistManager to load or expand it. The manager's answer comes back as a local
 * broadcast that replaces the playlist field and hands the list to the service. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service state reaches the
 * controls through onServiceConnected and those broadcasts. Row context menus offer track info,
 * sharing, downloads and setting a track as a system sound after permission checks.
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
 * Registers itself as the click listener of the control buttons. Through refreshList it is also
 * the item-click and context-menu listener of the PlaylistAdapter, so taps on controls, taps on
 * rows and row menu choices all arrive in methods of this class.
 */
public class Audio271194 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Showing
	 * DIALOG_OBTAINING_TRACK_INFO is what starts a metadata fetch, because onPrepareDialog
	 * launches the task for gettingTrackInfo.
	 */
	private static final int DIALOG_OBTAINING_TRACK_INFO = 3;

	// Request codes
	private static final int REQUEST_PERMISSION_WRITE_RINGTONE = 1;
	/**
	 * These three values are both the sound type passed to setSoundWithPermission and the request
	 * code given to requestPermissions. That lets onRequestPermissionsResult tell from the code
	 * alone which RingtoneManager type to set.
	 */
	private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_WRITE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and resumes
	 * the pending sound request once Settings.System.canWrite holds.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Maximum age of a stored expanded playlist (one day)
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Context menu groups
	private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * onCreateContextMenu in this class adds items of the ringtone, notification, alarm, share and
	 * track-info groups only. onContextItemSelected also handles the groups from here on, and in
	 * each case reads the track index from the item id.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY2 = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SKIP = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	// Saved instance state keys
	private static final String SHOWING_INFO_SAVE = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_SAVE = "LastBad7Html";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The track-info fields
	 * are kept so that a recreated activity can refill the info dialog from them in
	 * onPrepareDialog.
	 */
	private static final String INFO_ITEM_SAVE = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_SAVE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_SAVE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_SAVE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_SAVE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_SAVE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_SAVE = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_SAVE = "TrackInfoScrollY";

	private static boolean sFlag = true;

	// Parent checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. refreshControls
	 * and the service receiver compare it with the no_track string to decide whether to overwrite
	 * or blank the title.
	 */
	private String statusText;

	// Audio service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is captured in
	 * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo for a fresh result
	 * and applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_OBTAINING_TRACK_INFO is shown and
	 * cleared when a result arrives or the fetch is cancelled. A non-null value is saved in the
	 * bundle and makes onCreate treat the start as restoring track info.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task, kept so that cancelling the progress dialog or onDestroy can cancel it;
	 * null while no fetch runs.
	 */
	MetadataTask metadataTask;
	/**
	 * URL compared by isNewUrl. A live stream whose uri equals it gets an empty info result at
	 * once instead of a new StreamInfoTask. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays hold entries that Playlist.isExpandable accepts. It decides
	 * whether onCreate loads through the manager, whether onStop saves the playlist file, and
	 * whether onRestart reloads or re-expands the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList starts track 0 if the service is stopped or paused on
	 * another list, and onServiceConnected starts it without that check. autoPlayTrack takes
	 * precedence in both places, and onCreate sets this flag false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	// UI components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, set in onCreateOptionsMenu only while needRefreshAction is true.
	 * While it is null, startRefreshSpin records startProgressWhenReady instead of expanding the
	 * action view.
	 */
	private MenuItem refreshItem;

	// Start refresh progress once the refresh action is available
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
	 * is carried across recreation in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen. onPrepareDialog fills the dialog
	 * only when it is set, and onCreate passes an age of 0 to loadPlaylist when this flag or a
	 * pending fetch was restored.
	 */
	boolean showingTrackInfo;

	// Playlist
	private Playlist playlist;
	private ServiceHolder playerSession;

	/**
	 * Views looked up lazily with findViewById and cached here. onStop clears seekBar and
	 * trackTitleView so that the next lookup finds the current instances, and refreshControls
	 * looks the seek bar up again on every call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource id of the app name used in the fallback share text; it stays -1 until
	 * onCreate resolves it.
	 */
	int titleId = -1;
	/**
	 * A sound request that waits on a dialog, the settings screen or a permission prompt. Both
	 * fields are -1 while nothing waits, and they are reset together once the request completes,
	 * is declined or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and for inactive indicators. Both fields start at the same value,
	 * and applyThemeColor replaces them from the toolbar theme or from the color that
	 * onToolbarSwatchReady passes in.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set in onServiceConnected and serviceBinding when bindService is called.
	 * onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which row menu entries are added and whether a selected entry acts.
	 * showShareIcon decides whether the share action stays in the options menu.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareIcon = true;
	/**
	 * Visibility that the blink runnable gives the current-time view on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread's looper. Fetch callbacks route their dialog work through it.
	 */
	private final Handler handler = new Handler();

	// Orientation tracking
	private int rotation = -1;
	/**
	 * Track to start, taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * read only on a fresh start and reset to -1 once onServiceConnected or refreshList has
	 * handled it.
	 */
	private int autoPlayTrack = -1;

	// Connect to AudioService
	private ServiceConnection playerConnection = new ServiceConnection() {
		// When the player service connects, the controls are refreshed first. Then the activity's
		// list and the service's list are reconciled, a pending autoplay runs, and the mode icons
		// are set from the stored preferences.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If get() yields null, audioService
			// stays null and the playlist and autoplay steps below are skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshControls();
			isProgressFrozen();
			// A paused player of this list stops the time display from blinking.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				stopBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it. If that list is the same
				// as the activity's, the activity adopts the service's instance, so the current
				// index and state come from the service; a different list is left alone. Only an
				// empty or missing service list is replaced by the activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(shouldRefresh());
						shouldRefresh();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(shouldRefresh());
				}
				shouldRefresh();
				// An explicit AutoPlayTrack wins over autoPlayPending. Unlike refreshList, this
				// does not check whether the service is already playing something else.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Supplies audioCacheService, which the download, cancel, skip and delete menu actions and
	 * CacheSyncTask use. While it is null, those actions either do nothing or start
	 * AudioCacheService with an intent instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.preloadCache("Audio271194_cache.dat");
			shouldRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playerSession = null;
			shouldRefresh();
		}
	};

	// Toggles the current time display
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each tick flips currentTimeView between visible and invisible and toggles blinkVisible,
		// so successive ticks alternate. Nothing happens before the view has been looked up.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service reports playing, so the loop ends by
		// itself after a pause or stop. With no seek bar, as after onStop, it does not repost. A
		// position of -1 shows as 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressFrozen();
			}
		}
	};

	/**
	 * Builds the share line for one row. A non-empty title gets the non-empty album, artist and
	 * year in parentheses, in that order and comma separated, and a downloadable item then gets
	 * its uri after a space. For example, title Song with only artist Band gives Song (Band).
	 * Without a title the uri alone is used, and with neither an empty string goes into the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isDownloadable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				shareText = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				shareText = item.uri;
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Second step of setting a system sound, run after write-settings access has been checked. It
	 * records the request and then does one of three things: shows a rationale dialog, asks for
	 * WRITE_EXTERNAL_STORAGE with the type as request code, or, when storage access is already
	 * granted, maps the type to a RingtoneManager type, calls setRingtone and clears the pending
	 * request.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining clears the pending request, so nothing is left
										// waiting for a permission result.
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The pending type is the request code.
										// onRequestPermissionsResult chooses the sound type from
										// it and takes the row from pendingItemIndex.
										ActivityCompat.requestPermissions(Audio271194.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case REQUEST_PERMISSION_WRITE_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_WRITE_NOTIFICATION:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_WRITE_ALARM:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read Audio271194_playlist.json, passing the age limit
	 * as an extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent playlistIntent = new Intent(
				"com.zalvania.lgunafflma.Audio271194.PlaylistManager.action.LOAD",
				null, this, Audio271194_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
				"Audio271194_playlist.json");
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * Fills the track-info fields for the dialog. The empty check compares by reference, so only
	 * the instance that TrackInfo2.empty() returns counts as no data. Artist, album and year
	 * come from a file's tags; without them those dialog sections stay hidden. The description always comes from
	 * the item.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 result, TrackInfo tags) {
		String trackSummary;
		if (result != null && result != TrackInfo2.empty()) {
			// With a non-empty song title, the dialog title becomes the item title, two line
			// separators and then the song title. The summary puts online state, current and
			// unique listeners, peak listeners, maximum listeners and bitrate on five lines.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0) ?
					item.title + separator + separator + result.getSongTitle() :
					item.title;
			trackSummary =
					getString(result.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							separator +
							getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners) +
							separator +
							getString(R.string.metadata_peak_listeners,
									result.peakListeners) +
							separator +
							getString(R.string.metadata_max_listeners,
									result.maxListeners) +
							separator +
							getString(R.string.metadata_bitrate,
									result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackSummary = "";
		}
		trackInfoShoutcast = trackSummary;
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch callbacks and from the error paths. The task and the pending item are
	 * cleared at once, while the dialog swap is posted to the handler. The posted runnable removes
	 * the progress dialog, stores the fields, resets the scroll and sets showingTrackInfo before
	 * showDialog, because onPrepareDialog fills the view only when that flag is set.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_OBTAINING_TRACK_INFO);
					applyTrackInfo(item, result, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes get the plain shuffle drawable in the inactive tint. SHUFFLE
	 * keeps the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, shuffling them on
	 * SHUFFLE. The service's list is shuffled only when there is no activity list or the service's
	 * list does not match it. The mode name is committed under PLAYLIST_MODE, which getShuffleMode
	 * reads back, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, ALL_TRACKS and unknown modes share the repeat drawable and differ by tint: inactive for
	 * OFF and active for ALL_TRACKS. ONE_TRACK swaps in the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and to the activity's list, redraws the icon and
	 * commits the mode name under REPEAT_MODE for getRepeatMode. A null or empty message shows no
	 * toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on which to tell OK from Cancel.
	 * Dismissing the dialog with back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while the given playing flag holds and the service is playing
	 * this screen's list. In every other case the play button shows, so playback of another list
	 * leaves this screen showing play.
	 */
	private void updatePlayPause(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isPlaybackEnabled() {
		return true;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's cache path for that name.
	 */
	private boolean isCachedFile(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * False for a null url or for one equal to lastBadHtml. While lastBadHtml is null, every
	 * non-null url counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * First step of setting a system sound when Settings.System.canWrite is false. On OK, the
	 * system write-settings screen for this package opens with REQUEST_WRITE_SETTINGS, and the
	 * pending request is kept for onActivityResult. Cancel, any other button and dismissal clear
	 * it.
	 */
	private void requestWriteSettings(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Passes the newly loaded playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different list object that does not match the new list, the
		// service is left untouched. Otherwise the current track carries over. The service's index
		// is kept when it still points at the playing item in the new list. If not, the playing
		// item is looked up there by identity, then by URL. An index is applied only when it is
		// valid. The player state always follows the service's.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Every path that reaches this line hands the new list to the service, including the
			// case where the service held no list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the toast already made instead of
	 * creating another one. Null or empty messages are ignored.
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

	private static boolean isProgressFrozen() {
		return false;
	}

	/**
	 * A color of -1 takes the primary color of the toolbar theme, and leaves activeColor unchanged
	 * if no such theme is set. The inactive tint is then derived from activeColor through the
	 * toolbar theme, or equals it when there is no theme. Transport buttons and the time and title
	 * texts get the active tint, and the shuffle and repeat indicators get the inactive one until
	 * the mode icons recolor them.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	// Prepare intent for, and start, SetRingtoneService
	private void setRingtone(int index, int type) {
		// Checks run in this order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and for ringtones a phone radio. Each failure ends in a long toast.
		// Success starts SetRingtoneService with the item, the playlist folder and the
		// RingtoneManager type, and its replies go to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private static boolean isNowPlayingUpdate() {
		return true;
	}

	/**
	 * Makes index current in the activity's list. Then, if the adapter has an item at that index
	 * and the service is known, it gives the list to the service with autoplay off and sends a
	 * play intent with TRACK_INDEX. Clearing trackTitleView makes the next refreshControls look
	 * the view up again and write the service's now-playing text. When not yet bound, the same
	 * intent binds the service and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static boolean shouldRefresh() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Label for a RingtoneManager type, used in toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three type constants.
	 */
	private String getTypeLabel(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Records statusText before touching the view, so the title survives in the saved state even
	 * while the view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Expand the playlist in the playlist manager service
	private void expandPlaylist() {
		// Stores a playlist built by the expander, with the current modes and this class name as
		// id, as the manager's current playlist. It then sends EXPAND with the resource array ids
		// and the file name and asks the manager to save after expanding. The spinner runs until a
		// PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, stops it.
		Intent playlistIntent = new Intent(
				"com.zalvania.lgunafflma.Audio271194.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio271194_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271194/playlist_754182_544913_271194";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio271194_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271194_track_files);
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271194_track_titles);
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271194_track_descriptions);
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271194_track_types);
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
				"Audio271194_playlist.json");
		playlistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpin();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the list into it, then scrolls to
	 * the listIndex saved by savePosition, or 0 when none was saved. A pending autoplay starts
	 * only if the service is stopped, or paused on another list. For example, with AutoPlayTrack 3
	 * while the service plays a different list, nothing starts and the request is still dropped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio271194));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. The list position lives
	 * apart from it, in the file returned by the activity's own getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored name, defaulting to OFF, decides the mode. valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode rv = null;
		if (prefs != null) {
			rv = Playlist.RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (rv == null) {
			rv = (playlist != null) ? playlist.repeatMode :
					(audioService != null) ? audioService.getRepeatMode() :
							Playlist.RepeatMode.OFF;
		}
		return rv;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default. onClick
	 * and onPrepareOptionsMenu rely on it to read back the mode that setShuffleMode stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode rv = null;
		if (prefs != null) {
			rv = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (rv == null) {
			rv = (playlist != null) ? playlist.shuffleMode :
					(audioService != null) ? audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL;
		}
		return rv;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, so refreshList can
	 * scroll back to it. It also stores the list's player state name and current index. It runs in
	 * onPause and before a refresh.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Most control logic hinges on this check: the service is known, a list is loaded, and the
	 * service's list is the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * On API 23 and later, writing system settings needs the user's grant through the settings
	 * screen. On older versions it counts as available.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. A reported PHONE_TYPE_NONE is what
	 * counts as no telephony; it hides the ringtone entry and makes setRingtone refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Start the refresh progress now, or once the refresh action exists
	private void startRefreshSpin() {
		// startProgressWhenReady is read by onCreateOptionsMenu, which starts the spinner as soon
		// as it has the refresh item.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Zeroes the seek bar and the current-time label, looking the seek bar up again if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Update UI
	private void refreshControls() {
		// If the layout has no seek bar, nothing happens. When the service plays this list, the
		// bar is enabled, its maximum is set to the duration, the position and times are filled
		// in, the updater is scheduled while playing and the seek listener is installed. Otherwise
		// the controls fall back to the no_track state, the time display blinks and the rows are
		// rebound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten from the service only when the view must be looked up
					// again, no text was set yet, or the text is no_track, so a newer title from a
					// broadcast is not overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String label;
					if (pos != -1) {
						seekBar.setProgress(pos);
						label = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						label = "0:00";
					}
					setCurrentTime(label);
					int duration = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar bar,
														  int progress, boolean fromUser) {
								// Seek only for changes made by the user
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						});
				updatePlayPause(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlink();
			// Rows are rebound so they are drawn against the new player state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current list through the manager's static slot and then sends SAVE with the
	 * file name. setCurrentPlaylist runs before startService, so the list is in place when the
	 * request is sent.
	 */
	private void savePlaylistFile() {
		Intent savePlaylistIntent = new Intent(
				"com.zalvania.lgunafflma.Audio271194.PlaylistManager.action.SAVE",
				null, this, Audio271194_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
				"Audio271194_playlist.json");
		Audio271194_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void stopBlink() {
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	/**
	 * Blinking starts only once the time view has been found, and the view is made visible as
	 * blinking begins.
	 */
	private void startBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A negative index is ignored; any other index goes to playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track-info entry and the item-title header appear only for a non-null item, and the
	 * ringtone entry also needs a phone radio. Each entry's item id is the row index, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, index,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && hasTelephony()) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index,
						0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, index,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, index,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271194_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, if writing is now allowed and a request is
	 * pending, the storage-permission step runs with it. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service the current index of this list, or 0 without a list, and does nothing
	 * while audioService is null. Previous and next go to the service only when it plays this
	 * list; otherwise they move this list's own index and rebind the rows. Shuffle toggles, and
	 * repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The list is handed to the service before the play intent, so TRACK_INDEX
					// refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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

	// Context menu item handling; the item id is the track index
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no row index and is passed to super.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the fetch.
		if (groupId == AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					gettingTrackInfo = item;
					showDialog(DIALOG_OBTAINING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
				if (showRingtone) {
					// Each sound type first needs write-settings access and then storage access,
					// which setSoundWithPermission handles.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_WRITE_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_WRITE_RINGTONE, index);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
				if (showNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, index);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_WRITE_NOTIFICATION, index);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_ALARM:
				if (showAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_WRITE_ALARM, index);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_WRITE_ALARM, index);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_SHARE:
				if (showShare) {
					// A missing playlist or a null item shows an error toast, and no share chooser
					// is started.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String shareText = describeTrack(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppUtils.getAppName(this, titleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Download the track, then play it via the pending intent
						int requestCode = IdGenerator.next();
						// The play intent carries the row index, player type 0, this list's id,
						// the manager prefix, the title when it is non-empty, and a pending intent
						// that loads the playlist file.
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
								Audio271194_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
						}
						Intent loadIntent = Audio271194_PlaylistManager.createLoadIntent(this,
								"Audio271194_playlist.json");
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// With flag 0, a PendingIntent matches an existing one on action,
						// component and request code but not on extras. Fresh request codes from
						// IdGenerator therefore keep this track's extras from being replaced by
						// those of an older PendingIntent.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound, the download starts directly with the
						// autoplay intent. Otherwise a DOWNLOAD intent with AUTOPLAY true carries
						// the same intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							// Start the cache service with the download request
							Intent cacheIntent = new Intent(
									"com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one this selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_PLAY:
			case AUDIO_CONTEXT_MENU_GROUP_PLAY2:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current item of the list the service
				// is playing, so choosing them on another row has no effect.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_SKIP:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing row the player also seeks to 0. For any row, the stored
					// progress for its uri is reset to 0 when the cache service is bound, and the
					// rows are rebound only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case AUDIO_CONTEXT_MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
						} else {
							// Start the cache service with the delete request
							Intent cleanIntent = new Intent(
									"com.zalvania.lgunafflma.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cleanIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
							startService(cleanIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Order matters here. The controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView is set up before any refreshList. Saved state is restored before the playlist
	 * is loaded, because the restored track-info flags choose the load age and playlistExpandable
	 * may come from the bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio271194_activity_title);

		// Configure controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of one set on
			// the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (titleId == -1) {
			titleId = AppUtils.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Recreating activity; restore track info state
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_SAVE);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_SAVE);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(INFO_ITEM_SAVE);
			// A fetch that was still running also counts as restoring track info.
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_SAVE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_SAVE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_SAVE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_SAVE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAVE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAVE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_SAVE, 0);

			// Restore UI elements
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Autoplay extras are read only on a fresh start, so a recreation does not start the
		// requested track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, an expandable list is loaded from the saved file, and a plain
		// one is built here from the resource arrays and shown at once. If the manager is already
		// loading or expanding, a fresh start only recomputes expandability, and an expansion in
		// progress restarts the spinner.
		if (!Audio271194_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio271194_track_types,
					R.array.Audio271194_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A shown or restored info dialog passes 0 instead of the one-day limit.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271194/playlist_754182_544913_271194";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio271194_track_files,
						R.array.Audio271194_track_titles,
						R.array.Audio271194_track_descriptions,
						R.array.Audio271194_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment keeps the refresh action only for expandable lists, as
				// the idle branch above does.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio271194_track_types,
						R.array.Audio271194_track_files);
			}
			if (Audio271194_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
		// a color.
		applyThemeColor(-1);
	}

	/**
	 * The info dialog's view is stored in trackInfoView; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. Closing the dialog with OK or cancel clears
	 * showingTrackInfo, so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_OBTAINING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch with interruption and
				// removes the dialog, so the next request builds it again. With no task running,
				// the cancel only closes it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_OBTAINING_TRACK_INFO);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is pinned to the action bar when showShareIcon is set. The refresh item is
	 * kept only while needRefreshAction holds, and a spinner requested before the menu existed
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareIcon) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// Stopped here, not in onStop, since onServiceConnected does not start the blinking again.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean rv = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				rv = true;
				break;

			case R.id.refresh:
				// The position is saved first because expansion replaces the list and refreshList
				// scrolls back to the saved row.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rv = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rv = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rv = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rv = true;
				}
				break;

			case R.id.share:
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// and appends the uri of a downloadable current item. Without a track, it
				// describes this list's current item. With no text at all, it falls back to the
				// app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isDownloadable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, titleId));
				}
				// Show share dialog
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				rv = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				rv = true;
				break;
		}
		if (!rv) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here records the scroll row before the activity may be stopped or recreated.
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Runs before each showDialog. For the info dialog, each section's heading, divider and text
	 * show only for a non-empty value, and the title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the previous scroll position
						final ScrollView scroll =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posting lets the ScrollView lay out its new text before it scrolls
							// to the saved offset.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_OBTAINING_TRACK_INFO) {
			// Live streams use StreamInfoTask, unless the URL failed before, in which case an empty
			// result is shown at once. Asset items are read from the app's assets, and anything
			// else goes to FileMetadataTask. Every path ends in showTrackInfo.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						gettingTrackInfo = item;
						StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback() {
							@Override
							public void onTrackInfo(TrackInfo2 result) {
								showTrackInfo(item, result, null);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						metadataTask = streamTask;
						// The task is kept in metadataTask, so cancelling the progress dialog can
						// stop it.
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty(), null);
					return;
				}
				gettingTrackInfo = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, null, info);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask artworkTask = new AssetInfoTask(callback);
					metadataTask = artworkTask;
					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A playlist folder prefixes the asset path: folder music and uri a.mp3
						// open music/a.mp3. With a missing or empty folder, the uri is used as it
						// is.
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackInfo2.empty(), null);
								}
							});
						}
					}
					return;
				}
				FileMetadataTask remoteTask = new FileMetadataTask(callback);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item, the progress dialog is removed in a posted runnable, so the
			// removal happens after showDialog has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_OBTAINING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared, so changes made with the control buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set checked state of shuffle mode and repeat mode menu items
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				int id =
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code picks the sound type and pendingItemIndex picks the row. The pending
	 * request is cleared after any result, granted or not, and codes of other requests go to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_WRITE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_WRITE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * After returning from the background, an expandable list is refreshed according to the
	 * manager's status. EXPANDED runs expansion again, and SAVED reloads the file with the one-day
	 * limit; any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio271194_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

	/**
	 * retainingConfig marks a configuration change in progress and is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows. Otherwise the key is not
	 * written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfo != null) {
			bundle.putParcelable(INFO_ITEM_SAVE, gettingTrackInfo);
		}
		bundle.putString(LAST_BAD_HTML_SAVE, lastBadHtml);
		bundle.putBoolean(SHOWING_INFO_SAVE, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y_SAVE, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE_SAVE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM_SAVE, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST_SAVE, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR_SAVE, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST_SAVE, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION_SAVE, trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binding goes through a START intent with player type 0 unless a bind is already made or
	 * pending. Each receiver is registered only when its field is null, which onStop restores, so
	 * start and stop stay paired. refreshControls at the end shows the no-track state if the
	 * service is not bound yet, and onServiceConnected refreshes the controls again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to audio service
			Intent startIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Watch for updates from playback service
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Watch for updates from set ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Watch for updates from playlist service
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshControls();
	}

	/**
	 * The playlist file is saved only for expandable lists and only when the manager is not
	 * already saving or expanding. After unbinding, the receivers are unregistered and their
	 * fields cleared so that onStart registers new ones, and the cached views are dropped.
	 * audioService keeps its reference until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist file if handling expanded list
		if (playlistExpandable && !Audio271194_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service
		if (serviceBound) {
			unbindService(playerConnection);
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged. The primary color, -1
	 * included, goes to applyThemeColor, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(primaryColor);
	}

	// React to user sending app to background
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Broadcast receiver for ringtone setting service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Playlist manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED replace the activity's list with the manager's current list, keeping
		 * the stored shuffle and repeat modes over the loaded ones, sync it into the service,
		 * redraw and reapply the icons. LOADED also saves the file back, and EXPANDED stops the
		 * spinner, as does an ERROR_EXPANDING error. NOT_LOADED falls back to expansion, whose
		 * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is decided before the list is replaced. The service is updated again below
				// only when it is known and holds either no list or the same list as the old one,
				// so a service playing another list keeps it.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio271194_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if (updateService) {
						// updateService is false whenever audioService is null, so the service is
						// set here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlaybackEnabled();
					refreshControls();
					isProgressFrozen();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						stopBlink();
					}
					shouldRefresh();
				}
			} else if ("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio271194_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldRefresh();
				}
				stopRefreshSpin();
			} else if ("com.zalvania.lgunafflma.Audio271194.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldRefresh();
		}
	}

	// Broadcast receiver to update UI
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped while the service plays another list, so this screen follows
		 * only its own playback. A state change updates the buttons, the blinking and the title,
		 * and then rebinds the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a PlayerState constant.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing already shows the pause button and resets the position before any
					// audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// A stopped player blanks the title unless it already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPause(false);
						startBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing goes through refreshControls, which reads the duration and position
					// and starts the progress updater.
					case Playing:
						isPlaybackEnabled();
						refreshControls();
						updatePlayPause(true);
						startBlink();
						break;

					// Pausing stops the blinking that preparing and playing started.
					case Paused:
						updatePlayPause(false);
						stopBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int currPosn = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currPosn);
					setCurrentTime(TimeFormatter.format(currPosn));
				} else {
					isProgressFrozen();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingUpdate();
				String nowInfo = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the player is stopped and the title is not
				// no_track. Empty or missing text shows no_track.
				if (nowInfo != null && nowInfo.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowInfo = "";
					}
				} else {
					nowInfo = getString(R.string.no_track);
				}
				setTrackTitle(nowInfo);
			} else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String messageString = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (messageString != null) {
					setTrackTitle(messageString);
				}
			}
		}
	}

	// Synchronizes the cache states of the playlist items
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, as doInBackground reads it without a check. A run
		 * reconciles each playlist item's cache record with the cached files and the network state
		 * and returns whether anything changed. onPostExecute rebinds the rows only in that case.
		 */
		Audio271194 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean rv = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// networkCacheEnabled comes from the Wi-Fi state and autoCache from
				// NetworkUtils.canDownload; both are read once per run.
				boolean networkCacheEnabled = NetworkUtils.isWifiConnected();
				boolean autoCache = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, and isCurrentPlaylist keeps every row out of the playing-state
					// branch below.
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isItemPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A saved item stays saved only while Wi-Fi is connected and its
								// cached file exists. A downloaded item becomes saved under the
								// same two conditions and is reset to NONE otherwise.
								if (cacheItem.saved) {
									if (!(networkCacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(url, false);
										rv = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									rv = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// When downloading is allowed, a queued item is fetched if it is
								// downloadable and not live. Otherwise a PLAYING or STREAMING
								// record for a row that is not the service's current item is set
								// to STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									// Start downloading item
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isItemPlaying)) {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									rv = true;
								}
							}
							// The playing row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left untouched when neither
							// holds.
							if (isCurrentPlaylist && isItemPlaying) {
								// Update playing item state
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, playingState);
								rv = true;
							}
						}
					}
				} else {
					// Without a known player, only the saved and downloaded reconciliation runs,
					// and items in other states are skipped.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.saved) {
									if (networkCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								}
								rv = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(rv);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// Rows are rebound only when a record changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				// Cache changed; update list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
