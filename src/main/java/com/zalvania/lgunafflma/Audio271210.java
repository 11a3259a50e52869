/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView with transport
 * controls, and drives playback through a bound AudioService. The playlist is loaded, expanded and
 * saved by Audio271210_PlaylistManager as a background service, and results come back as local
 * broadcasts that replace the shared playlist field and push it to the audio service. Receivers
 * and the service binding are set up in onStart and torn down in onStop. Context-menu actions
 * cover track info dialogs, cache downloads, sharing, and setting a track as ringtone,
 * notification or alarm sound behind permission checks.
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
 * The activity is its own click listener for the transport buttons. refreshList also passes it to
 * PlaylistAdapter as both the row-click listener and the context-menu listener, so row taps and
 * long-presses end up in onItemClick and onCreateContextMenu below.
 */
public class Audio271210 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Callback target for StreamInfoTask from onPrepareDialog(3). Pending state is cleared at
	 * once, and the dialog work is posted to the handler, which was created with the activity, so
	 * the dialog calls run on that thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 loadResult)
	{
		pendingTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String m = "";
					String s = System.getProperty("line.separator");
					// TrackInfo2.empty() is compared by reference. Passing that sentinel, as
					// onPrepareDialog does when the stream URL equals lastBadHtml, gives a dialog
					// with only the item title and no listener statistics.
					if (loadResult != null && loadResult != TrackInfo2.empty())
					{
						// Joins the playlist title and the stream's current song with two line
						// separators. For example, item "Radio" with song "Tune" becomes "Radio",
						// a blank line, then "Tune". An empty song title leaves only "Radio".
						trackInfoTitle = (loadResult.getSongTitle().length() > 0 ? item.title + s + s + loadResult.getSongTitle() : item.title);
						boolean r = (loadResult.online != 0);
						m = getString(r ? R.string.metadata_status_online : R.string.metadata_status_offline) + s
								+ getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + s
								+ getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + s
								+ getString(R.string.metadata_max_listeners, loadResult.maxListeners) + s
								+ getString(R.string.metadata_bitrate, loadResult.bitrate);
					}
					else
						trackInfoTitle = item.title;
					// Stream info has no tag fields, so artist, album and year are blanked.
					// onPrepareDialog hides any section whose text is empty.
					trackInfoShoutcast = m;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// onPrepareDialog(2) fills the view only while this flag is true, so it must
					// be set before showDialog.
					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows tag data for files and assets. A null or empty tag title falls back to the playlist
	 * item title. Album, artist and year are shown as given, and the dialog hides empty ones. The
	 * stream section is cleared because it does not apply.
	 */
	private void showTags(AudioItem item, String title, String album, String artist, String year)
	{
		pendingTask = null;
		pendingItem = null;
		// removeDialog discards the cached progress dialog, so the next showDialog(3) builds a
		// fresh one through onCreateDialog.
		removeDialog(3);
		trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	@Override
	public void onItemClick(int itemIndex)
	{
		// Negative positions are ignored, so only real row indices reach playTrackAt.
		if (itemIndex < 0) return;

		playTrackAt(itemIndex);

		String event = getEventName(), label = getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item stores its action in the group id and the row index in the item id.
	 * onContextItemSelected decodes both, so the two switches must use the same group numbers. For
	 * example, the share entry for row 5 is group 4 with item id 5.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu cm, int itemIndex)
	{
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;
		AudioItem item = playlist.getItem(itemIndex);

		if (item != null)
		{
			cm.setHeaderTitle(item.title);
			cm.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			cm.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony. hasTelephony counts a missing TelephonyManager
		// as having telephony.
		if (ringtoneEnabled && hasTelephony())
			cm.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			cm.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			cm.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			cm.add(4, itemIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio271210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettingsThenSet. pendingType and pendingIndex carry the choice across that
		// screen. If the permission is now granted, the set resumes and passes through the
		// storage-permission check; otherwise the pending choice is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					setRingtoneWithStoragePermission(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index stored by onCreateContextMenu. An id of -1 means the
		// item was not built there, so it goes to super.
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);
		// only starting a download and playing a track count as analytics events
		boolean logEvent = false;
		switch (item.getGroupId())
		{
			// Groups 1 to 3 share one path. If the app may write system settings, it goes straight
			// to the storage-permission step. Otherwise it asks for write-settings access first,
			// and onActivityResult finishes the job.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithStoragePermission(1, itemIndex);
					else
						requestWriteSettingsThenSet(1, itemIndex);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithStoragePermission(2, itemIndex);
					else
						requestWriteSettingsThenSet(2, itemIndex);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithStoragePermission(3, itemIndex);
					else
						requestWriteSettingsThenSet(3, itemIndex);
				}
				break;
			// Sharing sends plain text through ACTION_SEND. The text comes from describeTrack and
			// falls back to the app-name form if it is empty. A missing playlist or item shows a
			// toast and sends nothing.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String text = describeTrack(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else
						{
							int n = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, n, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						int n = R.string.error_no_playlist;
						Toast.makeText(this, n, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Group 6 sets pendingItem before showDialog(3), because onPrepareDialog(3) reads
			// pendingItem to decide which metadata fetch to start.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 is download-then-play, offered only for downloadable items that are not
			// live streams. It builds a PendingIntent that will start AudioService on this track
			// with the playlist id, the manager prefix and the title. A second, nested
			// PendingIntent reloads the playlist from the JSON file. Each gets its own IdGenerator
			// request code, so the system does not treat them as the same PendingIntent.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271210_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
						Intent loadIntent = Audio271210_PlaylistManager.createLoadIntent(this, "Audio271210_playlist.json");
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi2 = PendingIntent.getService(this, requestCode, playIntent, 0);
						// PendingIntent.getService can return null here. In that case nothing is
						// downloaded and the event is not logged.
						if (pi2 == null)
						{
							int n = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, n, Toast.LENGTH_LONG).show();
						}
						else
						{
							// With the cache service bound, it is called directly. Otherwise the
							// same request goes out as a DOWNLOAD intent, with AUTOPLAY and the
							// PendingIntent as extras, which starts the service.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, pi2);
							}
							else
							{
								Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pi2);
								startService(cacheIntent);
							}
							logEvent = true;
						}
					}
				}
				break;
			// Group 12 queues a download without autoplay, using the same bound-or-intent choice
			// as group 11.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling works only through a bound cache service; there is no intent fallback
				// here.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row and count as an analytics event.
			case 14:
			case 15:
				playTrackAt(itemIndex);
				logEvent = true;
				break;
			case 16:
				// Pause, and stop below, act only when the service is on this playlist and the row
				// is its current track. startIndex and autoplay are reset before the intent goes
				// out.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					// Group 18 restarts a track from zero. The current track is also sought to 0
					// in the service, while others only get their saved progress reset. The rows
					// are redrawn so the progress display updates.
					boolean isCurrentItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
					boolean cacheUpdated = false;
					if (isCurrentItem)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						cacheUpdated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						cacheUpdated = true;
					}
					if (cacheUpdated)
					{
						@SuppressWarnings("rawtypes")
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the cached copy, directly when bound, otherwise through a DELETE
			// intent.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Any group not listed falls through to super, and the true return is skipped.
				return super.onContextItemSelected(item);
		}
		if (logEvent)
		{
			String event = getEventName(), label = getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		// Play first hands this screen's playlist to the service, then asks it to play the
		// playlist's current index, or 0 when there is no playlist.
		if (view.getId() == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int i = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", i);
				playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				String event = getEventName(), label = getActivityTitleForAnalytics();
			}
		}
		else if (view.getId() == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (view.getId() == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (view.getId() == R.id.prev)
		{
			// If the service is already on this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the rows are redrawn, with no playback
			// started.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.next)
		{
			// Works like previous: service navigation when this playlist is playing, otherwise a
			// MANUAL advance of the local cursor.
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Any mode other than
			// SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (view.getId() == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager is needed before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio271210_activity_title);

		// setInflatedId(-1) (View.NO_ID) leaves the inflated controls with whatever id their
		// layout gives them. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields because updatePlayPauseButtons swaps their visibility
		// later.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// The RecyclerView is required. Later code calls it without a null check, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// pendingItem comes back so that onPrepareDialog(3) can start the fetch again for that
			// track.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restores a refresh animation that was requested before the menu existed.
			// onCreateOptionsMenu replays it.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreating the screen after rotation
		// does not trigger autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fn = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not already busy, expandable playlists are loaded from the saved JSON,
		// and the result arrives by broadcast. Fixed playlists are built straight from the
		// resource arrays and shown at once. If the manager is busy, only the refresh flags and
		// animation are set, and the running job's broadcast delivers the playlist.
		if (!Audio271210_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271210_track_types, R.array.Audio271210_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The max age is 0 while a track info dialog is being restored, and otherwise
				// 24*60*60*1000 = 86,400,000 ms, or one day.
				long maxAgeMillis = (this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271210" + "/playlist_754182_544913_271210";
				expander = expander.fromResources(this, R.array.Audio271210_track_files, R.array.Audio271210_track_titles,
						R.array.Audio271210_track_descriptions, R.array.Audio271210_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start both flags take the expandable check. After recreation they
				// keep the values restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271210_track_types, R.array.Audio271210_track_files);
			}
			if (Audio271210_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the colour from the toolbar theme attribute.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog, and its view is kept in trackInfoView for
		// onPrepareDialog to fill. Both OK and cancel clear showingTrackInfo, so a closed dialog
		// is not restored by onSaveInstanceState.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			// Dialog 3 is an indeterminate progress dialog. Cancelling it aborts the running
			// metadata task and removes the dialog, so the next request builds a new one.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists. refreshItem is kept so the start
		// and stop animation methods can expand and collapse its action view.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// This replays a startRefreshAnimation call that was made before the refresh item
			// existed.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running, and drops the item and service references as
		// the activity goes away.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Always shows a toast saying there is no current track, whatever the playlist state.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before re-expanding, so refreshList can scroll back
				// to it when PLAYLIST_EXPANDED arrives.
				savePlaybackPosition();
				expandPlaylist();
				String event = getEventName(), label = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Each repeat choice is handled only when a playlist exists; otherwise super gets
				// the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// When the service has a track, the text is built from its now-playing line. The
				// no_track placeholder is skipped, and a downloadable item's uri is appended after
				// a space. Otherwise the local playlist's current item is described, or the
				// app-name text is used.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDownloadable())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeTrack(playlist.getCurrentItem());
				String shareText = (text.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : text);
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause()
	{
		// Saves the list scroll position, the player state and the current track each time the
		// screen leaves the foreground.
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. Each of the five sections (artist, album,
		// year, stream info, description) has a heading, a divider line and text, shown only when
		// its value is non-empty and hidden with GONE otherwise.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text has been laid
						// out. trackInfoScrollY comes from onSaveInstanceState, or is 0 for a new
						// dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the text has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the metadata fetch for pendingItem. Live streams use StreamInfoTask
			// unless their URL equals lastBadHtml, in which case the empty result is shown at
			// once. Assets use AssetInfoTask. Anything else uses FileMetadataTask with the uri.
			// Each running task is stored in pendingTask so cancel and onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.TrackCallback infoListener = new StreamInfoTask.TrackCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo2 result)
							{
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask infoTask = new StreamInfoTask(infoListener);
						pendingTask = infoTask;
						infoTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback tagListener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTags(item, info != null ? info.title : null, info != null ? info.album : "", info != null ? info.artist : "", info != null ? info.year : "");
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					pendingTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// Assets live under the playlist folder when one is set. For example,
						// folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
						// folder opens "a.mp3".
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTags(item, null, "", "", "");
								}
							});
						}
						return;
					}
				}
				FileMetadataTask urlTask = new FileMetadataTask(tagListener);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item there is nothing to fetch. The progress dialog is removed in a
			// posted step, so the removal runs after the current showDialog call has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The checked items mirror the modes stored in preferences, so the submenus match
				// what the indicators show.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1 to 3 are the ringtone types that setRingtoneWithStoragePermission
			// passed as request codes. They map to sound types 1, 2 and 4, so alarm (3) becomes 4.
			// A grant result of 0 is PackageManager.PERMISSION_GRANTED.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneOrSound(pendingIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneOrSound(pendingIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneOrSound(pendingIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending choice is cleared for every request code, whether or not permission was
		// granted.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change. onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it after that, then
	 * scrolls to the row saved by savePlaybackPosition. Autoplay follows: an explicit track from
	 * the intent wins over autoPlayPending. Playback starts only if the service is stopped, or
	 * paused on a different playlist. For example, autoPlayTrack 2 with the service paused on this
	 * same playlist does not play, but autoPlayTrack is still reset to -1.
	 */
	@SuppressWarnings("unchecked")
	void refreshList()
	{
		if (recyclerView == null) return;

		@SuppressWarnings("rawtypes")
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271210));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
					playTrackAt(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	// Keeps the service's playlist in step with a freshly loaded one.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// If the service has no playlist, the loaded one is simply handed over. If the service's
		// playlist neither matches the activity's list nor isSameAs the loaded one, the method
		// returns without replacing it, so playback from another playlist is left alone.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					int serviceItemIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is actually on in the loaded list. Otherwise that item is looked up
					// there, first as the same object and then by uri. For example, if the service
					// is at 3 but that item now sits at 5, the loaded list's index becomes 5.
					if (serviceItemIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(serviceItemIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceItemIndex = loadedPlaylist.indexOf(serviceItem);
							if (serviceItemIndex == -1)
								serviceItemIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							serviceItemIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(serviceItemIndex))
						loadedPlaylist.setCurrentIndex(serviceItemIndex);
				}
				// The loaded list takes the service's player state, so row rendering reflects the
				// live playback.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Turns a cache file name into a path through the cache service. It is false when the service
	 * is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Refreshes the seek bar and the current-time label once a second. It posts itself again only
	 * while the service is playing, so the ticking stops after a pause or stop until
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// A position of -1 means there is none yet, so the time text shows 0:00
						// instead of a formatted value.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	private void savePlaylist()
	{
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271210.PlaylistManager.action.SAVE", null, this, Audio271210_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271210_playlist.json");
		// The playlist reaches the manager through a static setter, because the intent carries
		// only the file name. The setter must run before startService.
		Audio271210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startRefreshAnimation()
	{
		// If the refresh menu item does not exist yet, the request is remembered in
		// refreshAnimating and onCreateOptionsMenu replays it. Otherwise the action view is
		// expanded now and the flag is cleared.
		boolean startWhenReady;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		else
			startWhenReady = true;
		refreshAnimating = startWhenReady;
	}

	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, with -1 (none fully visible) saved as 0.
			// commit writes synchronously, so the values are in place before the screen is
			// rebuilt.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1)
				first = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", first);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	boolean hasNewHtml(String url)
	{
		// False for a null URL or for the URL recorded in lastBadHtml. onPrepareDialog then skips
		// the network fetch for that stream.
		return (url != null && !url.equals(lastBadHtml));
	}

	void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to a restart. If the manager's status says EXPANDED, the
		// resources are expanded again. If it says SAVED, the JSON is reloaded with a one-day
		// limit (86,400,000 ms).
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio271210_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = (1 * 24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
	 * turns the second into an expansion from resources.
	 */
	void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271210.PlaylistManager.action.LOAD", null, this, Audio271210_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271210_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with an expander-built playlist carrying the current modes and the class
	 * name as id. It passes the four resource array ids and asks for a save after expanding. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271210_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271210" + "/playlist_754182_544913_271210";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio271210_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271210_track_files);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271210_track_titles);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271210_track_descriptions);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271210_track_types);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271210_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// A missing key reads as SEQUENTIAL. valueOf throws IllegalArgumentException if the
			// stored text is not a ShuffleMode name. The playlist and service fallbacks are
			// reached only when getPrefs returns null.
			String s = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// Mirrors getShuffleMode: a missing key reads as OFF, and the fallbacks apply only
			// without a preferences object.
			String s = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs()
	{
		// Both modes live in this named preferences file. The list position uses the activity's
		// own getPreferences file instead.
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast instance is reused and its text replaced, so quick toggles update the same
			// toast instead of creating new ones.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			int clr;
			// OFF shows the repeat icon in the inactive colour. ONE_TRACK shows the repeat-one
			// icon and ALL_TRACKS the repeat icon, both in the active colour.
			switch (repeatMode)
			{
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					clr = inactiveColor;
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					clr = activeColor;
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					clr = activeColor;
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			img.setColorFilter(clr, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyToolbarColors(int primaryColor)
	{
		int res;

		// With -1, the active colour comes from the toolbar theme attribute. If that attribute is
		// missing, activeColor keeps its current value. The inactive colour is the theme's
		// secondary colour, or equals the active colour when there is no theme.
		if (primaryColor == -1)
		{
			res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (res != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, res));
				activeColor = primaryColor;
			}
		}
		else
			activeColor = primaryColor;

		inactiveColor = activeColor;

		res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (res != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, res), activeColor);
		}

		// Play, pause, previous, next and the time and title texts use the active colour. The
		// shuffle and repeat indicators start in the inactive colour until their update methods
		// tint them by mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible. Pause shows only when playback is running and
		// the service is on this playlist.
		boolean podcastPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (podcastPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (podcastPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void playTrackAt(int index)
	{
		// The local index is set first so the adapter highlights the row. The service is told to
		// play only if the adapter has an item at that index and the service is bound.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((trackAdapter != null ? (AudioItem) trackAdapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the connection is not up yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is saved in onSaveInstanceState and compared against the no_track placeholder
		// elsewhere, so every title change goes through here.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void stopBlinking()
	{
		// Blinking leaves the label in whichever state it was last toggled to, so it is forced
		// visible after stopping.
		if (blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps repeated starts from binding twice before the connection arrives.
		// onStop resets both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so each start and stop pair registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Brings the controls up to date at once, even before the service connection arrives.
		refreshPlaybackUi();
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs explicit user consent from API 23 on; before that it is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the pending choice first, because the permission callbacks only get request codes.
	 * Without storage permission, it shows either a rationale dialog or a direct request that uses
	 * ringtoneType as the request code, and onRequestPermissionsResult continues from there. With
	 * permission, it maps types 1, 2 and 3 to sound types 1, 2 and 4 and clears the pending
	 * choice.
	 */
	private void setRingtoneWithStoragePermission(int ringtoneType, int itemIndex)
	{
		pendingType = ringtoneType;
		pendingIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The rationale dialog's OK requests the permission with the
								// stored pendingType as request code. Cancel or back clears the
								// pending choice.
								ActivityCompat.requestPermissions(Audio271210.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogOnClick, dialogOnCancel);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
			return;
		}

		switch (ringtoneType)
		{
			case 1:
				setRingtoneOrSound(itemIndex, 1);
				break;
			case 2:
				setRingtoneOrSound(itemIndex, 2);
				break;
			case 3:
				setRingtoneOrSound(itemIndex, 4);
				break;
			default:
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private void setRingtoneOrSound(int itemIndex, int soundType)
	{
		// The checks run in order: external storage must be mounted, a playlist must exist, the
		// index must be valid, the item must not be a live stream, and a ringtone additionally
		// needs telephony. Only then is SetRingtoneService started with the item, the playlist
		// folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType)
	{
		int res;
		// Sound types map to labels: 1 is ringtone, 2 is notification sound, 4 is alarm sound. Any
		// other value throws IllegalArgumentException.
		if (soundType != 4)
		{
			switch (soundType)
			{
				case 1:
					res = R.string.ringtone;
					break;
				case 2:
					res = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
			res = R.string.alarm_sound;
		return getString(res);
	}

	private void requestWriteSettingsThenSet(int ringtoneType, int itemIndex)
	{
		// The choice is stored before the dialog because the system settings screen returns
		// through onActivityResult. OK opens the write-settings page for this package with request
		// code 50. Cancel clears the choice.
		pendingType = ringtoneType;
		pendingIndex = itemIndex;

		DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(Audio271210.this.getString(R.string.write_settings_permission_request), dialogOnClick, dialogOnCancel);
	}

	void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
						   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, so listeners must check which to tell OK from
		// cancel.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Updates the service, the local playlist, the indicator and the stored preference. The
		// toast appears only for non-empty text, and the menu handlers pass null.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			int clr;
			// SHUFFLE keeps the current drawable and only recolours it. SEQUENTIAL resets the
			// drawable to the shuffle icon in the inactive colour.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					clr = inactiveColor;
					break;
				case SHUFFLE:
					clr = activeColor;
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			img.setColorFilter(clr, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// The local playlist is reshuffled as soon as SHUFFLE is chosen. The service's playlist
		// gets the mode too, but is shuffled only when it does not match the local one.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playlist2 = null;
		if (audioService != null)
			playlist2 = audioService.getPlaylist();
		if (playlist2 != null)
		{
			playlist2.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean b = false;
				if (playlist != null)
					b = playlist2.matches(playlist);
				if (!b)
					playlist2.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Builds the "listening to" text. Without a title the uri alone is used. With a title, the
	 * non-empty artist, album and year are added in parentheses. For example, title "Song", artist
	 * "A", year "1999" and no album gives "Song (A, 1999)". Downloadable items then get a space
	 * and their uri.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String desc = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title == null || title.length() <= 0)
			{
				String s = audioItem.uri;
				if (s != null && s.length() > 0)
					desc = audioItem.uri;
			}
			else
			{
				desc = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);

				if (showArtist || showAlbum || showYear)
				{
					String s = desc + " (";
					if (showArtist)
					{
						s += artist;
						if (showAlbum)
							s += ", " + album;
						if (showYear)
							s += ", " + year;
					}
					else if (showAlbum)
					{
						s += album;
						if (showYear)
							s += ", " + year;
					}
					else if (showYear)
						s += year;
					desc = s + ")";
				}

				if (audioItem.isDownloadable())
				{
					if (desc.length() > 0)
						desc += " ";
					desc += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
	 * playlist, apply the stored modes, sync it into the service, redraw the list and refresh the
	 * indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true when the service is
				// bound and either has no playlist or is on the same playlist as the old local
				// one.
				boolean needUpdateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist2 = Audio271210_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null)
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is written back to the JSON file once it has been merged
					// with the service state.
					savePlaylist();
					if (needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					// A paused track on this playlist makes the time label blink again after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needUpdateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist2 = Audio271210_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null)
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops here even if the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalvania.lgunafflma.Audio271210.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status text must be a PlaylistStatus name for valueOf. Only an expansion
					// error affects the screen, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls. Everything is ignored unless the service
	 * is on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state))
				{
					// Preparing shows the new now-playing text, switches to the pause button, and
					// resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and time, shows play, stops blinking and blanks
					// the title unless it already shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their playing and paused markers
				// follow the service.
				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty now-playing text shows no_track. When the service is stopped and a real
				// title is displayed, the title is blanked instead, matching the Stopped handling
				// above.
				String s = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						s = "";
				}
				setTrackTitle(s);
			}
			else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Reconciles each track's cache state with the files on storage and the current playback.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles cache records for every playlist item. Saved items whose file is missing lose
		 * the saved flag. DOWNLOADED items become saved if the file exists, and return to NONE
		 * otherwise. With the service bound, QUEUED items are downloaded when the network allows,
		 * PLAYING or STREAMING items that are not current become STOPPED, and the current item
		 * takes PLAYING, STREAMING or PAUSED from the service. Cancellation is checked before each
		 * item.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean canDownload = NetworkUtils.canDownload();
				if (audioService != null)
				{
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row here counts as current.
					AudioItem currentItem = (playingThis ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (cacheService.hasItem(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setItemSaved(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
									cacheService.setItemSaved(uri, true);
								else
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (canDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									cacheService.download(audioItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (playingThis && isCurrent)
						{
							CacheItem.CacheState newState;
							if (audioService.isPlaying())
								newState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else
							{
								// A current item that is neither playing nor paused keeps its
								// cache status.
								if (!audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemStatus(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run, with no playback states
					// or queued downloads.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (cacheService.hasItem(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
									continue;
								cacheService.setItemSaved(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
									cacheService.setItemSaved(uri, true);
								else
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when some record changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves every field that onCreate restores. The dialog's scroll offset is read from the
		// live view only while track info is showing; otherwise the last stored offset is kept.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio271210_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped; setTrackTitle and refreshPlaybackUi look them up again
		// later.
		trackTitleView = null;
		seekBar = null;

		// Stops the blinking; onServiceConnected starts it again on the next bind if still paused.
		stopBlinking();

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchDefaultColor)
	{
		// A real swatch colour also becomes the background of the music controls. The control tint
		// then follows the swatch's default colour.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(swatchDefaultColor);
	}

	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private final Handler handler = new Handler();
	int appNameId = -1;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private String statusText;
	int trackInfoScrollY;
	/**
	 * Holds the stream URL that should not be fetched again. hasNewHtml compares against it, and
	 * it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * pendingItem and pendingTask describe the metadata fetch in progress. Both are cleared once
	 * results are shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * A track index to play once the service and playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending, playlistExpandable;
	private boolean refreshAnimating, needRefreshAction;
	private Playlist playlist;
	private ServiceHolder playerSession;
	private ImageButton playButton, pauseButton;
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true, showShareAction = true;
	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The ringtone type (1 to 3) and row waiting on a permission step; -1 means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private TextView trackTitleView, timeCurrentView, timeTotalView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean blinkOn = false;
	private SeekBar seekBar;
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service. The later null checks cover a reference
			// that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}

			// A non-empty service playlist that isSameAs the local one replaces it, so the list
			// shows the live playback order and index. An empty or missing one is replaced by the
			// local playlist instead. Pending autoplay then runs, with the explicit track taking
			// priority.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (trackAdapter != null)
							trackAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Selects the cache file first and then preloads this screen's cache file; later cache
			// calls depend on that order.
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271210_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A lost cache service also clears playerSession.
			playerSession = null;
		}
	};

	// Toggles the current time label to blink while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows or hides the current-time label and flips blinkOn, so the label
			// alternates visible and invisible.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// With a track loaded, the bar's maximum is the duration. The title is replaced
				// only when it is unset or shows the placeholder, and a -1 position or duration
				// shows 0:00. The one-second updater starts if playback is running.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// Only user drags seek the service, and only while it plays this playlist. The
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without the service on this playlist, the bar is disabled and the labels reset
				// to 0:00 and no_track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
