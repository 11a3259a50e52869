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
 * Audio player activity
 */
public class Audio271193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean controlsEnabled = true;
	protected RecyclerView recyclerView;				// the playlist view
	protected LinearLayoutManager layoutManager;		// layout manager for the recycler view
	private Playlist playlist;					// the current playlist
	private SeekBar seekBar;					// progress indicator for the playing item
	private View trackInfoView;					// stored view in the track info dialog
	private TextView trackTitleView;			// text view showing the title of the track being played
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private String statusText;					// last status text shown in the title bar
	private int toolbarSwatchColor;				// toolbar swatch color

	/**
	 * -1 until onCreate fetches the fallback color.
	 */
	int appNameId = -1;

	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;		// handle to access the audio cache service
	private ServiceHolder cacheServiceHandle;	// the holder enclosing the cache service handle
	private boolean cacheBound;					// true if the cache service is bound
	private AudioService playerService;			// handle to access the audio playback service
	private boolean serviceBound;				// true if the audio playback service is bound
	
	// blink timer for the time indicator
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Each tick flips the time view. stopBlinking restores VISIBLE so the time does
				// not stay hidden after a pause ends.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time.
	 */
	private boolean blinkVisible = false;		// true when the blink timer makes the time indicator view visible
	private int activeColor = -536870913;		// active color
	private int inactiveColor = -536870913;		// inactive color
	private boolean ringtoneMenuEnabled = true;	// true when ringtone items in the context menu are enabled
	private boolean notificationMenuEnabled = true;	// true when notification items in the context menu are enabled
	private boolean alarmMenuEnabled = true;	// true when alarm items in the context menu are enabled
	private boolean shareMenuEnabled = true;	// true when share items in the context menu are enabled
	private boolean shareButtonEnabled = true;	// true when share the share button should be active
	boolean showingTrackInfo;					// true while the track info dialog is being shown
	private boolean pendingAutoPlay;			// autoplay on first resume
	private int autoPlayTrack = -1;				// if the activity was started from an intent, which track to play
	volatile String lastBadHtml;				// last stream source known to have no usable metadata
	private boolean playlistExpandable;			// true if the current playlist can be expanded
	private boolean retainingInstance;			// true during retainCustomNonConfigurationInstance, which is one of the signals that you're going to destroy the activity
	private AudioServiceReceiver audioServiceReceiver;			// audio player broadcast receiver
	private SetRingtoneReceiver setRingtoneReceiver;			// process broadcasts from the service that sets audio items as ringtones
	private PlaylistManagerReceiver playlistManagerReceiver;	// process broadcasts from the playlist manager
	private LocalBroadcastManager broadcastManager;				// broadcast manager
	private boolean serviceBinding;								// true while binding to the audio playback service
	private PlaylistCacheTask cacheTask;						// background task that syncs the cache states with the playlist
	private MenuItem refreshMenuItem;							// refresh item in the action bar
	private boolean pendingRefreshProgress;						// if true, display an animated refresh indicator
	private boolean needRefreshAction;							// if true, display the refresh item in the action bar
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
	MetadataTask currentTask;
	/**
	 * -1 means no permission flow is pending; set and cleared together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int displayRotation = -1;
	
	/**
	 * Service connection object for the audio playback service
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// serviceReference.get() can yield null, so every use of playerService below is checked
		// first.
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			playerService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshControls();
			
			if (playerService != null)
			{
				// Only a paused playback of this activity's own playlist makes the time indicator
				// blink.
				if (isCurrentPlaylistPlaying())
				{
					if (playerService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			
			// See if the service has a playlist. If the service has a playlist that matches
			// the current one, use the service's playlist.
			if (playlist != null)
			{
				if (playerService != null)
				{
					Playlist servicePlaylist = playerService.getPlaylist();
					// An empty or missing service playlist is replaced by this activity's list,
					// with the error count reset and auto-resume turned off.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// The service doesn't have a playlist. Set this activity's current
						// playlist into the service and reset the current playing track index
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
					}
					else
					{
						// On a match the activity adopts the service's instance, so both hold one
						// object and share its current index and shuffle order. The adapter is
						// switched to it as well.
						if (playlist.isSameAs(servicePlaylist))
						{
							// Use the service's playlist
							playlist = servicePlaylist;
							
							// Reset the current playing item
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							
							// Set the new playlist in the adapter
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(playlist);
							}
						}
					}
					
					// See if we have to play a track right away
					if (autoPlayTrack >= 0)
					{
						// A track requested by the starting intent takes precedence over
						// pendingAutoPlay. Both flags are cleared so the play happens only once.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else
					{
						if (pendingAutoPlay)
						{
							playTrack(0);
							pendingAutoPlay = false;
						}
					}
				}
			}
			
			// Make sure the indicators are updated
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
    		// Only the flag is cleared; playerService keeps its last reference until onDestroy
    		// nulls it.
    		serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			// One cache file name is shared and one is named after this activity. Both are set as
			// soon as the cache service is bound.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271193_cache.dat");
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};
	
	/**
	 * Get the text describing a track suitable to be shared.
	 * 
	 * @param track the item to describe
	 * @return the "listening to" text for the specified item
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		// The detail part lists only non-empty fields, in the order album, artist, year, separated
		// by commas. Example: title "Song", artist "Band", year "1999" and no album give "Song
		// (Band, 1999)". Only a year gives "Song (1999)". A remote item then gets a space and its
		// source appended.
		String nowPlaying = "";		// item to describe in the share message
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				// Get the detail fields, if we have any
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					String detail = title + " (";
					
					if (hasAlbum)
					{
						detail = detail + album;
						if (hasArtist)
						{
							detail = detail + ", " + artist;
						}
						if (hasYear)
						{
							detail = detail + ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							detail = detail + artist;
							if (hasYear)
							{
								detail = detail + ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								detail = detail + year;
							}
						}
					}
					
					detail = detail + ")";
					title = detail;
				}
				
				// If the item has a remote source, add it
				if (track.isDownloadable())
				{
					// See if we should add a space between the last detail and the source
					if (title.length() > 0)
					{
						title = title + " ";
					}
					
					title = title + track.uri;
				}
				
				nowPlaying = title;
			}
			else
			{
				// Without a title the source alone is used and nothing is appended. With neither,
				// the formatted string receives an empty value.
				String fileName = track.uri;
				if (fileName != null && fileName.length() > 0)
				{
					nowPlaying = track.uri;
				}
			}
		}
		
		// Return the listening to text
		return getString(R.string.listening_to, nowPlaying);
	}
	
	private static String getAnalyticsEventName()
	{
		// Gives "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Request permission to write into the external storage.
	 * 
	 * @param requestCode the request code to identify this request
	 * @param trackIndex index of the track being set as ringtone
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		// Keep the request code and track index so we can recall it if need be, or
		// if the dialog is cancelled or if the permission gets granted and we need
		// to resume operations
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Codes 1, 2 and 3 stand for ringtone, notification and alarm sound. They are the same
		// values as the context menu groups and the cases in onRequestPermissionsResult; -1 means
		// nothing is pending.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	String message = getString(R.string.file_save_permission_request);
		    	
		    	// Show a confirmation dialog.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// This listener runs after the method has returned, so it reads the stored
						// field rather than the argument. Both hold the same value until a result
						// clears it.
						case DialogInterface.BUTTON_POSITIVE:
							// Ok to show the permission request
							ActivityCompat.requestPermissions(Audio271193.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Any button other than positive counts as a refusal.
						default:
							// Not permitted to show the permission request - cancel this operation and
							// make sure we don't think there's anything pending
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// Not permitted to show the permission request - cancel this operation and
						// make sure we don't think there's anything pending
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
		    }
		    else
		    {
		    	// No explanation needed; request the permission
		        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		    }
		}
		else
		{
			// We've got permission, so do whatever we needed to do
			switch (requestCode)
			{
			// The permission is already held, so the action runs at once and no result callback
			// follows. That is why the pending values are cleared here.
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// reset pending request code and track index
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Start the playlist manager service to load the playlist.
	 * @param maxAgeMillis maximum age of the playlist file beyond which it's not loaded
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271193.PlaylistManager.action.LOAD", null, this, Audio271193_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271193_playlist.json");
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// May be called by a task listener off the main thread, so all view and dialog work is
		// posted to the handler. The task fields are cleared first.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK);
					
					String sMetadata = "";
					
					// The empty instance is compared by reference, so only TrackInfo2.empty()
					// itself counts as no information.
					if (info != null && info != TrackInfo2.empty())
					{
						String nl = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Radio" and stream song "Song" give "Radio", a
							// blank line, then "Song".
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Create information about the shoutcast stream
						sMetadata = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					// sMetadata stays empty without stream info, which hides the stream section in
					// onPrepareDialog. With info, a stream status of 0 reads as offline and any
					// other value as online.
					trackInfoShoutcast = sMetadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final int SHUFFLE_DRAWABLES[] = {
			R.drawable.ic_shuffle_black_24dp,		// sequential
			R.drawable.ic_shuffle_black_24dp,		// shuffle
		};
		
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(SHUFFLE_DRAWABLES[0]));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(SHUFFLE_DRAWABLES[0]));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString)
	{
		// Set the shuffle mode for this activity's playlist and the service's
		Playlist shufflePlaylist = this.playlist;
		if (shufflePlaylist != null)
		{
			// The activity's and the service's lists may be separate objects, so each gets the
			// mode.
			shufflePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				shufflePlaylist.shuffle();
			}
		}
		AudioService audioService = this.playerService;
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when its order differs from the activity's.
				// Once adopted at connect, both fields hold one object, which is then not shuffled
				// a second time. Without an activity list the service list is always shuffled.
				if (shufflePlaylist != null ? !servicePlaylist.matches(shufflePlaylist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		// Save the current state
		SharedPreferences preferences = getPreferences4();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final int REPEAT_DRAWABLES[] = {
			R.drawable.ic_repeat_black_24dp,			// none
			R.drawable.ic_repeat_one_black_24dp,		// current
			R.drawable.ic_repeat_black_24dp,	// all
		};

		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(REPEAT_DRAWABLES[0]));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(REPEAT_DRAWABLES[1]));
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(REPEAT_DRAWABLES[2]));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);				
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(REPEAT_DRAWABLES[0]));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Set the repeat mode of the specified playlist
	 * @param repeatMode the mode to set
	 * @param toastString if not null, the message to show in a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		// Set the repeat mode in the service and in the activity's current playlist.
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Show the indicator
		updateRepeatIndicator(repeatMode);
		
		// Save the current state
		SharedPreferences preferences = getPreferences4();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show the toast
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}
	
	/**
	 * Show a permission request rationale to the user
	 * @param message the message to show to the user
	 * @param positiveListener listener for the dialog buttons
	 * @param cancelListener listener for dialog cancelled
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Update the play and pause buttons so that only the relevant one is visible.
	 * @param playing if true, the buttons are set to playing mode
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only when the service plays this activity's playlist. Exactly one of the
		// two buttons ends up visible.
		boolean active = playing && isCurrentPlaylistPlaying();

		// Update play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Update pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Check whether the specified stream differs from the last one known to have no metadata.
	 * @param url the source of the audio stream to check
	 * @return true if the specified audio stream needs a metadata retrieval, false if not
	 */
	private boolean isNewHtml(String url)
	{
		// Returns false for a null source and for the last source known to have no metadata.
		boolean needGet = false;
		
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				needGet = true;
			}
		}
		
		return needGet;
	}
	
	/**
	 * Check whether the cached file for the specified path exists
	 * @param path the cache path to check
	 * @return true if the cached file exists
	 */
	private boolean cachedFileExists(String path)
	{
		// False while the cache service is unbound or the path is empty. Otherwise the cache path
		// is mapped to a file path and checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}
	
	/**
	 * Used when WRITE_SETTINGS is not granted. The positive button opens the system write-settings
	 * screen for this package. onActivityResult then resumes from the stored code and index and
	 * continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Keep the request code and track index so we can recall it if need be, or
		// if the dialog is cancelled or if the permission gets granted and we need
		// to resume operations
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		// Show a confirmation dialog.
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
		            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:" + getPackageName()));
		            // Request code 50 must match the check in onActivityResult.
		            startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Not permitted to show the permission request - cancel this operation and
					// make sure we don't think there's anything pending
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				// Not permitted to show the permission request - cancel this operation and
				// make sure we don't think there's anything pending
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private void showToast(String toastString)
	{
		// Show a toast this way so that we don't end up displaying multiple toasts at the same time
		if (toastString != null && toastString.length() > 0)
		{
			// One Toast is reused, so repeated presses replace its text instead of queuing new
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}
	
	/**
	 * Apply the specified swatch color to toolbar elements
	 * @param swatchColor the swatch color to apply
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// Get a suitable foreground to use using the swatch color as the background
		if (swatchColor == -1)
		{
			// A swatch of -1 means none. With a toolbar theme the active color is the contrast of
			// the toolbar color; without one, activeColor keeps its previous value.
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// A toolbar theme is specified. So, we have to use the background color
				// assigned to the toolbar.
				swatchColor = ThemeUtils.getThemeColor(this, theme);
				int toolbarContrast = ThemeUtils.getContrastColor(swatchColor);
				activeColor = toolbarContrast;
			}
		}
		else
		{
			activeColor = swatchColor;
		}
		// The inactive color equals the active one unless a toolbar theme supplies a toolbar color
		// to derive it from.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int toolbarColor = ThemeUtils.getThemeColor(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
		}
		
		ImageView butt = (ImageView)findViewById(R.id.play);
		if (butt != null)
		{
			butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		butt = (ImageView)findViewById(R.id.pause);
		if (butt != null)
		{
			butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		ImageView imgButt = (ImageView)findViewById(R.id.prev);
		if (imgButt != null)
		{
			imgButt.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imgButt = (ImageView)findViewById(R.id.next);
		if (imgButt != null)
		{
			imgButt.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imgButt = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgButt != null)
		{
			// Shuffle and repeat start in the inactive color; the indicator update methods switch
			// them to active when on.
			imgButt.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imgButt = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgButt != null)
		{
			imgButt.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Set the audio file in the specified index of the current playlist as the package's ringtone.
	 * @param index the track to use as ringtone
	 * @param ringtoneType the type of sound to set
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		// Make sure we have external storage available where we can copy the file to
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Past the storage check, the checks run in order: playlist present, valid index, not
			// a live stream, and phone capability for TYPE_RINGTONE only. Each failure shows a
			// long toast.
			if (playlist != null)
			{
				// Get the selected track
				AudioItem item = null;
				// Make sure the index is valid
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				
				if (item != null)
				{
					// Make sure we're not trying to download a live shoutcast stream
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							// WiFi-only devices don't have a function for setting a default ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Pass the track to the ringtone service
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							// The work happens in SetRingtoneService. Its RINGTONE_SET and ERROR
							// broadcasts reach SetRingtoneReceiver while the activity is started.
							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Set the contents of the total time indicator
	 * @param timeString the time string to use
	 */
	private void setTotalTime(String timeString)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeString);
		}
	}
	
	/**
	 * Set the contents of the current time indicator
	 * @param timeString the time string to use
	 */
	private void setCurrentTime(String timeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}
	
	/**
	 * Play the specified track on the playlist.
	 * 
	 * @param index index of the track to play
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The adapter is indexed like the playlist, so the same index picks the item below.
			playlist.setCurrentIndex(index);
		}
		
		// Get the item in the playlist
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		
		AudioService audioService = playerService;
		if (item != null && audioService != null)
		{
			// Pass the track information to the audio player
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// Issue the command to play the track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
			// Started as well as bound, so playback goes on after onStop unbinds.
			startService(playIntent);
			
			// Nulling the view makes refreshControls show the new track's title.
			trackTitleView = null;
			
			// When not yet bound, onServiceConnected refreshes the controls once binding
			// completes.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// The service is already bound. Refresh the controls.
				refreshControls();
			}
		}
	}
	
	private void expandPlaylist()
	{	
		// Start the list expander service
		Intent intent = new Intent(
			"com.zalvania.lgunafflma.Audio271193.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio271193_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271193/playlist_754182_544913_271193";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		
		// Stored with the manager before startService, so it is in place when the EXPAND intent is
		// handled.
		Playlist currentPlaylist = expander.build();
		Audio271193_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271193_track_files);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271193_track_titles);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271193_track_descriptions);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271193_track_types);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271193_playlist.json");
		// The same JSON file name that loadPlaylist and savePlaylist use.
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}
	
	private void refreshList()
	{
		// Make sure we have a viable view object
		if (recyclerView == null)
		{
			return;
		}
		
		// Create the adapter if we need to
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap the playlist in.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271193);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Otherwise, we simply have to set the playlist to refresh the view
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The position saved by savePlaylistState, 0 if none was saved.
			int first = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(first);
			}
		}
		
		// If we have a pending auto play track, override any pending auto play
		// request
		if (playlist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
				
				// Autoplay never interrupts playback. It runs only when the service is stopped, or
				// paused on another playlist, and the request is dropped either way.
				if (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
				
				if (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
				
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Get the audio activity preferences
	 * 
	 * @return the audio activity preferences, or null if not available
	 */
	private SharedPreferences getPreferences4()
	{
		// The file name is fixed rather than derived from this class, unlike getPreferences used
		// for the list position.
		SharedPreferences preferences = getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}
	
	/**
	 * Get the current repeat mode preference
	 * 
	 * @return the current repeat mode preference
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPreferences4();
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant, and never returns null. The fallback below therefore runs only when no
			// preferences object is returned.
			result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null)
		{
			// There are no saved preferences. Get it from either the playlist or the service
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				result = playerService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	
	/**
	 * Get the current shuffle mode preference
	 * 
	 * @return the current shuffle mode preference
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPreferences4();
		if (preferences != null)
		{
			// Same rule as getRepeatMode: a name that is not a constant throws, and null only
			// arises without preferences.
			result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null)
		{
			// The preference is not returning anything. Get it from the playlist of the service
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				result = playerService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Save the playlist state before it is backgrounded
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible; it is stored as 0 so the restore scroll stays
			// in range.
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			// Per-activity preferences, unlike getPreferences4, so the list position is kept
			// separately for this activity.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisible);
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
	
	/**
	 * Check if the specified playlist is currently playing
	 * 
	 * @return true if the current playlist is what is being used in the player service, false
	 * if not or if any of the requisite objects are null
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()));
	}
	
	/**
	 * Check if the device can write settings
	 * @return true if the device can write settings, false if not
	 */
	private boolean canWriteSettings()
	{
		// Before API level 23 there is no runtime check for this, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Check if this device has phone capabilities
	 * 
	 * @return true if it can, false if not
	 */
	private boolean hasPhoneService()
	{
		// Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as a
		// device without phone.
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}
	
	private void showRefreshProgress()
	{
		// Before onCreateOptionsMenu has set refreshMenuItem, the request is remembered and
		// applied there.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pendingRefreshProgress = false;
		}
		else
		{
			pendingRefreshProgress = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		pendingRefreshProgress = false;
	}
	
	/**
	 * Update control contents and states
	 */
	private void refreshControls()
	{
		// Refresh states of controls on bottom of the screen
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Looked up on every call because onStop clears the field.
		if (seekBar != null)
		{
			if (playerService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (playerService.hasTrack())
				{
					// Display player info
					seekBar.setMax(playerService.getDuration());
					
					// Display the track title if none is shown yet
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The title is replaced only when none is shown yet. playTrack and onStop
						// null trackTitleView to force this; otherwise an error text or a newer
						// title is kept.
						setTrackTitle(playerService.getNowPlayingText());
					}
					
					int position = playerService.getPosition();
					String totalTime = null;
					// A position of -1 means unknown, and the bar and label then start at zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						totalTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						totalTime = "0:00";
					}
					setCurrentTime(totalTime);
					
					int duration = playerService.getDuration();
					totalTime = "0:00";
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);
					
					if (playerService.isPlaying())
					{
						// Starts the one-second progressUpdater chain, which stops posting itself
						// once the service is no longer playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only user drags seek. Progress set from code also calls this listener,
						// with fromTouch false, so the updater never moves the player.
						if (fromTouch)
						{
							if (playerService != null)
							{
								// The time label follows the drag even when the service plays
								// another list. Seeking happens only for this activity's playlist.
								if (isCurrentPlaylistPlaying())
								{
									playerService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});				
				
				// Set the play button state too
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				// The service plays another playlist or none, so every control returns to idle.
				// The list is redrawn so no row keeps a playing marker.
				seekBar.setEnabled(false);
				
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// We need to refresh the list to fully reset it to unplayed state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Save the current playlist into a file
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.zalvania.lgunafflma.Audio271193.PlaylistManager.action.SAVE",
			null,
			this,
			Audio271193_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271193_playlist.json");
		
		Audio271193_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Get the name corresponding to a ringtone type
	 * 
	 * @param type the ringtone type for which to get the name
	 * @return the name corresponding to the specified ringtone type
	 */
	private String getRingtoneTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws, so
				// callers must pass one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}
	
	/**
	 * Stop the current play time indicator blink timer and make the time indicator visible
	 * again.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hand the specified playlist to the playback service, keeping the service's current track
	 * when the service plays a matching playlist.
	 * 
	 * @param newPlaylist the playlist to pass to the service
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Precondition: callers assign the playlist field to newPlaylist first, because the
		// matches check below reads the field. With no bound service or a null list nothing
		// happens.
		if (playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service's list already equals the new one, the index search is skipped
				// and only the player state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist is left alone. The method returns
					// before setPlaylist, so the new list is not handed over at all.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing in the new list. After a reload it may point elsewhere, so
					// the track is looked up again by identity and then by source.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), playerService.getCurrentItem()))
					{
						// Look up the service's current track by identity, then by source
						AudioItem item = playerService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// When no match is found the index stays -1 and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state lets the list draw the current track as playing or paused.
				newPlaylist.playerState = playerService.getState();
			}
			// Also reached when the service had no playlist; then the new list is set without any
			// index or state carried over.
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	/**
	 * Dialog ID for getting the track metadata
	 */
	private static final int DIALOG_GETTING_TRACK = 3;
	
	/**
	 * The dialog ids must stay distinct; both are handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	
	/**
	 * A track in the list was clicked on
	 */
	@Override
	public final void onItemClick(int viewPosition)
	{
		// RecyclerView reports NO_POSITION as -1 for a row no longer bound; such clicks are
		// ignored.
		if (viewPosition < 0)
		{
			return;
		}
		playTrack(viewPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Build the context menu for a track
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu aMenu, int viewPosition)
	{
		if (playlist == null)
		{
			// No current track
		}
		else
		{
			if (playlist.isValidIndex(viewPosition))
			{
				// Get the audio item in the playlist
				AudioItem item = playlist.getItem(viewPosition);
				
				if (item != null)
				{
					// Use the selected item's name as the menu title
					aMenu.setHeaderTitle(item.title);
					// Group ids here must match the cases in onContextItemSelected; the item id is
					// the row position.
					aMenu.add(6, viewPosition, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					aMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry is offered only on devices with phone capability.
				if (ringtoneMenuEnabled && hasPhoneService())
				{
					aMenu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					aMenu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					aMenu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					aMenu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
				}
			}
			else
			{
				// Invalid track number
			}
		}
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio271193_activity_title));
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	protected boolean isParentReachable()
	{
		return (helper.isReachable(this, "material"));
	}
	
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// The user may come back without granting. The flow continues to the storage
			// permission only when writing is now allowed and both pending values are set.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View aView)
	{
		if (aView == null)
		{
			return;
		}
		AudioService audioService = playerService;
		Intent startIntent = null;
		
		int id = aView.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this activity's playlist to the service and plays its current index,
				// or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// isCurrentPlaylistPlaying implies playerService, and so audioService, is non-null.
			// Otherwise only the local current index moves and the list is redrawn, with no
			// playback.
			if (isCurrentPlaylistPlaying())
			{
				startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else
			{
				if (playlist != null)
				{
		    		// Move back in the playlist
		    		playlist.previous();
		    		
		    		// Redraw the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else
			{
				if (playlist != null)
				{
		    		// Advance the playlist manually
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
		    		// Redraw the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle the repeat mode
			Playlist.RepeatMode currentMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (currentMode)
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
	
	public boolean onContextItemSelected(MenuItem aMenuItem)
	{
		// The menu item id carries the list position and the group id the action: 1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info. A position of -1 goes to the base class.
		int viewPosition = aMenuItem.getItemId();
		if (viewPosition != -1)
		{
			switch (aMenuItem.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// WRITE_SETTINGS is checked before the storage permission.
						// requestWriteSettingsPermission leads back to requestRingtonePermission
						// once granted.
						if (canWriteSettings())
						{
							requestRingtonePermission(1, viewPosition);
						}
						else
						{
							// Ask the user to enable WRITE SYSTEM SETTINGS permission
							requestWriteSettingsPermission(1, viewPosition);
						}
						return (true);
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, viewPosition);
						}
						else
						{
							// Ask the user to enable WRITE SYSTEM SETTINGS permission
							requestWriteSettingsPermission(2, viewPosition);
						}
						return (true);
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, viewPosition);
						}
						else
						{
							// Ask the user to enable WRITE SYSTEM SETTINGS permission
							requestWriteSettingsPermission(3, viewPosition);
						}
						return (true);
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						
						// Pass the selected track information to the sharing intent
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(viewPosition);
							if (item != null)
							{
								String nowPlaying = buildNowPlayingText(item);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								// Error: Can't get the specified item
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Error: No current playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return (true);
						}
					}
					break;
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(viewPosition);
						if (item != null)
						{
							item.type.isLiveStream();
							pendingItem = item;
							// The metadata task starts in onPrepareDialog, which reads
							// pendingItem, so it must be set before showDialog.
							showDialog(DIALOG_GETTING_TRACK);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = this.playlist.getItem(viewPosition);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Download the item and start playing it once it's available
							int intentId = IdGenerator.next();
							Playlist plist = this.playlist;
							String title = item.title;
							Intent playNow = new Intent(
								"com.zalvania.lgunafflma.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							
							playNow.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", viewPosition);
							playNow.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
							
							if (plist != null)
							{
								playNow.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", plist.id);
							}
							
							playNow.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271193_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playNow.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
							}
							
							Intent loadIntent = Audio271193_PlaylistManager.createLoadIntent(this, "Audio271193_playlist.json");
							// The load intent gets its own request code for the same reason.
							playNow.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, intentId, playNow, 0);
							
							if (playIntent != null)
							{
								// Goes through the bound service when available. Otherwise a
								// DOWNLOAD intent starts the cache service with the same autoplay
								// intent.
								if (cacheService != null)
								{
									cacheService.startDownload(item.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
									intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
									intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = this.playlist.getItem(viewPosition);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
								intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(viewPosition);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
					playTrack(viewPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return (true);
				case 16:
					if (playerService != null && playlist != null)
					{
						// Pause and stop act only when this activity's list is in the service and
						// the row is its current track. Other rows are ignored.
						boolean toPlay = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(viewPosition);
						if (toPlay)
						{
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (playerService != null && playlist != null)
					{
						boolean toPlay = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(viewPosition);
						if (toPlay)
						{
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
				{
					if (playerService != null && playlist != null)
					{
						boolean changed = false;
						
						// For the current track the player rewinds and the cached position resets.
						// For any other row only the cached position resets, which needs the cache
						// service.
						if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(viewPosition))
						{
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(viewPosition), 0);
							}
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(viewPosition), 0);
								changed = true;
							}
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(viewPosition);
						if (item != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(aMenuItem);
			}
			// Every group handled above reports the event as consumed, even when its feature is
			// disabled or its item is missing. Unknown groups go to super.
			return (true);
		}
		
		return (super.onContextItemSelected(aMenuItem));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		// Get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio271193_activity_title);
		
		// Set up the player controls in the view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// set player button event handlers
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// Get the recycler view and assign an adapter
		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the color as not yet fetched.
		if (appNameId == -1)
		{
			appNameId = AppUtils.getAppNameId(this);
		}
		
		boolean pendingGettingTrackInfo = false;
		if (savedState != null)
		{
			// Retrieve needed values from the saved instance state
			pendingGettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			// A retrieval pending in the bundle also counts when choosing the playlist age limit
			// below.
			showingTrackInfo = pendingGettingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				pendingGettingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			pendingRefreshProgress = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// Determine if we have to play a specific track automatically now
		Intent intent = getIntent();
		if (intent != null && savedState == null)
		{
			// -1 means no track was requested. refreshList or the service connection plays the
			// track and resets the value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an intent-requested track autoplays here; pendingAutoPlay always starts false.
		pendingAutoPlay = false;
		
		// When the manager service is already running, its broadcast delivers the list, so only
		// the flags are set here.
		if (!Audio271193_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Keep the playlist status
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271193_track_types, R.array.Audio271193_track_files);
			if (playlistExpandable)
			{
				// Mark that the playlist needs a refresh menu item
				needRefreshAction = true;
				
				// Use the playlist manager service to load the playlist
				long timeLimit = (showingTrackInfo || pendingGettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				// The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed while
				// track info is shown or pending.
				loadPlaylist(timeLimit);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271193/playlist_754182_544913_271193";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio271193_track_files, R.array.Audio271193_track_titles, R.array.Audio271193_track_descriptions, R.array.Audio271193_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = this.getClass().getName();
				// Non-expandable lists are built directly from the resource arrays, with modes
				// from the preferences.
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			if (savedState == null)
			{
				// After recreation both flags come from the saved state instead.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271193_track_types, R.array.Audio271193_track_files);
			}
			
			// See if the loader service is running
			if (Audio271193_PlaylistManager.isExpanding(this))
			{
				// Resumes the refresh indicator for a load still in progress.
				showRefreshProgress();
			}
		}
		
		// Set the stream to allow for volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad support
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// Apply colors to the toolbar
		applyToolbarColors(-1);
	}
	
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1)
						{
							// Closing the dialog either way clears showingTrackInfo, so it is not
							// saved as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_GETTING_TRACK:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running retrieval and clears pendingItem so it is
						// not restored.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK);
						}
					}
				});
				return dialog;
			}
		}
		
		return (super.onCreateDialog(dialogId));
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Configure the refresh progress item
		if (needRefreshAction)
		{
			// The refresh item exists only for expandable playlists. Otherwise it is removed and
			// refreshMenuItem stays null, so the progress methods leave the menu alone.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (pendingRefreshProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}
	
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout extraLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, extraLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancel the task
		if (currentTask != null)
		{
			// The running retrieval is cancelled and the pending item dropped before the activity
			// goes.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		
	    playerService = null;
		
		super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		Intent serviceIntent = null;
		Playlist.ShuffleMode shuffleMode;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Save the list position before expanding the playlist
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				
				// The service's now-playing text is preferred while the service is prepared.
				// Otherwise the playlist's current item is described, and an empty result becomes
				// the app-name message.
				if (playerService != null && playerService.hasTrack())
				{
					// Service active
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = playerService.getCurrentItem();
					if (item2 != null && item2.isDownloadable())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + item2.uri;
					}
				}
				else
				{
					// Service not active
					if (playlist != null)
					{
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1)
						{
							nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				
				// If the result is empty, send an app recommendation instead
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to,
						AppUtils.getAppName(this, appNameId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
			{
				if (playerService != null)
				{
					serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// Also let the base class handle the item
				result = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// Also let the base class handle the item
				result = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat items fall through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}
		
		// Items not fully handled here are offered to the base class, and count as handled if it
		// accepts them.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				result = true;
			}
		}
		
		return (result);
	}
	
	protected void onPause()
	{
		super.onPause();
		
		// The list position, player state and current track are written on every pause.
		savePlaylistState();
		retainingInstance = false;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section (heading, divider line and text) is shown only when its field is
			// non-empty and is set to GONE otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the description has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK)
		{
			// The retrieval starts each time this dialog is prepared and uses the item held in
			// pendingItem.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Get items according to type
				if (item.type.isLiveStream())
				{
					// Retrieve the metadata unless this stream is known to have none
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						
						// Encapsulate metadata retrieval in a task so we can send it to the background thread
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
							// showTrackInfo posts its dialog work to the handler, so it runs on
							// the main thread whichever thread delivers the result.
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}
						});
						
						currentTask = task;
						task.execute(item.uri);
					}
					else
					{
						// The source equals lastBadHtml, so no request is made and only the
						// playlist's own fields are shown.
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;
					
					// Shows the metadata retrieved for an asset or a file
					TrackInfoCallback listener = new TrackInfoCallback() {
						public void onTrackInfo(final TrackInfo metadata)
						{
							// currentTask and pendingItem are cleared before posting, so a state
							// save in between does not restore a finished request.
							currentTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									public void run()
									{
										// removeDialog, unlike dismiss, drops the managed dialog,
										// so it is not restored on recreation.
										removeDialog(DIALOG_GETTING_TRACK);
										
										String title = item.title;
										String album = "";
										String artist = "";
										String year = "";
										
										// Use the metadata information if it is available
										if (metadata != null)
										{
											// A blank metadata title keeps the playlist's title.
											// Album, artist and year are taken as returned, and
											// the prepare step hides any that are null or empty.
											if (metadata.title != null && metadata.title.length() > 0)
											{
												title = metadata.title;
											}
											album = metadata.album;
											artist = metadata.artist;
											year = metadata.year;
										}
										
										trackInfoTitle = title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					
					// This may be an asset or a file. Use a different metadata retriever for either of them.
					if (item.isAsset())
					{
						// Get metadata from the asset
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						
						// openFd throws IOException for a missing asset and also for one stored
						// compressed in the package. The catch then shows the playlist's title and
						// description.
						try
						{
							// Get the file to play
							String assetName = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and source "a.mp3" open the asset
							// "music/a.mp3". With no folder the source is used alone.
							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetName = audioFolder + "/" + assetName;
							}
							
							// Trigger the task with the asset
							task.execute(getAssets().openFd(assetName));
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							
							currentTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									public void run()
									{
										// Show what the playlist knows about the track
										removeDialog(DIALOG_GETTING_TRACK);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						// Get the metadata for the file
						FileMetadataTask task = new FileMetadataTask(listener);

						// Trigger the task with the file path
						currentTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No current item
				if (handler != null)
				{
					// Without an item the progress dialog is removed at once. Posting defers this
					// until preparation has finished.
					handler.post(new Runnable() {
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK);
						}
					});
				}
			}
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			Menu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem subItem = menu2.findItem(menuItem);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			Menu menu2 = item.getSubMenu();
			if (menu2 != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItem;
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuItem = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = menu2.findItem(menuItem);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		return (super.onPrepareOptionsMenu(menu));
	}
	
	/**
	 * Receive permission request results
	 * 
	 * @param requestCode request code to let the method identify the request
	 * @param permissions array of permissions granted
	 * @param grantResults array of grant results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Determine which request this is
		switch (requestCode)
		{
		// The track index comes from the stored field, since this callback carries only the
		// request code.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We've got permission, so set the file as ringtone
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We've got permission, so set the file as notification sound
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We've got permission, so set the file as alarm sound
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		// Other codes go to the base class. The pending values below are cleared after every
		// result, granted or not.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// clear pending request code and track index
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	protected void onRestart()
	{
		super.onRestart();
		
		// If the playlist is of a type that can be reloaded, determine what to do
		if (playlistExpandable)
		{
			// Determine what to do based on the state of the playlist
			AdLoader.refresh();
			// An EXPANDED status expands again, and a SAVED status reloads the file with the
			// one-day limit (86,400,000 ms). Other statuses do nothing.
			PlaylistStatus status = Audio271193_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// need to expand again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// need to restore
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the item whose track information is being retrieved
		if (pendingItem != null)
		{
			// Stored only while a retrieval is pending; onCreate treats its presence as a pending
			// retrieval.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Key names here must match the reads in onCreate, including "LastBad7Html" as spelled.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise nothing is stored and
		// onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", pendingRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	protected void onStart()
	{
		super.onStart();
		
		// Get the current player type
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding blocks a second bind while one is pending. onStop clears both flags after
		// unbinding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(
				"com.zalvania.lgunafflma.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are registered once per start. onStop unregisters and nulls them, so the next
		// onStart registers fresh ones. LocalBroadcastManager delivers only broadcasts sent within
		// this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Update the controls
		refreshControls();
	}
	
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && !Audio271193_PlaylistManager.isSavingOrExpanding(this))
		{
			// Expandable lists are saved on every stop unless a save is already running.
			savePlaylist();
		}
		
		// Cancel any cache task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind the service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next lookup finds them again. A null trackTitleView also
		// lets refreshControls reset the title.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopBlinking();
		// Clears the refresh indicator and forgets any pending request for it.
		hideRefreshProgress();
	}
	
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// Set the background color to the swatch of the toolbar
		if (swatchColor != -1)
		{
			// A swatch of -1 leaves the controls background unchanged.
			toolbarSwatchColor = swatchColor;
			LinearLayout col = (LinearLayout)findViewById(R.id.music_controls);
			if (col != null)
			{
				col.setBackgroundColor(toolbarSwatchColor);
			}
		}
		// The text color, not the swatch, becomes the active control color.
		applyToolbarColors(textColor);
	}
	
	protected void onUserLeaveHint()
	{
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives the playback service's local broadcasts while the activity is started. Every
	 * broadcast is ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying())
			{
				// This broadcast is not coming from the player/playlist that this activity
				// is controlling
				return;
			}
			
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state
				String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlayerState constant; valueOf throws
				// otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						// Set the track status to show that it has started playing
						if (playerService != null)
						{
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// Refresh the play buttons
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Only Paused starts blinking. The other states stop it, so the time stays
					// visible.
					case Paused:
						updatePlayPauseButtons(false);
						// Start the blink timer
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it already reads no_track;
						// NOW_PLAYING_TEXT_CHANGED applies the same rule below.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						// Do nothing
						break;
				}
				// The list is redrawn after every state change so the row markers follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action))
			{
				// Get the current playing position
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Get the text and set it into the track status text
				String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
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
		public void onReceive(Context context, Intent intent)
		{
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
	 * Syncs cache entries with the playlist on a background thread, reading the activity's fields
	 * directly, so activity must be set before execute. onStop cancels it. onPostExecute redraws
	 * the list only when something changed and the task was not cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Object>
	{
		Audio271193 activity;
		
		protected void onCancelled()
		{
		}
		
		protected Object doInBackground(Void[] params)
		{
			boolean refreshView = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean wifi = NetworkUtils.isWifiConnected();
				boolean cell = NetworkUtils.canDownload();
				
				if (activity.playerService != null)
				{
					boolean playing = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					AudioItem current = (playing) ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also checks isCancelled, so a cancel stops it between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean thisItem = item.isSameAs(current);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem state = activity.cacheService.getCacheItem(url);
								if (state.saved)
								{
									// Disable the entry if its cached file is gone
									boolean exists = wifi && activity.cachedFileExists(state.fileName);
									if (!exists)
									{
										activity.cacheService.setItemSaved(url, false);
										refreshView = true;
									}
								}
								else
								{
									if (state.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = wifi && activity.cachedFileExists(state.fileName);
										if (exists)
										{
											// Enable the file in the cache
											activity.cacheService.setItemSaved(url, true);
										}
										else
										{
											// Reset the file's cache state
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										refreshView = true;
									}
								}
								
								CacheItem.CacheState cacheState = state.state;
								if (cell && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start the queued download
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Playing or streaming state isn't valid whenever this isn't the current
									// song, or is not being played by the player service
									if (!playing || !thisItem)
									{
										// A row left in PLAYING or STREAMING that is not the
										// service's current track of this list is set to STOPPED.
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										refreshView = true;
									}
								}
							}
							// The playing row then takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playing && thisItem)
							{
								// This item is the one playing. Update its state according to the state
								// of the player service.
								if (activity.playerService.isPlaying())
								{
									if (activity.playerService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									refreshView = true;
								}
								else if (activity.playerService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									refreshView = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only the enabled and downloaded flags are
					// reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.hasItem(url))
							{
								CacheItem state = activity.cacheService.getCacheItem(url);
								if (state.saved)
								{
									// Disable the entry if its cached file is gone
									boolean exists = wifi && activity.cachedFileExists(state.fileName);
									if (!exists)
									{
										activity.cacheService.setItemSaved(url, false);
										refreshView = true;
									}
								}
								else
								{
									if (state.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = wifi && activity.cachedFileExists(state.fileName);
										if (exists)
										{
											// Enable the file in the cache
											activity.cacheService.setItemSaved(url, true);
										}
										else
										{
											// Reset the file's cache state
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										refreshView = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService acs = activity.cacheService;
				}
			}
			
			return new Boolean(refreshView);
		}
		
		protected void onPostExecute(Object arg)
		{
			Boolean result = (Boolean)arg;
			if (!isCancelled())
			{
				if (result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Handles the manager's results while the activity is started. LOADED and EXPANDED install the
	 * new list, NOT_LOADED falls back to expanding, and only ERROR_EXPANDING ends the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service plays this activity's playlist or none at all
				final boolean sameList = (playerService != null) ? (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist)) : false;
				
				// Get the user selected repeat and shuffle modes from the preferences
				final Playlist.RepeatMode userRepeat = getRepeatMode();
				final Playlist.ShuffleMode userShuffle = getShuffleMode();
				final Playlist newPlaylist = Audio271193_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = userRepeat;
					playlist.shuffleMode = userShuffle;
					// applyPlaylistToService compares the service's list with the playlist field,
					// so the field must already hold the new list at this point.
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (sameList)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					refreshControls();
					if (playerService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (playerService.getState() == AudioService.PlayerState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Need to expand the playlist
				expandPlaylist();
			}
			else if ("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service plays this activity's playlist or none at all
				final boolean sameList = (playerService != null) ? (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist)) : false;
				
	        	// Get the user selected repeat and shuffle modes from the preferences
	        	final Playlist.RepeatMode userRepeat = getRepeatMode();
				final Playlist.ShuffleMode userShuffle = getShuffleMode();
				
				final Playlist newPlaylist = Audio271193_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = userRepeat;
					playlist.shuffleMode = userShuffle;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameList)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				
				// The refresh indicator ends even when no playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalvania.lgunafflma.Audio271193.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String afterAction = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (afterAction != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(afterAction);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						break;
					}
				}
			}
		}
	}
	
	// Displays the elapsed time on the bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms only while the service is playing, so a pause or stop
			// ends the chain until refreshControls starts it again.
			if (playerService != null)
			{
				if (seekBar != null)
				{
					int position = playerService.getPosition();
					
					// Set the progress bar position and the indicator
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (playerService.isPlaying())
					{
						// Get called again soon
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
