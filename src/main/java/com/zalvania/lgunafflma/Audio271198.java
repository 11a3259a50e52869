/*
 * Shows a fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. From a track's context menu the user can make it the ringtone, notification or
 * alarm sound, share it, or read its metadata in a dialog. onStart binds the player service and
 * registers three local broadcast receivers, and onStop undoes each of these, so the two methods
 * must stay paired. The playlist is built straight from resource arrays or comes from
 * Audio271198_PlaylistManager, a service that loads, expands and saves it and reports back through
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and copied into
 * both the local playlist and the service's playlist. The UI follows playback through
 * AudioServiceReceiver broadcasts and a one-second polling runnable that moves the seek bar.
 */
package com.zalvania.lgunafflma;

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
 * Acts as its own click listener for the transport buttons, its own row-click listener and its own
 * context-menu builder for the playlist adapter. The context menu encodes the chosen action in the
 * menu group id and the track index in the item id.
 */
public class Audio271198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private static boolean ready = true;
	/**
	 * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
	 * the share actions use it for their fallback text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private int rotation = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when onCreateOptionsMenu removed it because
	 * needRefreshAction was false. show/hideRefreshProgress expand or collapse it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh progress was requested before refreshItem existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * True when the resource playlist must be expanded through the playlist manager service. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHolder pendingConnection;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels this task and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission. It doubles as the
	 * runtime permission request code. -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index that goes with pendingPermissionType. Both fields live through the confirm
	 * dialog, the system settings screen and the permission result, and every path sets both back
	 * to -1.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType uiStyle = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Fallback tint for active controls until applyThemeColors replaces it with the theme colour
	 * or a toolbar swatch colour.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
	 * it from activeColor.
	 */
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true once onServiceConnected has run. serviceBinding is true from the
	 * bindService call until onStop. Together they stop onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and updatePlayerUi and the receiver compare it with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready. It is always
	 * reset to false in onCreate, so it only becomes true if other code sets it.
	 */
	private boolean autoPlayPending;
	/**
	 * Flags that control which context-menu and action-bar entries appear. All start enabled and
	 * nothing in this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Phase of the pause blink. It flips on every blinker tick.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows the time label if the last tick hid it, and hides it otherwise.
		// stopBlinking makes it visible again so it is never left hidden.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread. Posts from the metadata task callbacks
	 * therefore run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1
	 * for none. Whichever runs first, onServiceConnected or refreshList, consumes it and resets it
	 * to -1 so the track plays at most once.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * Metadata shown by the track info dialog (id 2). showTrackInfo fills these fields,
	 * onPrepareDialog reads them, and onSaveInstanceState keeps them so the dialog can be rebuilt
	 * after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description. It is captured on save and reapplied by
	 * a posted scrollTo once the dialog has laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose metadata is being fetched while the progress dialog (id 3) is shown. It is
	 * parcelled into the instance state so a recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
	 * it with interruption.
	 */
	MetadataTask pendingTask;
	/**
	 * Value isNewErrorPage compares stream URIs against. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Receives the bound AudioService and joins the service's playlist with this screen's
	 * playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes through a reference held by the binder. The code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls before the playlist sync below, because onStart showed them
			// disabled until a service existed.
			updatePlayerUi();

            // Resumes the pause blink after a rebind, matching what onStop stopped.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist equal to this one, the screen
            // adopts the service's instance so both share one current index and state. If the
            // service holds nothing, it receives this playlist. A non-empty but different service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        // startIndex is reset to 0 and autoplay turned off each time the service
                        // gets or keeps this playlist, so the service does not start playing on
                        // its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track given by the launching intent takes precedence over the generic pending
                // autoplay of track 0. Both flags are cleared so neither fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences rather than from the service,
            // because the preferences are what setShuffleMode and setRepeatMode persist.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Receives the cache service that tracks download and playback state per URI.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
            // Switches the service to the shared cache file first, then preloads this screen's own
            // cache file. The order the calls are made in is the order the service receives them.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271198_cache.dat");
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Forgets any pending connection record when the cache service goes away.
			pendingConnection = null;
		}
	};
	/**
	 * Polls the service once per second while it plays, moving the seek bar and the elapsed-time
	 * label. It reschedules itself only while isPlaying() is true, so it stops on pause or stop,
	 * and updatePlayerUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when it has no position. The label then reads "0:00" and
				// the bar is given -1, which ProgressBar clamps to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item, wrapped in the listening_to format string. Album, artist
	 * and year are appended in brackets in that order, skipping empty ones. Example: title "Song",
	 * album "A", no artist, year "1999" gives "Song (A, 1999)". A downloadable item also gets its
	 * URI after a space. With no title the label is the URI alone. With a null item the label is
	 * empty but the format string still wraps it.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				// The item's year field is shown in the bracket's third slot.
				String shoutcast = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast) {
					trackLabel = title + " (";
					if (hasAlbum) {
						trackLabel += album;
						if (hasArtist) {
							trackLabel += ", " + artist;
						}
						if (hasShoutcast) {
							trackLabel += ", " + shoutcast;
						}
					} else if (hasArtist) {
						trackLabel += artist;
						if (hasShoutcast) {
							trackLabel += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						trackLabel += shoutcast;
					}
					trackLabel += ")";
				} else {
					trackLabel = title;
				}
				// The URI is appended only in the branch where there is a title. The no-title
				// branch already uses the URI as the whole label.
				if (audioItem.isDownloadable()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Second step of setting a system sound, entered once WRITE_SETTINGS is available. It stores
	 * the menu group and track, then makes sure external storage may be written. If permission is
	 * already granted it calls setSystemSound at once. Otherwise it asks for the permission, with
	 * an explanation dialog first when Android says one should be shown, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void prepareSystemSound(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The menu group is passed as the request code, so
								// onRequestPermissionsResult can tell ringtone (1), notification
								// (2) and alarm (3) apart.
								ActivityCompat.requestPermissions(Audio271198.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request
								// so a later permission result cannot act on a stale track.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Maps menu groups to the type codes setSystemSound and getTypeLabel expect: 1 to 1, 2
			// to 2, 3 to 4.
			switch (type) {
				case 1:
					setSystemSound(pendingTrackIndex, 1);
					break;
				case 2:
					setSystemSound(pendingTrackIndex, 2);
					break;
				case 3:
					setSystemSound(pendingTrackIndex, 4);
					break;
			}
			// The request is finished, so both pending values go back to -1.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step of setting a system sound when the app cannot yet modify system settings. After
	 * confirmation it opens the system MANAGE_WRITE_SETTINGS screen for this package with request
	 * code 50. onActivityResult then resumes with prepareSystemSound if the permission was
	 * granted.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton. Back or an outside tap
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load this screen's playlist JSON file. maxAge is passed
	 * on in milliseconds; onCreate and onRestart use 86400000 (24 hours), and onCreate uses 0 when
	 * track info was open or being fetched. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.zalvania.lgunafflma.Audio271198.PlaylistManager.action.LOAD", null, this, Audio271198_PlaylistManager.class);
		loadIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271198_playlist.json");
		loadIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271198_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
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
		// Delegates to the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the permission is now
	 * granted and a request is still pending, the flow continues with the storage-permission step.
	 * Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					prepareSystemSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport bar. Play hands this playlist to the service and starts its play
	 * action. Pause and stop are sent as service actions. Previous and next go to the service when
	 * it holds this playlist, and otherwise only move the local playlist cursor. The shuffle and
	 * repeat indicators step through their modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always re-hands this playlist to the service, so it plays from this
					// screen's list even if another list was loaded. The track is the playlist's
					// current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
					startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service does not hold this playlist, previous and next only move the
				// local selection and redraw the list. Nothing starts playing.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap always ends in SEQUENTIAL
				// or SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode) {
					case OFF:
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
	public void onCreateContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// The track-info entry is only added when the item exists, because it needs the
				// item's title for the header.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone radio.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context-menu choice by group id, with the item id as the playlist index. Groups
	 * 1 to 3 check WRITE_SETTINGS before the storage step. Group 4 shares the built label. Group 6
	 * fetches metadata. Groups 11 to 19 download, cancel, play, pause, stop, rewind or delete
	 * cached audio. Any other group, or item id -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int group = menuItem.getGroupId();
			if (group != 6) {
				Intent intent = null;
				switch (group) {
					case 1:
						if (ringtoneMenuEnabled) {
							// Setting a system sound needs two permissions in order:
							// WRITE_SETTINGS here, then external storage in prepareSystemSound.
							if (canWriteSettings()) {
								prepareSystemSound(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								prepareSystemSound(2, itemId);
							} else {
								requestWriteSettingsPermission(2, itemId);
							}
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								prepareSystemSound(3, itemId);
							} else {
								requestWriteSettingsPermission(3, itemId);
							}
							return true;
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem item = playlist.getItem(itemId);
								if (item != null) {
									String trackLabel = buildTrackLabel(item);
									if (trackLabel.length() == 0) {
										trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
									}
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", trackLabel);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (group) {
							// Download-then-play: it builds a PendingIntent for the service's PLAY
							// action with the track index, playlist id, manager prefix, optional
							// title and a nested PendingIntent that reloads the playlist, and
							// hands it to the cache service to fire after the download. Live
							// streams and non-downloadable items are skipped, but the choice is
							// still reported as handled.
							case 11:
								if (playlist != null) {
									AudioItem item = playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										// Each PendingIntent gets a fresh request code from
										// IdGenerator. PendingIntents that match on request code
										// and intent are shared, so this keeps one download's
										// intent from being reused for another.
										int requestCode = IdGenerator.next();
										Playlist playlist = this.playlist;
										String title = item.title;
										Intent serviceIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
										serviceIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
										serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
										if (playlist != null) {
											serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
										}
										serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271198_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											serviceIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
										}
										Intent loadIntent = Audio271198_PlaylistManager.createLoadIntent(this, "Audio271198_playlist.json");
										serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
										if (pendingIntent == null) {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											return true;
										}
										// A bound cache service is called directly. Otherwise the
										// same request goes as a DOWNLOAD intent to a started
										// AudioCacheService, with the autoplay PendingIntent as an
										// extra.
										if (audioCacheService != null) {
											audioCacheService.startDownload(item.uri, false, true, pendingIntent);
										} else {
											Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
											cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(cacheIntent);
										}
										analyticsEventName();
										getActivityTitleForAnalytics();
									}
								}
								return true;
							// Download only: the same route as group 11 without autoplay. It also
							// skips live streams and non-downloadable items.
							case 12:
								if (playlist != null) {
									AudioItem item = playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(item.uri);
											return true;
										}
										Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
										startService(cacheIntent);
										return true;
									}
								}
								return true;
							// Cancelling a download needs the bound cache service. There is no
							// intent fallback here, unlike download and delete.
							case 13:
								if (playlist != null && audioCacheService != null) {
									AudioItem item = playlist.getItem(itemId);
									if (item != null) {
										audioCacheService.cancelDownload(item.uri);
										return true;
									}
								}
								return true;
							// Both groups start the chosen track through playTrack.
							case 14:
							case 15:
								playTrack(itemId);
								analyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							// Pause is sent only when the chosen row is the current track of the
							// playlist the service holds. Pausing any other row does nothing.
							case 16:
								if (audioService != null && playlist != null) {
									boolean servicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
									boolean isCurrentTrack = servicePlayingPlaylist && playlist.isCurrentIndex(itemId);
									if (isCurrentTrack) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
										startService(intent2);
										return true;
									}
								}
								return true;
							// Same rule as pause: stop applies only to the service's current track
							// of this playlist.
							case 17:
								if (isServicePlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent2);
								}
								return true;
							// Rewinds a track to the start. The current track of the service's
							// list is also sought to 0 in the player. In every case the cache
							// service's saved progress for that URI is set to 0, if the cache
							// service is bound. The list is redrawn so the row shows the reset
							// progress.
							case 18:
								if (audioService != null && playlist != null) {
									boolean useListView = false;
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
										}
										useListView = true;
									} else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
										useListView = true;
									}
									if (useListView) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							// Deletes the cached audio through the bound cache service, or else
							// through a DELETE intent to a started AudioCacheService.
							case 19:
								if (playlist != null) {
									AudioItem item = playlist.getItem(itemId);
									if (item != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCache(item.uri);
											return true;
										}
										Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
										startService(cacheIntent);
										return true;
									}
								}
								return true;
							default:
								return super.onContextItemSelected(menuItem);
						}
				}
			} else if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			// Any item id other than -1 reaching this point counts as handled, even if no action
			// ran.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the screen: inflates the transport controls, wires the buttons, creates the list,
	 * restores saved state, reads the autoplay extra on a fresh start and obtains the playlist.
	 * The playlist is loaded through the manager, built directly from resources, or awaited if the
	 * manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		int activityTitle = R.string.Audio271198_activity_title;
		setToolbarTitle(activityTitle);
		// The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated root
		// keeps the id it has in the music_controls layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null) {
				int i2 = View.GONE;
				controlsStub.setVisibility(i2);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
		// The other buttons only need their click listener.
		if (playButton == null) {
			int id = R.id.play;
			playButton = (ImageButton) findViewById(id);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			int id3 = R.id.pause;
			pauseButton = (ImageButton) findViewById(id3);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		int prevButtonResID = R.id.prev;
		ImageButton prevButton = (ImageButton) findViewById(prevButtonResID);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		int nextButtonResID = R.id.next;
		ImageButton nextButton = (ImageButton) findViewById(nextButtonResID);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		int shuffleIndicatorResID = R.id.indicator_shuffle;
		ImageButton shuffleIndicator = (ImageButton) findViewById(shuffleIndicatorResID);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		int repeatIndicatorResID = R.id.indicator_repeat;
		ImageButton repeatIndicator = (ImageButton) findViewById(repeatIndicatorResID);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		int recyclerResID = R.id.recycler;
		recyclerView = (RecyclerView) findViewById(recyclerResID);
		// Rows are a fixed height in the list, so item changes do not force the RecyclerView to
		// measure itself again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needExpand = false;
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A metadata fetch was in progress before recreation. needExpand then forces a fresh
			// load (maxAge 0) below.
			if (pendingItem != null) {
				needExpand = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three cases. The manager is idle and the playlist is expandable: load it through the
		// manager. The manager is idle and the playlist is not expandable: build it here from the
		// resource arrays and show it at once. The manager is already loading: wait for its
		// broadcast and only show progress if it is expanding.
		if (!Audio271198_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271198_track_types, R.array.Audio271198_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. 0 is used when track info was open or being fetched.
				long maxAgeMillis = 86400000;
				if (showingTrackInfo || needExpand) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Builds the playlist from four parallel resource arrays (files, titles,
				// descriptions, types) under this screen's key. It takes the saved shuffle and
				// repeat modes and uses the class name as playlist id.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio271198/playlist_754182_544913_271198";
				Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio271198_track_files, R.array.Audio271198_track_titles, R.array.Audio271198_track_descriptions, R.array.Audio271198_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the refresh action and expandable
				// flag are worked out from the resources, because no saved state supplies them.
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio271198_track_types, R.array.Audio271198_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio271198_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
		// screen.
		setVolumeControlStream(3);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to read the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs. Id 2 is the track info dialog; its view is kept in
	 * trackInfoView and filled in onPrepareDialog. Id 3 is the indeterminate progress shown while
	 * metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
								Audio271198.this.showingTrackInfo = false;
							}
						 }
                        )
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress stops the running fetch and forgets the item.
                // removeDialog discards the managed dialog so the next showDialog(3) builds a new
                // one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is promoted to an always-visible action with its icon, or
     * removed when shareInActionBar is false. The refresh action is kept only when
     * needRefreshAction is true, and a progress requested before the menu existed is replayed now
     * that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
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

    /**
     * Cancels any running metadata fetch and drops the item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu choices. The shuffle items leave handled false after applying their
     * mode, so the superclass also sees them and its result is returned. The repeat items count as
     * handled only when a playlist exists. Share builds the same kind of text as the context-menu
     * share, preferring what the service is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is rebuilt
                // by the expand request.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String trackLabel = "";
                String nowPlaying;
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder. A downloadable current item adds its URI. Without a service track,
                // the playlist's current item is labelled by buildTrackLabel. An empty label falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(item);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list scroll position and playback state on every pause, so refreshList can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. For id 2 every metadata section (artist, album,
     * year, stream info, description) shows its heading, divider and text only when the field is
     * non-empty. For id 3 it starts the fetch that matches the item's source. Each fetch ends in
     * showTrackInfo, which dismisses dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
				TextView titleTxtView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTxtView != null) {
					// A missing or empty title shows the track_has_no_title string instead.
					String trackTitle = getString(R.string.track_has_no_title);
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackTitle = this.trackInfoTitle;
					}
					titleTxtView.setText(trackTitle);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTxtView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTxtView != null) {
						artistTxtView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTxtView != null) {
						artistTxtView.setText(this.trackInfoArtist);
						artistTxtView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTxtView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTxtView != null) {
						albumTxtView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTxtView != null) {
						albumTxtView.setText(this.trackInfoAlbum);
						albumTxtView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTxtView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTxtView != null) {
						yearTxtView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTxtView != null) {
						yearTxtView.setText(this.trackInfoYear);
						yearTxtView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTxtView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTxtView != null) {
						shoutcastTxtView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTxtView != null) {
						shoutcastTxtView.setText(this.trackInfoShoutcast);
						shoutcastTxtView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTxtView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTxtView != null) {
						descriptionTxtView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTxtView != null) {
						descriptionTxtView.setText(this.trackInfoDescription);
						descriptionTxtView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// text; an earlier scrollTo would have no content height to scroll
							// through.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio271198.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried with StreamInfoTask only when isNewErrorPage accepts
				// the URI, that is when it is non-null and differs from lastBadHtml. Otherwise the
				// dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewErrorPage(item.uri)) {
						pendingItem = item;
						StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback() {
							@Override
							public void onTrackInfo(final TrackInfo2 trackInfo) {
								// The callback posts through handler so showTrackInfo starts on
								// the main thread whatever thread calls it.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, trackInfo, null);
										}
									});
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty(), null);
					}
				} else {
					// Non-stream items are read for file tags. Items for which isAsset() is true
					// go through AssetInfoTask on an opened asset descriptor. All others go
					// through FileMetadataTask with the URI.
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty(), trackInfo);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String uri = item.uri;
							String folderName = this.playlist != null ? this.playlist.folder : null;
							// The playlist's folder is a prefix inside the app assets. Example:
							// folder "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty
							// folder opens the URI as it is.
							if (!(folderName == null || "".equals(folderName))) {
								uri = folderName + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty(), null);
									}
								});
							}
						}
					} else {
						FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
						pendingTask = fileMetadataTask;
						fileMetadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, for example after a recreation that saved none, so the progress
				// dialog is removed instead of spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the saved shuffle mode and the saved repeat mode each
	 * time the menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int item = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = R.id.shuffle_mode_off;
				}
				MenuItem modeItem = shuffleModeSubMenu.findItem(item);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int item = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						item = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						item = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatModeSubMenu.findItem(item);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage-permission step. The request code is the menu group from
	 * prepareSystemSound, mapped to type 1, 2 or 4 as there. A denied or empty result does
	 * nothing. The pending values are cleared on every path, the superclass path included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed by what the manager
	 * last did. After an expansion it expands again; after a save it reloads with a 24-hour max
	 * age. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio271198_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Flags that this stop is a configuration change. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys: the pending metadata item, the track
	 * info fields, the refresh flags and the title text. The dialog's scroll offset is read live
	 * only while the info dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService once per start. serviceBinding covers the time between bindService and
	 * onServiceConnected so a second bind is not issued. Flag 1 is BIND_AUTO_CREATE, which creates
	 * the service if needed. The three local receivers are registered only when missing, and
	 * updatePlayerUi draws the disabled state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		uiStyle = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, 1);
		}
		if (audioReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver. TRACK_CHANGED is registered, but
			// the receiver takes no action on it.
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService, started by setSystemSound.
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving, then
	 * the cache task is cancelled, the service unbound and all three receivers unregistered. The
	 * cached title view and seek bar are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio271198_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopBlinking();
		// Also clears refreshInProgress, so the spinner is not replayed after the next start.
		hideRefreshProgress();
	}

	/**
	 * A primaryColor of -1 means no swatch colour was found, so the controls keep their
	 * background. The dark colour is passed on, and applyThemeColors reads -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Accepts only the type codes 1, 2 and 4 that setSystemSound receives, not the menu groups 1
	 * to 3. Any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelResource = 0;
		switch (type) {
			case 1:
				labelResource = R.string.ringtone;
				break;
			case 2:
				labelResource = R.string.notification_sound;
				break;
			case 4:
				labelResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResource);
	}

	/**
	 * Checks each condition in turn, and each failure shows a toast: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and for ringtones a phone radio. Only
	 * then does it start SetRingtoneService with the item, the playlist folder and the type code.
	 * The outcome comes back through SetRingtoneReceiver broadcasts.
	 */
	private void setSystemSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * One Toast is reused so quick mode toggles replace its text instead of queueing several
	 * toasts. Null or empty messages are ignored.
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

	/**
	 * Works out the active colour from the argument, or from the toolbar theme's primary colour
	 * when it is -1. The inactive colour is the theme's secondary colour derived from it. Play,
	 * pause, previous, next and the time and title labels get the active colour. Shuffle and
	 * repeat start inactive until their update methods set them by mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * The label is looked up once and cached, so later calls skip findViewById.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			int id = R.id.time_total;
			totalTimeView = (TextView) findViewById(id);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			int id = R.id.time_current;
			currentTimeView = (TextView) findViewById(id);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so a title set before the controls
	 * exist is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			int resId = R.id.track_title;
			trackTitleView = (TextView) findViewById(resId);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes the track current in the local playlist, then, if the adapter has that item and the
	 * service exists, hands the playlist to the service and starts its play action for that index.
	 * The same intent binds the service when it is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlayerUi's check see no view, so it
			// writes the service's now-playing text.
			trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service. A new
     * empty-state playlist with the saved modes is handed over through the manager's static setter
     * before the service starts. SAVE_AFTER_EXPANDING makes the manager store the result itself.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalvania.lgunafflma.Audio271198.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271198_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271198/playlist_754182_544913_271198";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271198_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271198_track_files);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271198_track_titles);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271198_track_descriptions);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271198_track_types);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271198_playlist.json");
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use or swaps its playlist, and
     * scrolls to the saved "listIndex". It then handles any pending autoplay once the service
     * exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271198));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist; && binds before ||. Example: service paused on this same playlist
                // means no autoplay, and the paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not started, so it cannot fire
                // later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlayingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list position lives in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL by default. valueOf throws if the stored name is
     * not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            String nameString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(nameString);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Same pattern as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            String nameString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(nameString);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps the current drawable
     * and tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon, inactive. ONE_TRACK shows the repeat-one icon, active.
     * ALL_TRACKS shows the plain icon, active. The ALL_TRACKS primary-colour filter is replaced by
     * the SRC_IN filter applied after the switch, so activeColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int repeatFilterColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(repeatFilterColor);
                    color = activeColor;
                    break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting SAVE, because the
     * intent carries only the file name. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalvania.lgunafflma.Audio271198.PlaylistManager.action.SAVE", null, this, Audio271198_PlaylistManager.class);
        saveIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271198_playlist.json");
        Audio271198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling each
     * when SHUFFLE is chosen. The service's list is not shuffled again when pl.matches(playlist)
     * is true. The indicator is redrawn, the mode committed to preferences synchronously, and a
     * toast shown for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !pl.matches(playlist) : true) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null ? toastMsg.length() > 0 : false) {
            showToast(toastMsg);
        }
    }

    /**
     * The service gets the repeat mode through its setter, while the local playlist field is set
     * directly. The mode is then drawn, persisted and announced like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null ? toastMsg.length() > 0 : false) {
            showToast(toastMsg);
        }
    }

    /**
     * Redraws the transport bar from the service. If the service holds this playlist, the seek bar
     * is enabled and sized to the track duration, the time labels are set, polling starts while
     * playing and user drags seek the player. If not, everything resets to zero and the no_track
     * title. The seek bar is looked up again each time because onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no title, or the no_track placeholder, so a title that has
                    // already been set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int totalTime = audioService.getDuration();
                    // -1 means the duration is unknown, and the label shows "0:00".
                    String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by polling or broadcasts also
                        // raises this callback with fromUser false, and would otherwise seek the
                        // player to where it already is.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
     * Shows exactly one of play or pause. Pause is shown only while the service is playing this
     * screen's playlist. 8 is GONE and 0 is VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean servicePlaying = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            int id = R.id.play;
            playButton = (ImageButton) findViewById(id);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            int id3 = R.id.pause;
            pauseButton = (ImageButton) findViewById(id3);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Stopping the blink also forces the time label visible, so a stop during the hidden phase
     * does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this screen's playlist, whether it is playing, paused or
     * stopped. Most playback commands and all AudioServiceReceiver handling are gated on this.
     */
    private boolean isServicePlayingPlaylist() {
        return !(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Phone type 0 (PHONE_TYPE_NONE) means no
     * telephony, which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action into its progress view. If the menu is not built yet,
     * refreshInProgress records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    // Points the service at the loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's list matches this screen's current playlist, the loaded list's index is
        // left untouched. If the service holds some other playlist that is not the same as the
        // loaded one, the method returns and the service keeps its list. With no service list, the
        // loaded list is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int savedTrack = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the playing item in
                    // the loaded list. Otherwise that list is searched by item, then by URI.
                    if (savedTrack == -1 || !AudioItem.areSame(loadedPlaylist.getItem(savedTrack), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            // Example: the service's index 5 now points at a different item in the
                            // loaded list. The loaded list is searched for the playing item, then
                            // for its URI. If either search finds index 2, the loaded list's
                            // current index becomes 2. If both fail, the index stays as it was.
                            savedTrack = loadedPlaylist.indexOf(currentServiceItem);
                            if (savedTrack == -1) {
                                savedTrack = loadedPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            savedTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(savedTrack)) {
                        loadedPlaylist.setCurrentIndex(savedTrack);
                    }
                }
                // The service's player state is copied onto the loaded list, so it reports the
                // same paused or playing state as the service.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. null gives false.
     */
    private boolean isNewErrorPage(String badHtml) {
        return !(badHtml == null || badHtml.equals(lastBadHtml));
    }

    /**
     * Ends a metadata fetch: it clears the pending task and item, then on the main thread closes
     * the progress dialog, fills the track info fields and shows the info dialog (id 2). Stream
     * info adds the current song after a blank line, plus lines for status, listeners, peak,
     * maximum and bitrate. File tags fill artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String shoutcastTitle = "";
                    // With no stream info the dialog shows just the item title, and the stream
                    // section stays empty, which hides it.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        shoutcastTitle = "";
                    } else {
                        String divider = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle += divider + divider;
                            trackTitle += trackInfo.getSongTitle();
                        }
                        StringBuilder append = new StringBuilder();
                        append.append(Audio271198.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        append.append(divider);
                        append.append(Audio271198.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
                        append.append(divider);
                        append.append(Audio271198.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
                        append.append(divider);
                        append.append(Audio271198.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
                        append.append(divider);
                        append.append(Audio271198.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
                        shoutcastTitle = append.toString();
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastTitle;
                    // Stream info has no artist, album or year, so those sections are hidden; a
                    // file's tags fill them.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Records the first fully visible row (-1 when none becomes 0) as "listIndex", plus the
     * playlist's player state name and current index, in the activity's private preferences.
     * refreshList scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Keeps the UI in step with AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another screen's playback cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; valueOf throws on null or
				// on an unknown name.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
				switch (newState) {
                    // Playing: full refresh, which also restarts polling. Paused: start the blink.
                    // Preparing: show the service's now-playing text and reset the time. Stopped:
                    // reset the bar and time and blank the title unless it already shows the
                    // no_track placeholder.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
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
                    case Stopped:
                        if (seekBar == null) {
                            int id = R.id.seekbar;
                            seekBar = (SeekBar) findViewById(id);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows show per-track playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track placeholder. A real text received
                // while stopped blanks the title instead, unless the title is already the
                // placeholder, matching the Stopped handling above.
                String trackTitle = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState mediaState = audioService.getState();
                    if (mediaState == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title with the message. A missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the local playlist
     * and take the saved modes. They are reconciled with the service and redrawn, and the service
     * is handed the new list only when it had none or already held this one. A failed load starts
     * an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useListView = true;

            if ("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // useListView stays true only when the service exists and holds no playlist or
                // this one. That guarantees audioService is non-null where useListView is tested
                // below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useListView = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271198_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes are applied before syncServicePlaylist, so the list handed
                    // to the service carries them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager. The
                    // expanded branch skips this because expandPlaylist already asked the manager
                    // to save after expanding.
                    savePlaylist();
                    if (useListView) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useListView = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio271198_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useListView) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.zalvania.lgunafflma.Audio271198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise. Only
                // ERROR_EXPANDING changes the UI. Load and save errors leave the current list as
                // it is.
                String statusValue = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with current
     * playback, off the main thread. It reads the playlist, cache service and player service
     * through the activity field. The loops stop early on cancellation, and the result tells
     * onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio271198 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Saved files count as usable only while Wi-Fi is connected. canDownload decides
                // whether queued items may start downloading.
                boolean cachingEnabled = NetworkUtils.isWifiConnected();
                boolean autoDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaylistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The placeholder item stands in when the service holds another list. Every
                    // later test of playing is combined with isPlaylistLoaded, so its value does
                    // not matter then.
                    AudioItem playingItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // A saved record stays saved only if caching is enabled, it
                                    // names a non-empty file and that file exists in the cache
                                    // path. Otherwise the record is marked unsaved.
                                    if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                // Otherwise a PLAYING or STREAMING mark is reset to STOPPED unless
                                // the item is the service's current track.
                                if (!autoDownload || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistLoaded || !playing) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. A stopped player leaves its mark as
                            // it is.
                            if (isPlaylistLoaded && playing) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemStatus(uri, newStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemStatus(uri, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded file checks run.
                    // Items that pass unchanged skip the changed flag through continue.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some record changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            if ((changed.booleanValue()) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
