/*
 * Shows a playlist of audio tracks in a list and drives a separately running playback service,
 * plus a cache and download service, from that list. The activity binds to the player in onStart
 * and unbinds in onStop. While bound it listens for local broadcasts from the player, the ringtone
 * service and the playlist manager, and mirrors their state in a seek bar, time labels, a title
 * line and play/pause buttons. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved through the playlist manager service, whose results come back as
 * broadcasts. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local playlist and the service's playlist.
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
 * The activity is its own click listener for the control buttons. It is also the item-click and
 * context-menu listener that refreshPlaylistView passes to the PlaylistAdapter, so list taps and
 * long-presses end up in onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio271186
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static final String EVENT_CATEGORY = "Audio";
	private int toolbarColor;
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; it is read from the live view in onSaveInstanceState
	 * and restored by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the text of the track info dialog. fillTrackInfo writes them and
	 * onPrepareDialog reads them, and they go through the instance state so the dialog can be
	 * rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. It survives recreation as a parcelable, and a
	 * non-null restored value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared with a live stream's URI in isDifferentFromLastBad; a stream whose URI equals it
	 * gets empty info instead of a network lookup. It is kept across recreation in the instance
	 * state.
	 */
	volatile String lastBadHtml;

	interface Extras {
		String TRACK_INDEX = "com.zalvania.lgunafflma.extra.TRACK_INDEX";
		String PLAYLIST_ID = "com.zalvania.lgunafflma.extra.PLAYLIST_ID";
	}

	/**
	 * -1 until onCreate resolves it through AppUtils; the share text uses it to name the app when
	 * there is nothing else to say.
	 */
	int appNameCode = -1;

	private static final String PLAYLIST_FILENAME = "Audio271186_playlist.json";
	private boolean cacheServiceBound;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * The sound type (the context menu group, 1 to 3) and the row waiting on a permission
	 * decision. -1 means nothing is pending, and every path that ends the permission flow resets
	 * both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set true only while a configuration change retains the instance, and set false again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for playlists that the
	 * playlist manager expands.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are placeholders until applyThemeColors, called at the end of onCreate and again
	 * from onToolbarSwatchReady, replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Runs when the bind started in onStart or playTrack completes. It stores the service, redraws
	 * the controls and resumes the paused blink. It then reconciles playlists: if the service
	 * already holds an equivalent non-empty list, the activity adopts the service's instance so
	 * its index and state win; otherwise the activity's list is handed to the service. A pending
	 * autoplay request from the launch intent is consumed here at most once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder exposes the service through serviceReference; the null checks that follow
			// cover a service that is no longer available.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update our UI based on the service's current state
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				blinkCurrentTime();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service's own instance replaces the local one so the current index and
					// player state shown in the list are the ones actually playing.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// pendingAutoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch. It
				// is reset to -1 after one use so a later reconnect does not restart playback.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Called last so the shuffle and repeat icons reflect the stored modes after the
			// service is known.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is switched to the shared cache file and the cache for
	 * this playlist is preloaded, so hasItem and getCacheItem answer for these tracks.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271186_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playerSession = null;
		}
	};

	/**
	 * serviceBinding marks a bind in flight so onStart does not bind twice before
	 * onServiceConnected sets serviceBound. onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceHolder playerSession;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These are the platform RingtoneManager types (ringtone 1, notification 2, alarm 4).
	 * startSetRingtone and getSoundTypeName take them, while the context menu groups 1 to 3 are
	 * mapped onto them.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each tick flips blinkOn, so consecutive ticks alternate between visible and invisible.
		// Nothing happens until currentTimeView has been looked up.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				TextView view;
				if (blinkOn) {
					view = currentTimeView;
					view.setVisibility(View.VISIBLE);
				} else {
					view = currentTimeView;
					view.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar every second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, so the label falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						Audio271186.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio271186.this.setCurrentTime("0:00");
					}

					// The runnable reschedules itself only while playing, so the one-second loop
					// ends on its own after a pause or stop; refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio271186.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private Playlist playlist;

	/**
	 * Phase of the blink; true means the next tick makes the label visible.
	 */
	private boolean blinkOn = false;

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Created on the thread that builds the activity, the main thread. Results from metadata tasks
	 * are posted through it so dialog work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * A track index requested by the launch intent, or -1. refreshPlaylistView or
	 * onServiceConnected consumes it, whichever gets there with both a playlist and a service.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * A tap plays the tapped row; negative positions, which a list can report for a row being
	 * removed, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and the item id carries the row position, and onContextItemSelected reads both back.
	 * The track info entry is added only for a real item. The ringtone entry also needs a device
	 * with a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				int messageRes = R.string.audio_context_menu_title;
				menu.setHeaderTitle(messageRes);
			}

			if (ringtoneEnabled && hasCellularPhone()) {
				int messageRes = R.string.audio_context_menu_ringtone;
				menu.add(1, position, 0, messageRes);
			}

			if (notificationSoundEnabled) {
				int messageRes = R.string.audio_context_menu_notification_sound;
				menu.add(2, position, 0, messageRes);
			}

			if (alarmSoundEnabled) {
				int messageRes = R.string.audio_context_menu_alarm_sound;
				menu.add(3, position, 0, messageRes);
			}

			if (shareEnabled) {
				int messageRes = R.string.audio_context_menu_share;
				menu.add(4, position, 0, messageRes);
			}
		}
	}

	/**
	 * Play hands the activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 with no playlist. Prev and next go to the service only when it is playing this
	 * playlist; otherwise they only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The service is started with an intent and not just called, so it keeps running
				// after the activity unbinds in onStop.
				Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
				playIntent.putExtra(Extras.TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// A toggle between the two shuffle modes; setShuffleMode persists the choice and shows
			// the toast text.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF on each tap.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action. Id -1 and unknown groups go
	 * to the superclass. Groups 1 to 3 set a ringtone and first need the system write-settings
	 * grant, asking for it through a dialog when it is missing. Every handled group returns true
	 * even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent playIntent = null;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int category = item.getGroupId();
		switch (category) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						showWriteSettingsDialog(1, position);
					}
				}
				return true;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						showWriteSettingsDialog(2, position);
					}
				}
				return true;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						showWriteSettingsDialog(3, position);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					String playlistId;
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if (playlistItem != null) {
							playlistId = getNowPlayingText(playlistItem);
							// A fallback to the app name when the built text is empty.
							if (playlistId.length() == 0) {
								playlistId = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, this.appNameCode));
							}

							playIntent = new Intent("android.intent.action.SEND");
							playIntent.setType("text/plain");
							playIntent.putExtra("android.intent.extra.TEXT", playlistId);
						} else {
							int messageRes2 = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageRes2, Toast.LENGTH_LONG).show();
						}
					} else {
						int messageRes2 = R.string.error_no_playlist;
						Toast.makeText(this, messageRes2, Toast.LENGTH_LONG).show();
					}

					if (playIntent != null) {
						startActivity(playIntent);
					}
				}
				return true;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// Showing the progress dialog is what starts the lookup: onPrepareDialog
						// picks and runs the metadata task for pendingTrackItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(position);
					// Group 11 downloads a non-live, downloadable track and then plays it. The
					// play request is wrapped in a PendingIntent that the cache service fires when
					// the download ends. It carries the row, playlist id, manager action prefix,
					// optional title and a nested PendingIntent that reloads the saved playlist
					// file.
					if (currentAudioItem != null && currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct. With flags 0 the
						// platform would otherwise return an earlier matching PendingIntent that
						// still holds its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = currentAudioItem.title;
						Intent sourceIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", (Uri) null, this, AudioService.class);
						sourceIntent.putExtra(Extras.TRACK_INDEX, position);
						sourceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							sourceIntent.putExtra(Extras.PLAYLIST_ID, currentPlaylist.id);
						}

						sourceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271186_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							sourceIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
						}

						Intent loadIntent = Audio271186_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						sourceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, sourceIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a start intent with the autoplay extras.
							if (cacheService != null) {
								cacheService.startDownload(currentAudioItem.uri, false, true, autoplayIntent);
							} else {
								Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", currentAudioItem.uri);
								intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
								intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						int errorRes = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					// Group 12 queues a plain download without autoplay, only for downloadable
					// tracks that are not live streams.
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri);
						} else {
							playIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							playIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", playlistItem.uri);
							playIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(playIntent);
						}
					}
				}
				return true;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when the row is the track the service is
					// currently on in this same playlist.
					boolean isCurrentAudio = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentAudio) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						playIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentAudio = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentAudio) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						playIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				return true;
			case 18:
				// Group 18 rewinds. The current track is seeked to 0 and its stored progress
				// reset; any other track only has its stored progress reset, which needs the cache
				// service. The list redraws only if something changed.
				if (audioService != null && playlist != null) {
					boolean isCurrentAudio = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updated = false;
					if (isCurrentAudio) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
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
			// Group 19 deletes the cached copy, either directly or through a start intent to the
			// cache service.
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(playlistItem.uri);
						} else {
							playIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							playIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", playlistItem.uri);
							startService(playIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores the saved UI state
	 * and reads the autoplay extra on a fresh launch. It then gets a playlist one of three ways.
	 * An expandable playlist is loaded asynchronously from the saved file. A fixed one is built at
	 * once from resource arrays. If the manager is already loading, the activity waits for its
	 * broadcast and only restarts the spinner when it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean isStateRestored = false;
		setToolbarTitle(R.string.Audio271186_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// Passing -1, View.NO_ID, lets the inflated view keep the id from its own layout.
			controlStub.setInflatedId(-1);
			View controls = controlStub.inflate();
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameCode == -1) {
			appNameCode = AppUtils.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The restored strings are written back in onSaveInstanceState under the same keys;
			// the keys must match on both sides.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isStateRestored = true;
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
				// Restores the last title shown, which may be an error message or the empty text
				// used after a stop.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The launch intent is read only on a fresh start, so a recreated activity does not replay
		// the autoplay request.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		if (!Audio271186_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271186_track_types, R.array.Audio271186_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist older than a day is not accepted.
				// While a track info dialog is open or a lookup is being restored, 0 is passed
				// instead.
				long maxAge = showingTrackInfo || isStateRestored ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271186/playlist_754182_544913_271186";
				// The expander is fed four parallel resource arrays (files, titles, descriptions,
				// types); they are indexed together, so they must stay the same length and order.
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio271186_track_files, R.array.Audio271186_track_titles, R.array.Audio271186_track_descriptions, R.array.Audio271186_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.playlistId = this.getClass().getName();
				playlist = trackExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Audio271186_track_types, R.array.Audio271186_track_files);
				playlistExpandable = expandable;
				// While the manager is busy, only the flags are set; the playlist itself arrives
				// through PlaylistManagerReceiver.
				needRefreshAction = expandable;
			}

			if (Audio271186_PlaylistManager.isExpanding(this)) {
				this.updateRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		Object service = getSystemService(Context.WINDOW_SERVICE);
		Display display = ((WindowManager) service).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
		// may call it again with a concrete color.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads the scroll offset from. Both OK and cancel clear
	 * showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the dialog,
	 * so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping Share in the toolbar and not in the
				// overflow.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If a refresh began before the
		// menu was built, progressPending makes the spinner start now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				this.updateRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	/**
	 * A lookup cancelled here cannot post a result, and the service reference is dropped so the
	 * destroyed activity does not keep it.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set consumed to false are passed on to the superclass. The shuffle items change
	 * the mode but still fall through there. Share builds text from the service's current track
	 * when it has one, falling back to the playlist's selected row and then to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is replaced by the expanded one.
				savePlaybackPosition();
				this.expandPlaylist();
				this.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The service's "no track" placeholder is not shared. For example, a title
					// "Song" on a downloadable track with URI u gives the listening_to text for
					// "Song", then a space, then u.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isDownloadable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText = nowPlayingText + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(currentTrack);
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameCode));
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				consumed = false;
				break;
		}

		if (!consumed) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Persists the list scroll position and the playlist's state and index each time the activity
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream details, description) has a
	 * heading, a divider and a text view that are shown only when the section's string is
	 * non-empty. For the progress dialog, it chooses how to fetch metadata for pendingTrackItem
	 * and starts that task, and every result path ends in showTrackInfo or a posted runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					} else {
						title = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View elementView = this.trackInfoView.findViewById(R.id.description_line);
				TextView elementText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (elementView != null) {
						elementView.setVisibility(View.VISIBLE);
					}
					if (elementText != null) {
						elementText.setText(this.trackInfoDescription);
						elementText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its new
							// text; scrolling at once would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (elementView != null) {
						elementView.setVisibility(View.GONE);
					}
					if (elementText != null) {
						elementText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem track = this.pendingTrackItem;
			if (track != null) {
				// Live streams are queried over the network unless their URI equals lastBadHtml;
				// in that case empty info is shown without any request.
				if (track.type.isLiveStream()) {
					if (this.isDifferentFromLastBad(track.uri)) {
						this.pendingTrackItem = track;
						Audio271186$16 listener = new Audio271186$16(this, track);
						StreamInfoTask task = new StreamInfoTask(listener);
						this.metadataTask = task;
						task.execute(new String[]{track.uri});
						return;
					}
					this.showTrackInfo(track, TrackInfo2.empty());
					return;
				}

				this.pendingTrackItem = track;
				Audio271186$17 listener = new Audio271186$17(this, track);
				if (track.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.metadataTask = task;
					try {
						String filename = track.uri;
						String playlistFolder = this.playlist != null ? this.playlist.folder : null;
						// For example, folder "music" and URI "a.mp3" open the asset
						// "music/a.mp3"; a null or empty folder opens "a.mp3".
						String assetName = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio271186$18(this, track));
						}
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(listener);
				this.metadataTask = task;
				task.execute(new String[]{track.uri});
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Audio271186$19(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. Any repeat mode other than the two named ones checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		Playlist.ShuffleMode shuffleMode;
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				shuffleMode = getShuffleMode();
				int shuffleItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				}

				MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = repeatModeMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type (1 to 3) that setSoundWithPermission used, and ints[0] ==
	 * 0 is PERMISSION_GRANTED. The pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
		switch (i) {
			case 1:
				if (ints.length > 0 && ints[0] == 0) {
					startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case 2:
				if (ints.length > 0 && ints[0] == 0) {
					startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			case 3:
				if (ints.length > 0 && ints[0] == 0) {
					startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(i, strings, ints);
				break;
		}

		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped activity an expandable playlist is refreshed. An EXPANDED status
	 * triggers a new expansion, and a SAVED status reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio271186_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylist(maxAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player at most once per start, tracked by serviceBound and serviceBinding. Each
	 * receiver is registered only if it is null; onStop unregisters it and nulls it, so
	 * registration stays paired. The closing refreshPlaybackUi shows the no-track state until
	 * onServiceConnected runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The same START action and player type extra are used each time, so every bind
			// targets the one playback service.
			Intent startIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving, so two writes to the playlist
		// file are not queued.
		if (playlistExpandable && !Audio271186_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		// The cached views are dropped so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// Stops the blinking; onServiceConnected starts it again on the next bind if still paused.
		stopBlinking();
		stopRefreshProgress();
	}

	/**
	 * A palette of -1 means no toolbar color, so the control bar background is left as it is; the
	 * foreground color is still passed on as the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int palette, int foreground) {
		if (palette != -1) {
			this.toolbarColor = palette;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}

		this.applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean isEnabled = false;
		return isEnabled;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271186_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A background pass that reconciles cache records with the files on disk and with the player's
	 * state. The activity field must be set before execute. It returns whether any record changed,
	 * and onPostExecute then redraws the list. With a player service it also starts queued
	 * downloads and marks the playing track; without one it only reconciles saved and downloaded
	 * records.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio271186 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean hasChanged = false;
			if (playlist != null && activity.cacheService != null) {
				// cacheAllowed means Wi-Fi is connected and governs whether cached files count as
				// saved; queueAllowed decides whether queued downloads start.
				boolean cacheAllowed = NetworkUtils.isWifiConnected();
				boolean queueAllowed = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String fromUri = playlistItem.uri;
							boolean isCurrentAudio = playlistItem.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheData = activity.cacheService.getCacheItem(fromUri);
								if (cacheData.saved) {
									// A saved record is kept only while Wi-Fi is up and its file
									// exists; otherwise it is unmarked.
									if (!(cacheAllowed && activity.cacheFileExists(cacheData.fileName))) {
										activity.cacheService.setItemSaved(fromUri, false);
										hasChanged = true;
									}
								} else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.cacheFileExists(cacheData.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									hasChanged = true;
								}

								CacheItem.CacheState cacheState = cacheData.state;
								if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentAudio)) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// The track the service is on takes its status from the player:
							// streaming, playing or paused. If it is none of these, the item is
							// skipped without marking a change.
							if (isCurrentPlaylist && isCurrentAudio) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								}

								hasChanged = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String fromUri = playlistItem.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheData = activity.cacheService.getCacheItem(fromUri);
								if (cacheData.saved) {
									if (cacheAllowed && activity.cacheFileExists(cacheData.fileName)) {
										continue;
									}
									activity.cacheService.setItemSaved(fromUri, false);
								} else {
									if (cacheData.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.cacheFileExists(cacheData.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}

								hasChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(hasChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean) result;
			// The list is redrawn only for an uncancelled pass that changed something, and only if
			// the list still exists.
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives local broadcasts from the player and ignores all of them unless the service is
	 * playing this activity's playlist. State changes update the buttons, title, seek bar and
	 * blinking. Position changes move the seek bar. Now-playing text replaces the title, and
	 * errors show their message as the title. A TRACK_CHANGED broadcast is received but causes no
	 * update.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown name, so the state extra must always be a
				// PlayerState constant name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the pause button, stops any blink and rewinds the bar
						// and label to 0:00 while the new track loads.
						if (Audio271186.this.audioService != null) {
							Audio271186.this.setTrackTitle(audioService.getNowPlayingText());
						}

						Audio271186.this.updatePlayPauseButtons(true);
						Audio271186.this.stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						Audio271186.this.updatePlayPauseButtons(false);
						Audio271186.this.stopBlinking();
						// A real title is blanked after a stop, but the no-track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio271186.this.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing redraws everything through refreshPlaybackUi, which also
						// restarts the one-second progress loop.
						Audio271186.this.refreshPlaybackUi();
						Audio271186.this.updatePlayPauseButtons(true);
						Audio271186.this.stopBlinking();
						break;
					case Paused:
						Audio271186.this.updatePlayPauseButtons(false);
						Audio271186.this.blinkCurrentTime();
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so the row marking the current
				// track matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Text arriving after a stop is blanked
				// while the title shows something other than that string.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}

				Audio271186.this.setTrackTitle(nowPlayingText);
			} else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio271186.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist, reapply the stored modes, sync the service and redraw. LOADED also saves
	 * the list and refreshes the playback controls, and EXPANDED stops the refresh spinner.
	 * NOT_LOADED starts an expansion. Among errors, only the expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentPlaylist;
			PlaylistStatus status;

			if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: the service counts as
				// on this list when it has none or an equivalent one.
				isCurrentPlaylist = Audio271186.this.audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio271186.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio271186.this.getShuffleMode();
				Playlist newPlaylist = Audio271186_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes overwrite whatever the loaded file carried, so the user's
					// last choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio271186.this.syncServicePlaylist(playlist);
					Audio271186.this.refreshPlaylistView();
					Audio271186.this.updateModeIndicators();
					Audio271186.this.savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio271186.this.refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						Audio271186.this.blinkCurrentTime();
					}
				}

			} else if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio271186.this.expandPlaylist();
			} else if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isCurrentPlaylist = Audio271186.this.audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio271186.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio271186.this.getShuffleMode();
				Playlist newPlaylist = Audio271186_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio271186.this.syncServicePlaylist(playlist);
					Audio271186.this.refreshPlaylistView();
					Audio271186.this.updateModeIndicators();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				Audio271186.this.stopRefreshProgress();
			} else if (!"com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.zalvania.lgunafflma.Audio271186.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status1 = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
					if (status1 != null) {
						// valueOf throws on a name that is not a PlaylistStatus constant, so the
						// status extra must be an exact constant name.
						status = PlaylistStatus.valueOf(status1);

						switch (status) {
							case ERROR_SAVING:
								break;
							case ERROR_LOADING:
								break;
							case ERROR_EXPANDING:
								Audio271186.this.stopRefreshProgress();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * The type is the menu group, 1 ringtone, 2 notification, 3 alarm. The pending fields are set
	 * first because a permission request returns later in onRequestPermissionsResult. If storage
	 * permission is missing, a rationale dialog or the system prompt follows; either way the
	 * request code is the type. With permission already granted, the ringtone is set at once and
	 * the pending state cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		int permissionCode = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PERMISSION_GRANTED; anything else means the permission has to be requested.
		if (permissionCode != 0) {
			boolean rational = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (rational) {
				String messageText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						// -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; the
						// same listener serves both buttons of showPermissionDialog.
						switch (which) {
							case -2:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							case -1:
								ActivityCompat.requestPermissions(Audio271186.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(messageText, onClick, onCancel);
				return;
			}
			String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		// Request codes 1-3 map to ringtone, notification and alarm sound types
		switch (type) {
			case 1:
				startSetRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case 3:
				startSetRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The type here is a RingtoneManager constant. The request goes to SetRingtoneService only if
	 * external storage is mounted, a playlist exists, the index is valid, the track is not a live
	 * stream and, for a ringtone, the device has a phone radio. Each refusal shows its own toast.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(storageState)) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasCellularPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getSoundTypeName(type);
			String stringRes = this.getString(R.string.unable_to_set_no_external_storage, message);
			Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE. Without a TelephonyManager the device is assumed to have a
	 * phone.
	 */
	private boolean hasCellularPhone() {
		Object service = this.getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) service;
		boolean hasCellularPhone = true;
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == 0) {
				hasCellularPhone = false;
			}
		}

		return hasCellularPhone;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameRes;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				nameRes = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM_SOUND:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameRes);
	}

	/**
	 * A real result is detected by reference against TrackInfo2.empty(). It adds the stream's song
	 * title under the item title, separated by a blank line, and builds five status lines: online
	 * state, current and unique listeners, peak, maximum and bitrate. With no result, only the
	 * item title and description are kept. Artist, album and year are always cleared, so those
	 * sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
		String infoText;
		if (result != null && result != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			infoText = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			infoText = "";
		}
		this.trackInfoShoutcast = infoText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata lookup finishes. The task and pending item are cleared at once so a
	 * save during the handoff does not restart the lookup. The dialog swap is posted to the UI
	 * thread: the progress dialog is removed, the fields filled, the scroll reset and the info
	 * dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio271186.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio271186.this.fillTrackInfo(item, result);
					Audio271186.this.trackInfoScrollY = 0;
					Audio271186.this.showingTrackInfo = true;
					Audio271186.this.showDialog(DIALOG_TRACK_INFO);
					Audio271186.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Before a new playlist is handed to the service, the service's current position is carried
	 * across when its list does not match the activity's old one but is the same as the new one.
	 * The player state is always copied into the new list. A service list that is neither the
	 * activity's nor the new one is left untouched, and the method returns early.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.matches((Object) playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item being
					// played in the new list. Otherwise the item is looked up there by item, then
					// by URI; -1 means not found.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentIndex = newPlaylist.indexOf(currentTrackItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service gives for it.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Stores the first fully visible row (0 if none is fully visible), the player state name and
	 * the current index in this activity's private preferences. refreshPlaylistView reads
	 * listIndex back to restore the scroll. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
	 * A named file shared by every audio activity, unlike getPreferences, which is keyed by the
	 * activity class.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so the preference result is null only when the preferences
	 * themselves are null, and only then are the playlist and service consulted. valueOf throws on
	 * a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			String modeName = preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		Playlist.RepeatMode ret;
		if (repeatMode == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = Playlist.RepeatMode.OFF;
			}
		} else {
			ret = repeatMode;
		}

		return ret;
	}

	/**
	 * Applies the mode to the service, then the local playlist, then the icon, then the
	 * preferences, so all four agree. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same repeat icon and ONE_TRACK the repeat-one icon. OFF is tinted
	 * with the inactive color, and both repeating modes with the active one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads the stored shuffle mode like getRepeatMode does, defaulting to SEQUENTIAL; the
	 * playlist and service are consulted only if the preferences are null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getActivityPreferences();
		if (preferences != null) {
			String modeName = preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		Playlist.ShuffleMode ret;
		if (shuffleMode == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else {
			ret = shuffleMode;
		}

		return ret;
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist. The service's playlist is shuffled
	 * separately only when there is no local playlist or it does not match the local one. The
	 * choice is stored under KEY_PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = false;
				if (playlist == null) {
					shouldShuffle = true;
				} else if (!servicePlaylist.matches(playlist)) {
					shouldShuffle = true;
				}

				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps whatever icon is shown and changes only the tint to the active
				// color.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text and do not queue a line of
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * statusText mirrors the visible title. It is saved in the instance state and compared with
	 * the no-track string in several places.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult resumes from there. The negative button or a cancel drops the
	 * pending request.
	 */
	private void showWriteSettingsDialog(final int type, final int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case -2:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, onPositive, onCancel);
	}

	/**
	 * After the settings screen returns, a pending request is retried through
	 * setSoundWithPermission, which then checks storage permission. If the grant is still missing,
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int i1, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, i1, data);
	}

	/**
	 * Below API 23, Marshmallow, there is no runtime write-settings grant, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * An accent of -1 derives the active color from the toolbar theme's primary color, keeping the
	 * previous one if the theme attribute is missing. The inactive color is the theme's secondary
	 * color for that accent, or equal to the active one when there is no theme. Controls and time
	 * labels get the active color; the shuffle and repeat icons start inactive until
	 * updateModeIndicators retints them.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				this.activeColor = accent;
			}
		} else {
			this.activeColor = accent;
		}

		this.inactiveColor = this.activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevText = (ImageView) findViewById(R.id.prev);
		if (prevText != null) {
			prevText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextText = (ImageView) findViewById(R.id.next);
		if (nextText != null) {
			nextText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleText = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleText != null) {
			shuffleText.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatText = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatText != null) {
			repeatText.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
	 * service is playing this playlist, so a false argument always shows play.
	 */
	private void updatePlayPauseButtons(boolean playerStateChanged) {
		boolean isPlaying = playerStateChanged && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Selects the row locally, then asks the service to play it. The item must come from the
	 * adapter and the service must be known; without a service only the selection changes. The
	 * cached title view is dropped so the title is looked up again. If not yet bound, the play
	 * intent is also used to bind, and onServiceConnected does the redraw.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
			playIntent.putExtra(Extras.TRACK_INDEX, trackIndex);
			this.startService(playIntent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * The seek bar is looked up on every call; without it nothing is updated. When the service
	 * plays this playlist, the bar, times and title follow the service, the one-second progress
	 * loop restarts while playing, and user drags seek the player. Otherwise everything resets to
	 * 0:00 and the no-track title. A duration or position of -1 also shows 0:00.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				this.seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when it is unknown or shows the no-track text, so
				// an error message or stream text already shown is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String currentTime;
				if (position != -1) {
					this.seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					this.seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags are forwarded, and they seek only when the service is on
					// this playlist; setProgress calls from code also land here and are ignored.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void blinkCurrentTime() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Needs currentTimeView to have been looked up, and leaves the label visible so a stop never
	 * leaves it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			this.blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True only when both the service and a local playlist exist and the service's list is the
	 * same as the local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if ((audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
			isCurrent = true;
		}

		return isCurrent;
	}

	/**
	 * Asks the playlist manager to read the saved file if it is younger than maxAgeMillis. The
	 * answer arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.LOAD", (Uri) null, this, Audio271186_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271186_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from the same key, modes and id as the fixed path,
	 * then passes the four resource array ids. The manager expands it in the background and saves
	 * it afterwards, and the PLAYLIST_EXPANDED broadcast stops the spinner that this call starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio271186_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271186/playlist_754182_544913_271186";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio271186_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271186_track_files);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271186_track_titles);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271186_track_descriptions);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271186_track_types);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271186_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.updateRefreshProgress();
	}

	/**
	 * Without a menu item yet, the request is remembered in progressPending and applied by
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressPending = false;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved listIndex. A pending autoplay plays only if the service is stopped, or is paused on a
	 * different playlist. For example, a service paused on this same playlist is left alone, but
	 * the pending request is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271186));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int first = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the save intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271186.PlaylistManager.action.SAVE", (Uri) null, this, Audio271186_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271186_playlist.json");
		Audio271186_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * artist starts as the item title and collects the text. For example, title "T", artist "A",
	 * year "1999" and a downloadable URI u give "T (A, 1999) u". Album alone gives "T (B)". With
	 * no title the URI alone is used, and a null item gives an empty string. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String artist = audioItem.title;
			if (artist != null && artist.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artistStr = audioItem.artist;
				String albumStr = audioItem.album;
				String yearStr = audioItem.year;

				if (artistStr != null && artistStr.length() > 0) {
					hasArtist = true;
				}
				if (albumStr != null && albumStr.length() > 0) {
					hasAlbum = true;
				}
				if (yearStr != null && yearStr.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					artist = artist + " (";
					if (hasArtist) {
						artist = artist + artistStr;
						if (hasAlbum) {
							artist = artist + ", " + albumStr;
						}

						if (hasYear) {
							artist = artist + ", " + yearStr;
						}
					} else if (hasAlbum) {
						artist = artist + albumStr;
						if (hasYear) {
							artist = artist + ", " + yearStr;
						}
					} else if (hasYear) {
						artist = artist + yearStr;
					}

					artist = artist + ")";
				}

				if (audioItem.isDownloadable()) {
					if (artist.length() > 0) {
						artist = artist + " ";
					}

					artist = artist + audioItem.uri;
				}

				text = artist;
			} else {
				artist = audioItem.uri;
				if (artist != null && artist.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * A null URI counts as not different, so it never triggers a lookup.
	 */
	private boolean isDifferentFromLastBad(String html) {
		String lastBad = lastBadHtml;
		return html != null && !html.equals(lastBad);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
