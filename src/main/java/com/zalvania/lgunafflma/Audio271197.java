/*
 * Shows one audio playlist in a RecyclerView with a player bar, and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. When the track resources need
 * expanding, the playlist is loaded or expanded by the Audio271197_PlaylistManager service. The
 * manager hands the result back through its static current playlist plus a local broadcast, and
 * PlaylistManagerReceiver adopts it, applies the saved shuffle and repeat modes and syncs the
 * service. Player changes come back through AudioServiceReceiver broadcasts and a one-second
 * progress runnable, and both update the same cached views. Binding and receiver registration
 * happen in onStart and are undone in onStop. Ringtone actions need a write-settings step, then a
 * storage-permission step, then setRingtone.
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
 * The activity is its own click listener for the player buttons, its own context-menu source
 * through onCreateContextMenu(menu, index), and its own row-click listener through onItemClick, so
 * the PlaylistAdapter built in refreshList reports rows back here by index.
 */
public class Audio271197 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean logEnabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both IDs go through the managed showDialog/removeDialog calls: onCreateDialog builds each
	 * dialog once, and onPrepareDialog runs on every show. For DIALOG_GETTING_TRACK_INFO,
	 * onPrepareDialog is also where the metadata fetch starts.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups; the first three double as permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Menu groups carry the action and the menu item ID carries the track index.
	 * onCreateContextMenu adds only groups 1 to 4 and 6; onContextItemSelected also handles the
	 * other groups. Codes 1 to 3 are also the requestCode values passed to requestPermissions, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SHARE = 4;
	private static final int REQUEST_GET_TRACK_INFO = 6;
	private static final int REQUEST_DOWNLOAD_AND_PLAY = 11;
	private static final int REQUEST_DOWNLOAD_ITEM = 12;
	private static final int REQUEST_REMOVE_FROM_QUEUE = 13;
	private static final int REQUEST_PLAY_ITEM = 14;
	private static final int REQUEST_PLAY_ITEM_OPTION = 15;
	private static final int REQUEST_PAUSE_ITEM = 16;
	private static final int REQUEST_STOP_ITEM = 17;
	private static final int REQUEST_REWIND_ITEM = 18;
	private static final int REQUEST_UNDOWNLOAD_ITEM = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the max age when loading the saved
	 * playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart for five player actions and
	 * unregistered in onStop, so the bar is only updated while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts only matter while the service plays this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					// While preparing, the buttons are drawn as playing, so the pause button is
					// visible during buffering. The seek bar and time are reset for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a broadcast that arrives before updatePlayerUi
						// runs again has to look the view up.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stop clears the title unless the title is already the no-track
						// placeholder, so the placeholder text survives stop broadcasts.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						// Pausing starts the blinker, which toggles the current-time text; the
						// Preparing, Stopped and Playing cases stop it again through
						// stopTitleBlink.
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so each row's play or pause marker follows
				// the service. recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's max, which
					// updatePlayerUi sets from getDuration(); a missing extra is treated as 0.
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked when the service is stopped and the title is not the placeholder, so a
				// stopped player shows an empty title rather than the last track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message leaves the title
				// alone.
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
			if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before this.playlist is replaced. It is true only when the service
				// exists and either has no playlist or holds the same playlist as the old one, so
				// a service playing another screen's list is not taken over.
				boolean restartPlayer = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// Read from preferences before the swap, so the user's saved modes overwrite
				// whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio271197_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio271197.this.playlist = loadedPlaylist;
					Audio271197.this.playlist.repeatMode = repeatMode;
					Audio271197.this.playlist.shuffleMode = shuffleMode;
					// Syncing first moves the new list's cursor onto the service's current track,
					// so refreshList draws the right row as current.
					syncServicePlaylist(Audio271197.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written straight back through the manager's SAVE
					// action, together with the modes just applied.
					savePlaylist();
					if (restartPlayer) {
						audioService.setPlaylist(Audio271197.this.playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// If the service was already paused on this list before the load, blinking
					// resumes because the UI refresh above stopped it.
					if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so build it again.
				expandPlaylist();
			} else if ("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean restartPlayer = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio271197_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio271197.this.playlist = expandedPlaylist;
					Audio271197.this.playlist.repeatMode = repeatMode;
					Audio271197.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio271197.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayer) {
						// Update player to new playlist
						audioService.setPlaylist(Audio271197.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even if the manager has no current playlist, so a failed
				// swap does not leave progress showing.
				hideRefreshProgress();
			} else if ("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws on a status name it does not know; a broadcast
				// without the extra is ignored.
				String statusName = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only an expansion error stops the refresh spinner; load and save errors
						// are ignored here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each cache entry of the playlist with the files on disk and
	 * with the player's current item, then redraws the list if anything changed. The activity
	 * field must be set before execute, and its fields are read off the main thread. onStop
	 * cancels the task.
	 */
	private final class CacheSyncTask extends AsyncTask {

		Audio271197 activity;

		@Override
		protected Object doInBackground(Object[] objects) {

			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {

				// Cache files only count as valid on Wi-Fi. Off Wi-Fi, every saved entry fails the
				// validity check below and is marked not saved.
				boolean cacheAllowed = NetworkUtils.isWifiConnected();
				boolean autoDownloadAllowed = NetworkUtils.canDownload();
				String uri;

				if (activity.audioService != null) {

					// A service on another playlist gives false here, and AudioItem.empty() then
					// stands in for the current item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, isCurrentPlaylist is false, which
					// alone blocks the player-state updates below. AudioItem.empty() only gives
					// isSameAs() something to compare against.
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					boolean isCurrentMediaFile;
					int count = activity.playlist.size();

					// The loop checks isCancelled() on each item, so cancelling in onStop ends it
					// between items.
					for (int index = 0; ((index < count) && !isCancelled()); index += 1) {

						AudioItem item = activity.playlist.getItem(index);
						CacheItem.CacheState cacheState;

						if (item != null) {
							uri = item.uri;
							isCurrentMediaFile = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved entry stays saved only if caching is allowed and its
								// cache file, resolved by getCachePath, still exists.
								if (cacheItem.saved) {
									boolean cacheValid = ((cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())));
									if (!cacheValid) {
										// Caching isn't allowed or the file is gone, so mark it as not saved
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is promoted to saved when its file
									// exists and is reset to NONE when it does not. Both count as
									// a change.
									boolean cacheValid = ((cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())));
									if (cacheValid) {
										activity.cacheService.setItemSaved(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued items start downloading only when NetworkUtils allows it,
								// and never for live streams or items that aren't downloadable.
								if (autoDownloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// An entry marked playing or streaming is set to STOPPED
									// unless it is the item the service is using on this same
									// list.
									if (!isCurrentPlaylist || !isCurrentMediaFile) {
										// The cache marks this item active but the player isn't using it.
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The player's current item is then overwritten with STREAMING,
							// PLAYING or PAUSED from the service. A stopped service leaves the
							// entry as set above.
							if (isCurrentPlaylist && isCurrentMediaFile) {
								// Reflect the player's state for the item it's currently using.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// There's no audio service, so only the saved state of the items is checked.
					boolean cacheValid;
					// Without a service, only the saved and downloaded checks run. A valid saved
					// entry hits continue, so it does not mark the pass as changed.
					int count = activity.playlist.size();

					for (int index = 0; ((index < count) && !isCancelled()); index += 1) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									cacheValid = ((cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())));
									if (!cacheValid) {
										activity.cacheService.setItemSaved(uri, false);
									} else {
										continue;
									}
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									cacheValid = ((cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())));
									if (cacheValid) {
										activity.cacheService.setItemSaved(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed so doInBackground can return it as an Object; onPostExecute unboxes it.
			return new Boolean(changed);

		}

		@Override
		protected void onPostExecute(Object result) {
			// The adapter is refreshed only when the pass changed something and was not cancelled,
			// so an idle pass costs no redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Track title comes first, followed by album, artist and year
		// in parentheses, then the link if the item has one. Without a
		// title, the item's URI is used instead.
		String displayTitle = "";
		if (audioItem != null) {
			String titleText = audioItem.title;
			if ((titleText != null) && (titleText.length() > 0)) {
				String albumText = audioItem.album;
				String artistText = audioItem.artist;
				String yearText = audioItem.year;
				boolean haveAlbumText = ((albumText != null) && (albumText.length() > 0));
				boolean haveArtistText = ((artistText != null) && (artistText.length() > 0));
				boolean haveYearText = ((yearText != null) && (yearText.length() > 0));
				// Example: title "Song", album empty, artist "Band", year "1999" gives "Song
				// (Band, 1999)". With all three empty it is just "Song". A downloadable item then
				// gets " " plus its URI appended.
				if (haveAlbumText || haveArtistText || haveYearText) {
					displayTitle = titleText + " (";
					if (haveAlbumText) {
						displayTitle += albumText;
						if (haveArtistText) {
							displayTitle += ", " + artistText;
						}
						if (haveYearText) {
							displayTitle += ", " + yearText;
						}
					} else if (haveArtistText) {
						displayTitle += artistText;
						if (haveYearText) {
							displayTitle += ", " + yearText;
						}
					} else if (haveYearText) {
						displayTitle += yearText;
					}
					displayTitle += ")";
				} else {
					displayTitle = titleText;
				}
				if (audioItem.isDownloadable()) {
					if (displayTitle.length() > 0) {
						displayTitle += " ";
					}
					displayTitle += audioItem.uri;
				}
			} else {
				// No title, so fall back on the item's URI.
				String uri = audioItem.uri;
				if ((uri != null) && uri.length() > 0) {
					displayTitle = audioItem.uri;
				}
			}
		}
		// The text always goes through the listening_to format, even when displayTitle stayed
		// empty because the item was null or had neither title nor URI.
		return getString(R.string.listening_to, displayTitle);
	}

	/**
	 * Remembers which ringtone action and track are waiting across the explanation dialog, the
	 * settings screen and the permission prompt. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request first, so the asynchronous paths (dialog button,
	 * onRequestPermissionsResult, onActivityResult) can find it. If storage permission is already
	 * granted, the sound is set at once and the request is cleared. Only codes 1 to 3 do anything
	 * there.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first; the permission is requested only if the user agrees.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// The user declined, so forget the pending request.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, which is the code
										// recorded when this dialog was shown unless another
										// request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio271197.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					// We've got permission, so set the ringtone
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					// We've got permission, so set the notification sound
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					// We've got permission, so set the alarm sound
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the direct path, so a later onActivityResult does not replay this
			// request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager service reads the saved JSON file and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. Callers pass either one day or 0
	 * as the max age.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// The playlist manager service loads the saved playlist
		Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271197.PlaylistManager.action.LOAD", null, Audio271197.this, Audio271197_PlaylistManager.class);
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271197_playlist.json");
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * The track-info fields hold the dialog's content so onPrepareDialog can fill it and
	 * onSaveInstanceState can carry it across recreation. A non-null trackInfoItem means a
	 * metadata fetch is under way for that item.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * hasNewHtml compares stream URIs with this value. When a live stream's URI equals it,
	 * onPrepareDialog skips the stream query and shows the item's own data. It is kept in the
	 * saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources have to go through the playlist manager. It decides whether
	 * onStop saves, onRestart reloads and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList with a service starts track 0 unless
	 * that service is paused on this list. It is cleared after such a start and in onCreate.
	 */
	private boolean pendingRefresh;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Records that the refresh spinner was wanted before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it. It is also saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * Fills the dialog fields from a stream result. A null result, or the very TrackInfo2.empty()
	 * object compared by reference, gives just the item title with no stream block.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 loadResult) {
		String shoutcastText;
		if ((loadResult != null) && (loadResult != TrackInfo2.empty())) {
			String newline = System.getProperty("line.separator");
			// A song title is put two line breaks below the item title, e.g. "Radio" + "\n\n" +
			// "Current Song".
			trackInfoTitle = (loadResult.getSongTitle().length() > 0 ?
					(audioItem.title + newline + newline + loadResult.getSongTitle()) :
					audioItem.title);
			// The stream block lists online status, current and unique listeners, peak and max
			// listeners, and bitrate, one per line.
			shoutcastText =
					(getString((loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
							newline + getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))
							+ newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))
							+ newline + getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))
							+ newline + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream results carry no tags, so artist, album and year are blanked and onPrepareDialog
		// hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Callbacks reach this from task threads, so the work is posted to the main-thread handler.
	 * The fields are cleared first so the saved state no longer shows a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 loadResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Ordered so the progress dialog is removed before the fields are filled and the info
			// dialog is shown; the scroll starts at the top.
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							fillTrackInfo(audioItem, loadResult);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							hasNewHtml(audioItem.uri);
						}
					});
		}
	}

	/**
	 * Keys for onSaveInstanceState and onCreate; despite the prefix, they go into the
	 * saved-instance Bundle.
	 */
	private static final String NONCONFIG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String NONCONFIG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String NONCONFIG_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String NONCONFIG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String NONCONFIG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String NONCONFIG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String NONCONFIG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String NONCONFIG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String NONCONFIG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String NONCONFIG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NONCONFIG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NONCONFIG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String NONCONFIG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NONCONFIG_STATUS_TEXT = "StatusText";

	/**
	 * On connect, the service's playlist decides the outcome. If it is the same list, the activity
	 * adopts the service's object. If it is missing or empty, the service gets ours. If it is a
	 * different non-empty list, it is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, so cast the IBinder and get the
			// actual service object.
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference.get() may give null, and the checks below guard for that.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// Requires a playlist. When onCreate is still waiting on the manager, the receiver
			// syncs the service later instead.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						// After this, activity and service share one Playlist object, so index and
						// state changes made by either side are seen by both.
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// autoPlay is turned off so handing over the list does not start playback by
					// itself.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent wins over a pending refresh; both are
				// cleared so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Until this runs, cacheService is null and the context-menu download and delete actions fall
	 * back to starting AudioCacheService with intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, so cast the IBinder and get the
			// actual service object.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache file is switched before the preload; the two calls use two different file
			// names.
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271197_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * The activity's playlist. After onServiceConnected or the receiver hands it over, it may be
	 * the same object the service holds.
	 */
	private Playlist playlist;
	private ServiceHolder serviceHelper;
	/**
	 * These views are looked up lazily. onStop and playTrack null some of them, so the next use
	 * looks them up again.
	 */
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The text last put in the title. It is compared with the no-track string to decide whether
	 * broadcasts may overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	private int toolbarColor;
	int appNameId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private MenuItem refreshItem;
	/**
	 * bindingRequested is set before bindService so onStart and playTrack do not bind twice;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private boolean titleBlinkVisible = false;

	/**
	 * Each tick flips the current-time view between visible and invisible; stopTitleBlink stops
	 * the timer and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * All five switches are true in this activity. They gate both the context-menu entries and
	 * their handlers, and shareMenuEnabled gates the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created with the activity, so callbacks from metadata tasks post their UI work through it to
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Hands targetPlaylist to the service, first moving its cursor onto the service's track. It
	 * returns early only when the service holds a list that neither matches this.playlist nor is
	 * the same as the target.
	 */
	private void syncServicePlaylist(Playlist targetPlaylist) {
		// The audio service may be using a different item, so point the
		// target playlist at the item the service is actually playing
		// before handing the playlist over.
		if (audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Compared against this.playlist, not the target, so when the service's list still
				// matches the old list the index search is skipped and only the player state is
				// copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(targetPlaylist)) {
						return;
					}
					// The service's own current index is kept when the target's item at it is the
					// track the service reports. Otherwise the target is searched, first for the
					// same item and then by URI, so a reloaded list whose items are new objects can
					// still find the track. -1 means nothing matched.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(targetPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Look for the exact item first, then for its URI.
							currentIndex = targetPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (targetPlaylist.isValidIndex(currentIndex)) {
						targetPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The target takes the service's player state so rows draw it as playing or
				// paused.
				targetPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which gives the target to an idle
			// service.
			audioService.setPlaylist(targetPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Publishes a placeholder playlist, built with the key, modes and id, as the manager's current
	 * list, then asks the manager to expand from the resource arrays and save. The answer arrives
	 * as PLAYLIST_EXPANDED or ERROR, and until then the refresh spinner runs.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271197_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio271197/playlist_754182_544913_271197";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio271197_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// We expand the playlist from the resource items.
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271197_track_files);
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271197_track_titles);
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271197_track_descriptions);
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271197_track_types);
		// We'll save the playlist after expanding it
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271197_playlist.json");
		// Saving is done by the manager, so the PLAYLIST_EXPANDED branch of the receiver does not
		// save again.
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and a
	 * service reference exists.
	 */
	private void playTrack(int currentIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null);
		if (item != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the index; the service was already given this playlist and
			// startIndex 0 just above.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio271197.this, audioService.getClass());
			playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", currentIndex);
			startService(playIntent);
			// Nulled so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If the service object exists but is not bound, the activity binds with the same
			// intent and leaves the UI update to onServiceConnected.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Gives "audio_event"; every caller here discards the result.
	 */
	private static String getAnalyticsEvent() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to labels for toasts; any other type throws.
	 */
	private String getTypeLabel(int ringtoneType) {
		String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, then phone capability. SetRingtoneService does the work and answers with broadcasts
	 * to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						// Example: on a device whose phone type is PHONE_TYPE_NONE, TYPE_RINGTONE
						// shows the Wi-Fi toast below, while TYPE_NOTIFICATION or TYPE_ALARM still
						// start the service.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M the write-settings grant did not exist, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this));
	}

	/**
	 * Shared file for the shuffle and repeat modes. savePlaybackState and refreshList use
	 * getPreferences instead, which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name is turned back into an enum with valueOf, which throws if the text
			// is not a RepeatMode name; OFF is the default when nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Same pattern as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private boolean hasNewHtml(String url) {
		// True unless the URL is the one that last returned bad HTML.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the player
	 * state and current index. commit() writes synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstIndex = (firstIndex != RecyclerView.NO_POSITION ? firstIndex : 0);
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon; both active modes end with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
	 * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL resets the
	 * icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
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
	 * A missing TelephonyManager counts as having phone service, so only a reported
	 * PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Shuffles the activity's list, and also the service's list when it does not match ours, so a
	 * shared list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!audioPlaylist.matches(playlist))) {
					// The service's playlist isn't this one, so shuffle it separately.
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored under "PLAYLIST_MODE", the key getShuffleMode reads, so the choice outlives this
		// activity.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Builds the adapter on first use and afterwards swaps the playlist into it, then restores the
	 * saved scroll row. Example: autoPlayTrack 2 with the service paused on this list plays
	 * nothing but still clears the request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271197);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list's scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the row that savePlaybackState stored; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Needs a connected service; without one, autoPlayTrack and pendingRefresh stay set
			// for onServiceConnected.
			if (autoPlayTrack >= 0) {
				// Play the requested track unless the service is paused on this same playlist.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Plays when the service is stopped, or when it is paused on another
				// list. A service paused on this list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request and no pending refresh, the method returns here and
				// pendingRefresh is not touched.
				if (!pendingRefresh) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271197.PlaylistManager.action.SAVE", null, Audio271197.this, Audio271197_PlaylistManager.class);
		serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271197_playlist.json");
		// The playlist goes to the manager through its static current playlist before the SAVE
		// intent is sent.
		Audio271197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Collapsing the refresh item's action view hides the spinner, and clearing progressRunning
	 * keeps onCreateOptionsMenu from restarting it.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Without a menu item yet, only the flag is set; onCreateOptionsMenu calls this again once
	 * refreshItem exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			// Show the progress once the refresh item exists.
			progressRunning = true;
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Re-finds the seek bar each time, then draws either the idle bar or the live one. It reads
	 * recyclerView's adapter, so it must run after onCreate.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text is only written over an empty view or the placeholder, so
					// an error or broadcast title already shown is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// While playing, progressUpdater is scheduled one second ahead and reschedules
					// itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again each time the live branch runs, replacing the
				// previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by code. A drag seeks
						// only when the service is on this list, but the time text follows the
						// thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list and the indicator, then saves it under
	 * "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause shows only when playing is asked for and the
	 * service is on this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A color of -1 means the toolbar theme's primary color is used when the theme sets one;
	 * otherwise the active color stays as it was. The inactive color is derived from the theme's
	 * secondary color.
	 */
	private void applyThemeColors(int accentColor) {

		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				// Use the toolbar theme rather than the default/themed primary color
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			activeColor = accentColor;
		}

		// The inactive color starts equal to the active color and only changes when a toolbar
		// theme is set.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}

		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playIndicator = (ImageView) findViewById(R.id.pause);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textIndicator = (TextView) findViewById(R.id.track_title);
		if (textIndicator != null) {
			textIndicator.setTextColor(activeColor);
		}

		textIndicator = (TextView) findViewById(R.id.time_current);
		if (textIndicator != null) {
			textIndicator.setTextColor(activeColor);
		}

		ImageView buttonIndicator = (ImageView) findViewById(R.id.prev);
		if (buttonIndicator != null) {
			buttonIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIndicator = (ImageView) findViewById(R.id.next);
		if (buttonIndicator != null) {
			buttonIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat icons start in the inactive tint; their update methods re-tint
		// them by mode afterwards.
		buttonIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonIndicator != null) {
			buttonIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonIndicator != null) {
			buttonIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textIndicator = (TextView) findViewById(R.id.time_total);
		if (textIndicator != null) {
			textIndicator.setTextColor(activeColor);
		}

	}

	/**
	 * Stores the request, then shows an explanation. OK opens the system write-settings screen for
	 * this package; its result returns to onActivityResult, which goes on to the storage step.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Explain first; the settings screen opens only if the user agrees.
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// The user declined, so forget the pending request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	/**
	 * Shows the info dialog using only the item's own title and description, by passing the empty
	 * stream result.
	 */
	final class TrackInfoRunnable implements Runnable {
		private Audio271197 activity;
		private AudioItem item;

		public TrackInfoRunnable(Audio271197 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Used when the progress dialog opens without an item: it closes the dialog and shows a
	 * generic error toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		private Audio271197 activity;

		public TrackInfoErrorRunnable(Audio271197 activity) {

			this.activity = activity;

		}

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.an_error_has_occurred, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives results from the asset and file metadata tasks, possibly on a worker thread, and
	 * moves the dialog work onto the activity handler.
	 */
	final class TrackInfoLoadCallback implements TrackInfoCallback {

		AudioItem audioItem;
		public Audio271197 activity;

		public TrackInfoLoadCallback(Audio271197 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * The tasks give null for a track without tags, which is the no-metadata case.
		 */
		@Override
		public void onTrackInfo(final TrackInfo result) {
			if (result == null) {
				noMetadata(true);
				return;
			}
			// The tag values replace the dialog fields; the stream block is blanked and the
			// description comes from the item.
			if (activity != null) {
				activity.trackInfoTask = null;
				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							activity.trackInfoTitle = result.title;
							activity.trackInfoAlbum = result.album;
							activity.trackInfoArtist = result.artist;
							activity.trackInfoYear = result.year;
							activity.trackInfoShoutcast = "";
							activity.trackInfoDescription = audioItem.description;
							activity.trackInfoScrollY = 0;
							activity.showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}

		/**
		 * Falls back to the item-only dialog through TrackInfoRunnable after clearing the task
		 * state.
		 */
		public void loadErrorMessage(int resourceId) {
			if (activity != null) {
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				if (activity.handler != null) {
					activity.handler.post(new TrackInfoRunnable(activity, audioItem));
				}
			}
		}

		/**
		 * true shows a "no metadata" toast after closing the progress dialog; false takes the
		 * item-only fallback.
		 */
		public void noMetadata(boolean success) {
			if (success) {
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(activity, R.string.no_metadata_available, Toast.LENGTH_SHORT).show();
								}
							});
				}
			} else {
				loadErrorMessage(R.string.an_error_has_occurred);
			}
		}
	}

	/**
	 * Callback for live streams. Both a loaded result and a lack of metadata open the info dialog
	 * through showTrackInfo; StreamInfoTask delivers the lack of metadata as TrackInfo2.empty().
	 */
	final class AudioItemCallback implements StreamInfoTask.TrackCallback {

		AudioItem audioItem;
		Audio271197 activity;

		AudioItemCallback(Audio271197 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(final TrackInfo2 result) {
			activity.showTrackInfo(audioItem, result);
		}

		/**
		 * Any stream query error closes the progress dialog and shows the generic error toast.
		 */
		@Override
		public void onError(String url, int code) {
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(activity, R.string.an_error_has_occurred, Toast.LENGTH_SHORT).show();
							}
						});
			}
		}
	}

	/**
	 * Polls the service position once a second while it plays. The chain ends when playback stops,
	 * or when onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Only reschedules while playing, so a pause or stop ends the polling until
					// updatePlayerUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Setup runs in order: player views and listeners, list, restored dialog state, the auto-play
	 * request, then the playlist itself. Volume, ad, rotation and colors come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio271197_activity_title);

		// The music controls are inflated from a ViewStub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			// With NO_ID, the inflated root keeps the ID from its own layout; a failed inflate
			// hides the stub.
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(NONCONFIG_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(NONCONFIG_LAST_BAD_7_HTML);
			// A saved item means a fetch was in progress. restoringTrackInfo then becomes true,
			// and the playlist load below uses a max age of 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(NONCONFIG_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(NONCONFIG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(NONCONFIG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(NONCONFIG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(NONCONFIG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(NONCONFIG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(NONCONFIG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(NONCONFIG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(NONCONFIG_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean(NONCONFIG_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NONCONFIG_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(NONCONFIG_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so recreation after rotation does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingRefresh = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will reach the receiver registered in onStart.
		if (!Audio271197_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271197_track_types, R.array.Audio271197_track_files);

			if (playlistExpandable) {
				// The playlist needs to reload something external.
				needRefreshAction = true;
				// A fresh start loads with a one-day limit (86,400,000 ms). When a track-info
				// dialog is shown or being restored, 0 is passed.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? ONE_DAY_MILLISECS : 0L);
			} else {
				// We build the playlist from the resource items.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio271197/playlist_754182_544913_271197";
				// For a non-expandable list, the playlist is built synchronously from the resource
				// arrays and refreshList draws it at once.
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(
						this,
						R.array.Audio271197_track_files,
						R.array.Audio271197_track_titles,
						R.array.Audio271197_track_descriptions,
						R.array.Audio271197_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}

		} else {

			// After recreation these flags come from the Bundle; only a fresh start while the
			// manager is busy computes them again.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this, R.array.Audio271197_track_types, R.array.Audio271197_track_files);
				needRefreshAction = playlistExpandable;

			}

			// Only expansion shows the spinner; a busy load runs without it.
			if (Audio271197_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the hardware volume buttons control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Use the default active and inactive colors
		applyThemeColors(-1);

	}

	/**
	 * Builds each managed dialog once. Content comes later from onPrepareDialog, which is why the
	 * inflated view is kept in trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated with a null parent because the AlertDialog hosts it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears its item, so
				// a late result has no saved state to match.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A color of -1 leaves the controls background alone; textColor goes on to applyThemeColors,
	 * where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The refresh item is kept only for expandable playlists, and a spinner wanted earlier is
	 * started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass's three-argument variant with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the radio checks follow the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleLevels = shuffleMode.getSubMenu();
			if (shuffleLevels != null) {
				int checkedItemId = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeOption = shuffleLevels.findItem(checkedItemId);
				if (modeOption != null) {
					modeOption.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatLevels = repeatMode.getSubMenu();
			if (repeatLevels != null) {
				int checkedItemId;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					default:
						checkedItemId = R.id.repeat_mode_off;
				}
				MenuItem modeOption = repeatLevels.findItem(checkedItemId);
				if (modeOption != null) {
					modeOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the scroll row and playback state on every pause so refreshList can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271197_activity_title);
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
	 * On return from the settings screen, a granted write permission moves a pending request on to
	 * the storage step; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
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

	/**
	 * For the info dialog, each optional row (artist, album, year, stream, description) is shown
	 * only when its text is non-empty. For the progress dialog, the fetch is started according to
	 * the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				android.widget.TextView textView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title string.
					textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title)));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean hasArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
				if (hasArtist) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
				if (hasAlbum) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
				if (hasYear) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
				if (hasShoutcast) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
				if (hasDescription) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the saved scroll offset is applied after the text has been
							// laid out.
							scrollview.post(
									new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams go to StreamInfoTask, assets to AssetInfoTask, and everything else to
			// FileMetadataTask; each reports through a callback.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml is not queried again; it shows the
					// item-only dialog directly.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						AudioItemCallback infoCallback = new AudioItemCallback(this, item);
						StreamInfoTask metadataTask = new StreamInfoTask(infoCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {
								item.uri
						});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths are relative to the playlist's folder, if it has one.
							String itemUri = item.uri;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
							// or null folder leaves the path unchanged.
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								itemUri = folder + "/" + itemUri;
							}
							task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(itemUri)
							});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task never runs and the item-only
							// dialog is posted instead.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask remoteInfoTask = new FileMetadataTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {
								item.uri
						});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the error runnable closes the
				// dialog.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * The group ID chooses the action and the item ID gives the track index, so the action applies
	 * to the row that was pressed even if playback has moved on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track index, so we know which track the
		// user meant even if the current track has changed.
		int trackIndex = item.getItemId();
		// -1 marks menu items that are not tied to a track; the superclass handles them.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {

			case REQUEST_GET_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Storing the item before showDialog matters, because onPrepareDialog
						// reads it to start the fetch.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case REQUEST_SET_RINGTONE:
				if (ringtoneEnabled) {
					// On Android M and later, write-settings access is needed first;
					// requestSettingsPermission comes back to the storage step through
					// onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				return true;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;
			case REQUEST_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestSettingsPermission(REQUEST_SET_ALARM, trackIndex);
					}
				}
				return true;
			case REQUEST_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The share text is built for the pressed row, not for the playing
							// track.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			case REQUEST_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes keep these PendingIntents from matching ones already
						// issued, since PendingIntents with the same code and an equal Intent are
						// reused.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, Audio271197.this, AudioService.class);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", p.id);
						}
						// The prefix and the load PendingIntent let the service reload this
						// playlist from "Audio271197_playlist.json" when the download finishes and
						// playback starts.
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271197_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
						}
						Intent loadIntent = Audio271197_PlaylistManager.createLoadIntent(Audio271197.this, "Audio271197_playlist.json");
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio271197.this, IdGenerator.next(), loadIntent, 0));
						// The cache service fires this after the download, which starts playback
						// of the track index.
						PendingIntent playPendingIntent = PendingIntent.getService(Audio271197.this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(Audio271197.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same autoplay PendingIntent starts the service.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case REQUEST_DOWNLOAD_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case REQUEST_REMOVE_FROM_QUEUE:
				// Cancelling a queued download needs the bound cache service; without it, nothing
				// happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case REQUEST_PLAY_ITEM:
			case REQUEST_PLAY_ITEM_OPTION:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			case REQUEST_PAUSE_ITEM:
				// Pause acts only when the service is on this list and the pressed row is its
				// current track.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio271197.this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case REQUEST_STOP_ITEM:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio271197.this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			case REQUEST_REWIND_ITEM:
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					// The current track is sought to 0 in the player and its stored progress is
					// cleared. Any other track only has its stored progress cleared, and that
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			case REQUEST_UNDOWNLOAD_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Handled items return true. The shuffle items leave handled false, so their result comes from
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding so the refreshList after
				// PLAYLIST_EXPANDED lands on the same row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String nowPlayingText = "";
				// With a track in the service, the text is the now-playing title plus the URI for
				// downloadable items. Otherwise it is built from the list's current item, and the
				// app name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isDownloadable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					// getCurrentIndex() of -1 means no cursor, and that case falls through to the
					// app-name text.
					nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop the service, which will stop the player we're using.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio271197.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Cancels any metadata fetch and drops the service reference so late callbacks find no task
	 * and no service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Flags that this destruction is a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request code chooses the sound type, and the track comes from pendingTrackIndex.
	 * Example: grant for code 3 with pending index 4 calls setRingtone(4, TYPE_ALARM). A denial
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every result, granted or not, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the dialog contents and flags that onCreate reads back. The scroll offset is taken
	 * from the live view only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			// Keep the item whose track info is being fetched.
			outState.putParcelable(NONCONFIG_GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(NONCONFIG_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(NONCONFIG_SHOWING_TRACK_INFO, showingTrackInfo);
		// Reading the scroll offset here keeps trackInfoScrollY current for onPrepareDialog after
		// recreation.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(NONCONFIG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(NONCONFIG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(NONCONFIG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(NONCONFIG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(NONCONFIG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(NONCONFIG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(NONCONFIG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(NONCONFIG_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(NONCONFIG_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(NONCONFIG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(NONCONFIG_STATUS_TEXT, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless already bound or binding. onServiceConnected then
		// syncs the playlist and UI.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when missing, and all three are registered on the local
		// broadcast manager, so only in-process broadcasts reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvania.lgunafflma.Audio271197.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the idle or live player bar straight away; onServiceConnected refreshes it again
		// once the service is bound.
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: it saves the list if the manager is idle, cancels the cache pass, unbinds,
	 * unregisters the receivers and clears cached views. A later onStart rebinds.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Not saved while the manager is saving or expanding, so two saves of the same file are
		// never started together.
		if (playlistExpandable && !Audio271197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are nulled so the next onStart looks them up again.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopTitleBlink();
		hideRefreshProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable lists react. An EXPANDED status expands again, and a SAVED status reloads
	 * the file with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio271197_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands the whole list to the service and starts from its current index,
					// or from 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio271197.this, audioService.getClass());
					playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio271197.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio271197.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio271197.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Without the service on this list, previous and next only move the local
					// cursor and redraw the rows; nothing plays.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio271197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio271197.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio271197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the message is shown as a
				// toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each entry uses the row index as its item ID, so onContextItemSelected gets the track back.
	 * Indices outside the list give an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int currentIndex) {
		if ((playlist != null) && playlist.isValidIndex(currentIndex)) {
			AudioItem audioItem = playlist.getItem(currentIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(REQUEST_GET_TRACK_INFO, currentIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report phone service.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(REQUEST_SET_RINGTONE, currentIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION_SOUND, currentIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_SET_ALARM, currentIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(REQUEST_SHARE, currentIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions mean no row, so nothing plays.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			// No track selected.
			return;
		}
		// Immediately play the selected track
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

}
