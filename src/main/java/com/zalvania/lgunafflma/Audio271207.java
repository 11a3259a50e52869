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
 * Serves as its own click listener for the transport buttons, and as the row click and row context
 * menu listener that PlaylistAdapter calls back into.
 */
public class Audio271207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
	/**
	 * JSON file that the playlist manager service loads from and saves to; every load, save and
	 * expand intent sent from here carries this name.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio271207_playlist.json";
	/**
	 * Bundle keys under which the track info dialog contents and the status text survive
	 * recreation; onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_TITLE_KEY = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog: INFO_DIALOG_ID shows the collected track details,
	 * TRACK_INFO_DIALOG_ID is the progress dialog shown while the metadata lookup runs.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_DIALOG_ID = 3;

	private static boolean initialized = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	private int toolbarColor;

	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected; null until the first bind completes and again
	 * after onDestroy, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private View trackInfoView;
	/**
	 * Track info dialog state: filled by showTrackInfo or the tag lookup callback, read by
	 * onPrepareDialog, and kept in fields so onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata lookup is pending; non-null only while a lookup is expected, and saved
	 * so a recreated activity reopens the progress dialog for it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose status lookup came back empty; isNewHtml compares against
	 * it so that URL is not looked up again.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean playFirstTrack;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not resolved yet; onCreate fills it, and the share fallback passes it to AppUtils
	 * for the app name.
	 */
	int appNameResId = -1;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should run before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once the item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be open; cleared by the dialog's OK and cancel
	 * listeners, and saved so the dialog content is restored.
	 */
	boolean showingTrackInfo;
	/**
	 * A sound request waiting on a permission answer: pendingType is the context menu group 1 to 3
	 * and pendingIndex the track index, both -1 when nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * The playlist shown in the list; it may be a different object from the service's playlist,
	 * and isSameAs decides whether the service is playing it.
	 */
	private Playlist currentPlaylist;
	
	private ServiceHolder serviceHolder;
	/**
	 * Refreshed from podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

    /**
     * ARGB tints for the transport controls; applyToolbarColors replaces them from the toolbar
     * theme or swatch. iconColor marks active controls and accentColor the inactive shuffle and
     * repeat indicators.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set once onServiceConnected runs; bindingInProgress keeps onStart from
     * issuing a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Gates for the context menu entries, checked again when an entry is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Current visibility phase of the elapsed time while paused, flipped by each blink timer tick.
	 */
	private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed by whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
    
    /**
     * Builds share text for a track: the title, a parenthesised list of whichever of album, artist
     * and year are non-empty, then the URI when the item is downloadable, all wrapped in
     * listening_to. Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999).
     * An untitled item uses its URI alone, and a null item wraps an empty string.
     */
    private String describeTrack(AudioItem trackItem) {
    	String description = "";
    	
    	if (trackItem != null) {
    		String trackInfo = trackItem.title;
    		if (trackInfo != null && trackInfo.length() > 0) {
    			String album = trackItem.album;
    			String artist = trackItem.artist;
    			String year = trackItem.year;
    			
    			boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasYear = (year != null && year.length() > 0);
    			
    			// The parentheses appear only when at least one field has text; the comma joins
    			// depend on which earlier fields were present.
    			if (hasAlbum || hasArtist || hasYear) {
    				trackInfo += " (";
    				if (hasAlbum) {
    					trackInfo += album;
    					if (hasArtist) {
    						trackInfo += ", " + artist;
    					}
    					if (hasYear) {
    						trackInfo += ", " + year;
    					}
    				} else if (hasArtist) {
    					trackInfo += artist;
    					if (hasYear) {
    						trackInfo += ", " + year;
    					}
    				} else if (hasYear) {
    					trackInfo += year;
    				}
    				trackInfo += ")";
    			}
    			
    			if (trackItem.isDownloadable()) {
    				if (trackInfo.length() > 0 ) {
        				trackInfo += " ";
        			}
    				trackInfo += trackItem.uri;
    			}
    			
    			description = trackInfo;
    		} else {
    			// Untitled item: the URI stands in for the whole text, and an empty or null URI
    			// leaves the description empty.
    			trackInfo = trackItem.uri;
    			if (trackInfo != null && trackInfo.length() > 0) {
    				description = trackItem.uri;
    			}
    		}
    	}
    	
    	// The wrapping happens even for an empty description, so callers test the wrapped result.
    	description = getString(R.string.listening_to, description);

    	return description;
    }
    
    /**
     * Second step of setting a sound once settings can be written: records the request, then
     * either asks for storage permission, with a rationale dialog first when the platform says one
     * is due, or starts the sound job at once when permission is already held. The request code
     * passed to requestPermissions is the menu group, so onRequestPermissionsResult can map the
     * answer back to a ringtone type.
     */
    private void checkStoragePermission(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			
			// If an additional rationale should be displayed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Only the OK button goes on to the permission request; Cancel, any other button
				// and dismissal all clear the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio271207.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
	
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
							
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
		
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						},
						type);
			}

		} else {
			
			// context menu groups 1..3 map to ringtone types 1, 2 and 4
			switch (type) {
			case 1:
				startSetSound(index, 1);
				break;

			case 2:
				startSetSound(index, 2);
				break;
				
			case 3:
				startSetSound(index, 4);
				break;

			default:
				break;
			}
			// Cleared after the direct path so a later permission result cannot reuse this track
			// index.
			pendingType = -1;
			pendingIndex = -1;
		}
		
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271207.PlaylistManager.action.LOAD", null, this, Audio271207_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Fills the info dialog fields for a live stream and shows it, posted through the handler so
	 * the dialog calls run on the thread that created the activity. Clearing metadataTask and
	 * trackInfoItem first marks the lookup as finished, so onSaveInstanceState stops saving the
	 * item as pending. With status data, the title gains the current song after a blank line and
	 * the status text lists online state, listeners, peak, maximum and bitrate on separate lines;
	 * with none, or the empty result, only the item title is shown.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 icyInfo) {
		this.metadataTask = null;
    	this.trackInfoItem = null;
    	if (this.handler != null) {
    		this.handler.post(new Runnable() {
    			@Override
				public void run() {
    				
    				// The progress dialog is removed before the info dialog appears, so the two
    				// never show together.
    				removeDialog(Audio271207.TRACK_INFO_DIALOG_ID);
    				
    				String icyText;
    				// Identity comparison against the shared empty instance, which the lookup
    				// callback passes when the lookup failed.
    				if (icyInfo != null && icyInfo != TrackInfo2.empty()) {
    					String lineSeparator = System.getProperty("line.separator");
    					
    					if (icyInfo.getSongTitle().length() > 0) {
    						trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + icyInfo.getSongTitle();
    					} else {
    						trackInfoTitle = trackItem.title;
    					}
    					
    					// online is read as a flag: any non-zero value shows the online status
    					// string.
    					String status = getString(icyInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
    					icyText = status + lineSeparator +
	    					getString(R.string.metadata_current_listeners, icyInfo.currentListeners, icyInfo.uniqueListeners) + lineSeparator +
	    					getString(R.string.metadata_peak_listeners, icyInfo.peakListeners) + lineSeparator +
	    					getString(R.string.metadata_max_listeners, icyInfo.maxListeners) + lineSeparator +
	    					getString(R.string.metadata_bitrate, icyInfo.bitrate);
    				} else {
    					trackInfoTitle = trackItem.title;
    					icyText = "";
    				}
    				
    				// Artist, album and year are blanked so onPrepareDialog hides those rows for a
    				// stream.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoShoutcast = icyText;
    				trackInfoDescription = trackItem.description;
    				// A fresh dialog always opens scrolled to the top.
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(INFO_DIALOG_ID);
    	        	isNewHtml(trackItem.uri);
    			}
    	    });
    	}
	}

	/**
	 * Tints the shuffle indicator: iconColor while shuffling, accentColor while sequential; any
	 * other mode gets the default icon in accentColor and returns before the shared tint at the
	 * end.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// update indicator
            int mode = accentColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				mode = accentColor;
				break;
				
			case SHUFFLE:
                mode = iconColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
            shuffleButton.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. getShuffleMode
	 * reads that preference back, so the stored value decides the mode every later read sees,
	 * including the menu check marks.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString) {
		
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when there is no local playlist or matches
				// reports it differs from the local one, which was just shuffled above.
				boolean shuffled = (currentPlaylist == null) || (!servicePlaylist.matches(currentPlaylist));
				if (shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(newShuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Sets the repeat indicator icon and tint: OFF shows the plain icon in accentColor, ONE_TRACK
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // update indicator
            int mode = iconColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mode = iconColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mode = iconColor;
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
		}
	}		

	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
	 * stores the mode under REPEAT_MODE, which getRepeatMode reads back. A null or empty
	 * toastString shows nothing, as used by the options menu items.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		
		if (this.audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or an
	 * outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) { 
	    new AlertDialog.Builder(Audio271207.this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, buttonListener)
	        .setNegativeButton(android.R.string.cancel, buttonListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
	/**
	 * Shows exactly one of play and pause: pause only when doUpdate is true and the service is
	 * playing this activity's playlist. The button views are found lazily and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean doUpdate) {
		
		boolean pausable = doUpdate && isServicePlayingPlaylist();
		    		
		if (this.playButton == null) {
    		this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (pausable) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (pausable) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True when the URL is non-null and differs from the last URL whose stream lookup failed;
	 * onPrepareDialog uses it to skip a repeat lookup.
	 */
	private boolean isNewHtml(String htmlHash) {
		return htmlHash != null && !htmlHash.equals(lastBadHtml);
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise tests that
	 * a file exists at the path the cache service gives for the name.
	 */
	private boolean hasCachedFile(String fileName) {
		boolean result = (this.audioCacheService != null) &&
				(fileName != null && fileName.length() > 0);
		if (result) {
			File cacheFile = new File(this.audioCacheService.getCachePath(fileName));
			result = cacheFile.exists();
		}
		return result;
	}

	/**
	 * First step of setting a sound when the app cannot write system settings: stores the request
	 * and, on OK, opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS. onActivityResult then continues with checkStoragePermission if the
	 * grant happened; any other answer clears the request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
					
				case DialogInterface.BUTTON_POSITIVE:
		    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
	                startActivityForResult(intent, Audio271207.REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;

				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
    
    /**
     * Hands a newly loaded or expanded playlist to the service, carrying over the service's player
     * state and, where possible, the track it is on. Nothing happens without a bound service or
     * with a null playlist. When the service playlist neither matches the local one nor is the
     * same as the new one, the method returns early and the service keeps its own playlist. A
     * service with no playlist simply receives the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(this.currentPlaylist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on when the playlist is replaced
					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept only while it still points at the item the service
					// is playing in newPlaylist. Otherwise that item is looked up there, first as
					// an item and then by URL, so a reordered or reloaded list still marks the
					// right track. -1 means no match.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(index)) {						
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, which savePreferences later
				// stores.
				newPlaylist.playerState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(newPlaylist);
			// Every setPlaylist call in this class is followed by resetting startIndex to 0.
			this.audioService.startIndex = 0;
		}
	}
    
    /**
     * Reuses one Toast, so rapid mode changes replace the shown message instead of queueing a new
     * toast each time. Null or empty text shows nothing.
     */
    private void showToast(String toastString) {
    	if (toastString != null && toastString.length() > 0) {
    		if (this.toast == null) {
    			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (this.toast != null) {
    			this.toast.setText(toastString);
    			this.toast.show();
			}
    	}
    }

    /**
     * Chooses the control colours and tints every transport control. A requested colour of -1
     * means none given: iconColor then comes from the toolbar theme's primary colour, or keeps its
     * current value when the theme attribute is missing. accentColor is the theme's secondary
     * colour, with iconColor passed as fallback, or simply iconColor without a toolbar theme.
     * Called with -1 from onCreate and with the swatch accent from onToolbarSwatchReady.
     */
    private void applyToolbarColors(int requestedIconColor) {
        if (requestedIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                requestedIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                iconColor = requestedIconColor;
            }
        } else {
            iconColor = requestedIconColor;
        }
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
	/**
	 * Mirrors AudioService broadcasts into the player controls. Every broadcast is ignored unless
	 * the service is playing this activity's playlist, so a service busy with another list leaves
	 * this screen's seek bar and title alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
    	public AudioServiceReceiver() {
			super();
		}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
		
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf below throws if this extra is missing or names no PlayerState constant.
				String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlayerState.valueOf(state)) {
				// Preparing: show the new track's text and the pause button, and reset the seek
				// bar and clock to zero.
				case Preparing:    				
					if (Audio271207.this.audioService != null) {
						setTrackTitle(Audio271207.this.audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
					
				// Paused: show the play button and start blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// Stopped: zero the seek bar and clock, and blank the title unless it already
				// reads no_track.
				case Stopped:
					if (seekBar == null) {
			    		seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
		        	if (seekBar != null) {
		        		seekBar.setProgress(0);
		        	}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				
				// The adapter is redrawn after every state change so each row reflects the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlayerUi sets from getDuration.
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				
			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title is not already no_track, keeping a stopped screen clear.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
					
			} else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
    	public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED adopt the manager's
	 * current playlist, apply the stored repeat and shuffle modes, merge it into the service and
	 * redraw the list; NOT_LOADED falls back to expanding from resources; an expanding error stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
    	public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service against
				// the old list; a service with no playlist also counts as playing it.
				boolean servicePlayingCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(currentPlaylist)));
				
				Playlist.RepeatMode initialRepeatMode = getRepeatMode();
				Playlist.ShuffleMode initialShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio271207_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = initialRepeatMode;
					currentPlaylist.shuffleMode = initialShuffleMode;

					mergePlaylist(currentPlaylist);							
			
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Loaded playlists are written back after merging; the expanded branch does
					// not do this here because its expand intent already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					// When the service was on the old list, it is pointed at the new object even
					// if mergePlaylist returned early.
					if (servicePlayingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

		    		// Resumes the paused-time blink, which onStop stops.
		    		if (audioService != null && isServicePlayingPlaylist()) {
		    			if (audioService.getState() == AudioService.PlayerState.Paused) {
		    				if (blinkTimer != null) {
		    					blinkTimer.start();
		    				}
		    			}
		    		}
				}
				
			} else if ("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();

			} else if ("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlayingCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(currentPlaylist)));
				
				Playlist.RepeatMode initialRepeatMode = getRepeatMode();
				Playlist.ShuffleMode initialShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio271207_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = initialRepeatMode;
					currentPlaylist.shuffleMode = initialShuffleMode;

					mergePlaylist(currentPlaylist);							
			
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());					
					if (servicePlayingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				
				// Runs whether or not a playlist arrived, ending the spinner that expandPlaylist
				// started.
				stopRefreshProgress();							
					
			} else if ("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusString = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	// Reconciles the cache states of the playlist items with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Activity whose playlist and services are read; doInBackground dereferences it, so it
		 * must be set before execute.
		 */
		Audio271207 audio;
		
		/**
		 * Walks every playlist item and corrects its cache record, returning whether any record
		 * changed. With the audio service bound, it also syncs the PLAYING, STREAMING and PAUSED
		 * states with the item the service is on; without it, only the saved and downloaded flags
		 * are checked. The loop stops early once the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] arg0) {
			boolean updated = false;
			
			if ((audio.currentPlaylist != null) && (audio.audioCacheService != null)) {
				
				// Odd as the names read, hasNetwork gates keeping saved or downloaded records, and
				// onWifi gates starting queued downloads.
				boolean hasNetwork = NetworkUtils.isWifiConnected();
				boolean onWifi = NetworkUtils.canDownload();
				if (audio.audioService != null) {
					boolean servicePlayingCurrentPlaylist = audio.currentPlaylist.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentItem = servicePlayingCurrentPlaylist ?
							audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = audio.currentPlaylist.getItem(index);
						if (item != null) {
							String fileUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audio.audioCacheService.hasItem(fileUrl)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(fileUrl);									
																
								// A saved record survives only when hasNetwork is true and its
								// file still exists; otherwise it is unmarked.
								if (cacheItem.saved) {
									if (!hasNetwork || !audio.hasCachedFile(cacheItem.fileName)) {
										audio.audioCacheService.setItemSaved(fileUrl, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!hasNetwork || !audio.hasCachedFile(cacheItem.fileName)) {
										audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
									} else {
										audio.audioCacheService.setItemSaved(fileUrl, true);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only under onWifi, and never for
								// live streams or items that are not downloadable.
								if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri);
									}

								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is reset to STOPPED.
									if (!servicePlayingCurrentPlaylist || !isCurrentItem) {
										audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							// The current item's state is rewritten from the service on every
							// pass, so updated is true whenever the service is playing or paused
							// here.
							if (servicePlayingCurrentPlaylist && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
										updated = true;								
									}

								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the saved and downloaded checks run; records that
					// stay as they are skip to the next item with continue.
					int count = audio.currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = audio.currentPlaylist.getItem(index);
						if (item != null) {
							String fileUrl = item.uri;
							if (audio.audioCacheService.hasItem(fileUrl)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(fileUrl);
								if (cacheItem.saved) {
									if (hasNetwork && audio.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									audio.audioCacheService.setItemSaved(fileUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasNetwork && audio.hasCachedFile(cacheItem.fileName)) {
										audio.audioCacheService.setItemSaved(fileUrl, true);
									} else {
										audio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			
			// Boxed so onPostExecute can unbox it from the Object result.
			return new Boolean(updated);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Runs on the main thread after the background pass; redraws the list only for an
		 * uncancelled pass that changed a record.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean)result;
			if (!isCancelled() && updated && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
	/**
	 * Stores the first fully visible row in the activity's private preferences, using 0 when none
	 * is fully visible and -1 comes back, plus the playlist's player state and current index when
	 * there is a playlist. refreshList reads listIndex back to restore the scroll position.
	 * Nothing is saved without a layout manager.
	 */
	private void savePreferences() {
		if (this.layoutManager != null) {
			int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playerState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
    /**
     * The test most UI updates gate on: a bound service whose playlist isSameAs this activity's
     * playlist.
     */
    private boolean isServicePlayingPlaylist() {
		return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()));
	}
    
    /**
     * Before Android 6.0 (API 23) this permission is granted at install time, so true is returned;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     * The result hides the ringtone menu entry and refuses ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private ServiceConnection audioConnection = new ServiceConnection(){

		// On connect: take the service from the binder, redraw the controls, and reconcile
		// playlists. An empty service receives the local playlist; a service already on the same
		// playlist lends its object to this activity and the adapter. Then a pending auto-play
		// track, or else the first track when requested, starts, and the mode indicators are
		// redrawn from preferences.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Audio271207.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Audio271207.this.serviceBound = true;					
    		
    		updatePlayerUi();
    		
    		if (audioService != null) {
    			if (isServicePlayingPlaylist()) {
	    			if (audioService.getState() == AudioService.PlayerState.Paused) {
	    				if (blinkTimer != null) {
	    					blinkTimer.start();
	    				}
	    			}
    			}
    		}
    		
    		if (currentPlaylist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist == null || servicePlaylist.size() == 0) {
    				audioService.setPlaylist(currentPlaylist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    			} else if (currentPlaylist.isSameAs(servicePlaylist)) {
    				
    				// Adopting the service's object keeps both sides on one instance, so later
    				// index and mode changes made here reach the service directly.
    				currentPlaylist = servicePlaylist;
    				
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    				
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
    		
    			// The launch intent's track takes priority over playFirstTrack; both are cleared
    			// once used so a later rebind does not play again.
    			if (autoPlayTrack >= 0) {
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				playFirstTrack = false;
				} else if (playFirstTrack) {
    				playTrack(0);
    				playFirstTrack = false;
    			}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			Audio271207.this.serviceBound = false;
		}
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection(){

		// On connect: take the cache service, switch it to the audio_cache.dat file, then preload
		// this screen's cache file, in that order.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
    		Audio271207.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Audio271207.this.cacheBound = true;					

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.preloadCache("Audio271207_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio271207.this.cacheBound = false;
			// serviceHolder is cleared together with the bound flag.
			Audio271207.this.serviceHolder = null;
		}
    };

    /**
     * Each tick flips the elapsed time between visible and invisible, which makes it blink while
     * paused; stopBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
    
    /**
     * Polls the service position once a second while it plays, moving the seek bar and clock; it
     * reposts itself only while isPlaying is true, so it stops by itself after pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable(){

		@Override
		public void run() {
	    	if (audioService != null) {
	    		if (seekBar != null) {
	    			int currentPosition = audioService.getPosition();
	    			if (currentPosition != -1) {
		    			seekBar.setProgress(currentPosition);
		    			setCurrentTime(TimeFormatter.format(currentPosition));
	    			} else {
		    			seekBar.setProgress(currentPosition);
		    			setCurrentTime("0:00");
	    			}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressRunnable, 1000);
		    		}
	    		}
	    	}
		}
	};
    
    public Audio271207() {
    	super();
    }

    /**
     * Also records the text in statusText, which other code compares with no_track and which is
     * saved across recreation. The title view is found lazily and cached.
     */
    private void setTrackTitle(String title) {
    	this.statusText = title;
    	if (this.trackTitleView == null) {
    		this.trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
    
	private void setTotalTime(String totalTotheMilliseconds) {
    	if (this.totalTimeView == null) {
    		this.totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTotheMilliseconds);
		}
	}

	/**
	 * Finds and caches the view on first use; without the view the call does nothing.
	 */
	private void setCurrentTime(String currentTimeToMilliseconds) {
    	if (this.currentTimeView == null) {
    		this.currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTimeToMilliseconds);
		}
	}

	/**
	 * Lower-cases the type name and appends _event, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps ringtone types 1, 2 and 4 to their display names for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType){
    	String results = null;
    	switch (ringtoneType) {
		case 1:
			results = getString(R.string.ringtone);
			break;

		case 2:
			results = getString(R.string.notification_sound);
			break;
			
		case 4:
			results = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    	return results;
    }	

	/**
	 * Starts SetRingtoneService for one track once the checks possible here pass: external storage
	 * mounted, a playlist present, a valid index, a non-live item, and telephony for a ringtone.
	 * Each failure shows a long toast instead. The service receives the item, the playlist's
	 * folder and the ringtone type.
	 */
	private void startSetSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.currentPlaylist != null) {
				AudioItem item = null;
				if (this.currentPlaylist.isValidIndex(index)) {
					item = this.currentPlaylist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(ringtoneType);
			    		String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(Audio271207.this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1){
			    		String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Audio271207.this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
						intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
				} else {
					Toast.makeText(Audio271207.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio271207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
    		String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(Audio271207.this, message, Toast.LENGTH_LONG).show();
		}
    		
}

	/**
	 * A row tap plays the tapped track; negative positions are ignored.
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
	 * Builds the row menu: the group id selects the action and the item id carries the row
	 * position, which onContextItemSelected reads back as the track index. Track info needs a
	 * non-null item; the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
			AudioItem trackItem = this.currentPlaylist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271207_activity_title);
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
		return Audio271207.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Continues a sound request after the write-settings screen: canWriteSettings is checked again
	 * rather than resultCode. A grant moves on to the storage check with the stored request; a
	 * refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == Audio271207.REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	

	/**
	 * Transport buttons: play sends this playlist and a play intent for its current index, 0
	 * without a playlist; pause and stop send their actions. Previous and next go to the service
	 * only when it plays this playlist, otherwise they move the local index and redraw the list.
	 * The shuffle indicator toggles between two modes; the repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play always hands the service this playlist, even if it was playing another
					// one.
					this.audioService.setPlaylist(currentPlaylist);
					this.audioService.startIndex = 0;
					
					int currentTrackIndex = this.currentPlaylist != null ?
							this.currentPlaylist.getCurrentIndex() : 0;
							
		    		Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
		    				this.audioService.getClass());
		    		intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", currentTrackIndex);
		    		intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
		    		startService(intent);
		    		
					getEventName();
					getActivityTitleForAnalytics();
				}
				
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
		    		Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		    		startService(intent);
				}
				
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
		    		Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    		startService(intent);
				}
				
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
		    		Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
		    		startService(intent);
					
				} else if (currentPlaylist != null) {
					this.currentPlaylist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio271207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
		    		Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		    		startService(intent);
				
				} else if (currentPlaylist != null) {
					this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio271207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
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
	}
	
	/**
	 * Dispatches on the group id, with the item id as track index; an item id of -1 or an unknown
	 * group goes to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11
	 * to 19 act on playback and the download cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// the group id selects the action, the item id is the track index
			switch (item.getGroupId()) {
			// Each sound group goes through requestWriteSettings first when settings cannot be
			// written, otherwise straight to the storage permission check.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						checkStoragePermission(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
	
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						checkStoragePermission(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
	
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						checkStoragePermission(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
	
			// Shares describeTrack text as plain text through ACTION_SEND; a null item shows an
			// error toast instead.
			case 4:
				if (canShare) {
					AudioItem trackItem = null;
					if (this.currentPlaylist != null) {
						trackItem = this.currentPlaylist.getItem(trackIndex);
						int resId = 0;
						if (trackItem != null) {
							String description = describeTrack(trackItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							resId = R.string.error_could_not_get_selected_item;
						}
						
						if (resId != 0) {
							Toast.makeText(Audio271207.this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(Audio271207.this, message, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
	
			// Deletes the track's cached download, directly when the cache service is bound,
			// otherwise through a DELETE intent to that service.
			case 19:
				if (this.currentPlaylist != null) {
					AudioItem trackItem = this.currentPlaylist.getItem(trackIndex);
					if (trackItem != null) {
						String path = trackItem.uri;
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(path);
						} else {
							Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", path);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			// Resets the track's saved progress to 0; when it is the service's current track of
			// this playlist, playback also seeks to the start. The list is redrawn only when
			// something was reset.
			case 18:
				boolean dataSet = false;
				if (this.audioService != null && this.currentPlaylist != null) {
					if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) &&
						this.currentPlaylist.isCurrentIndex(trackIndex)) {
						
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(trackIndex), 0);
						}
						
						dataSet = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(trackIndex), 0);
						dataSet = true;
					}
				}
				if (dataSet) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Stops playback only when the row is the service's current track of this playlist.
			case 17:
				if (this.audioService != null && this.currentPlaylist != null) {
					if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) &&
							this.currentPlaylist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, Audio271207.this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Pauses only under the same condition as stop.
			case 16:
				if (this.audioService != null && this.currentPlaylist != null) {					
					if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) &&
						this.currentPlaylist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, Audio271207.this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Both groups play the row.
			case 15:
			case 14:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				if (this.currentPlaylist != null && this.audioCacheService != null) {
					AudioItem trackItem = this.currentPlaylist.getItem(trackIndex);
					if (trackItem != null) {
						String path = trackItem.uri;
						this.audioCacheService.cancelDownload(path);
					}
				}
				break;
				
			// Queues a download of a downloadable, non-live track, with AUTOPLAY false in the
			// intent form.
			case 12:
				if (this.currentPlaylist != null) {
					AudioItem trackItem = this.currentPlaylist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						String path = trackItem.uri;
						if (this.audioCacheService != null) {
							this.audioCacheService.download(path);
						} else {
							Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
	    	    	    	    cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", path);
	    	    	    	    cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			// Download then play for a downloadable, non-live track: the play intent names the
			// track, playlist id and manager prefix, and carries a pending load intent so this
			// playlist can be reloaded.
			case 11:
				if (this.currentPlaylist != null) {
					AudioItem trackItem = this.currentPlaylist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						
						// Each PendingIntent gets a fresh request code from IdGenerator, so it is
						// not matched to and reused for an earlier one built from an equal intent.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.currentPlaylist;
						String title = trackItem.title;
				        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this,
				        		AudioService.class);
				        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
				        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				        if (playlist != null) {
				        	playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
				        }
				        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271207_PlaylistManager.getActionPrefix());
				        if (title != null && !title.isEmpty()) {
				        	playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
				        }
				        
				        Intent loadIntent = Audio271207_PlaylistManager.createLoadIntent(this, Audio271207.PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
			    				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));					        
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// download first, then play through the pending intent
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
		    	    	    	cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", trackItem.uri);
		    	    	    	cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
		    	    	    	cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
		    	    	    	startService(cacheIntent);
							}
		    	    	    
	    					getEventName();
	    					getActivityTitleForAnalytics();
	    				} else {
	    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    				}
					}
				}
				break;

			// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
			// lookup.
			case 6:
				if (this.currentPlaylist != null) {
					AudioItem trackItem = this.currentPlaylist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						this.trackInfoItem = trackItem;
						showDialog(TRACK_INFO_DIALOG_ID);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group consumes the event.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the player controls into their stub, wires the buttons, sets up the list, restores
	 * track info and refresh flags from the bundle, then obtains a playlist: an expandable one is
	 * loaded through the manager service unless a load is already running, a fixed one is built
	 * from the resource arrays at once. Binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
    	setToolbarTitle(R.string.Audio271207_activity_title);

    	ViewStub controllerStub = (ViewStub)findViewById(R.id.music_controls);
    	if (controllerStub != null) {
    		controllerStub.setLayoutResource(R.layout.music_controls);
    		// -1 is View.NO_ID, so the inflated layout keeps its own id.
    		controllerStub.setInflatedId(-1);
    		View view = controllerStub.inflate();
    		if (view == null) {
    			controllerStub.setVisibility(View.GONE);
    		}
    	}
    	
    	if (this.playButton == null) {
    		this.playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (this.playButton != null) {
    		this.playButton.setOnClickListener(this);
    	}

    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (this.pauseButton != null) {
    		this.pauseButton.setOnClickListener(this);
    	}

    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
    		shuffleButton.setOnClickListener(this);
    	}
    	
    	ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
    		repeatButton.setOnClickListener(this);
    	}

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
        	this.appNameResId = AppUtils.getAppNameId(this);
        }
        
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
        	// A pending lookup item also counts as restoring track info, which makes the load
        	// below ask for a maximum age of 0.
        	restoringTrackInfo = savedInstanceState.getBoolean(Audio271207.SHOWING_TRACK_INFO_KEY);
        	this.showingTrackInfo = restoringTrackInfo;
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (this.trackInfoItem != null) {
        		restoringTrackInfo = true;
        	}
        	this.trackInfoTitle = savedInstanceState.getString(Audio271207.TRACK_INFO_TITLE_KEY);
        	this.trackInfoAlbum = savedInstanceState.getString(Audio271207.TRACK_INFO_ALBUM_KEY);
        	this.trackInfoArtist = savedInstanceState.getString(Audio271207.TRACK_INFO_ARTIST_KEY);
        	this.trackInfoYear = savedInstanceState.getString(Audio271207.TRACK_INFO_YEAR_KEY);
        	this.trackInfoShoutcast = savedInstanceState.getString(Audio271207.TRACK_INFO_SHOUTCAST_KEY);
        	this.trackInfoDescription = savedInstanceState.getString(Audio271207.TRACK_INFO_DESCRIPTION_KEY);
        	this.trackInfoScrollY = savedInstanceState.getInt(Audio271207.TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = savedInstanceState.getString(Audio271207.TRACK_TITLE_KEY);
            if (this.statusText != null) {
            	setTrackTitle(this.statusText);
            }
        	this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	   	Intent intent = getIntent();
	   	// The auto-play track is read only on a fresh start, so a rotation does not replay it.
	   	if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	   	}
	   	this.playFirstTrack = false;

		// While the manager is already loading, its broadcast delivers the playlist; only the
		// flags are set in the other branch.
		if (!Audio271207_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271207_track_types, R.array.Audio271207_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				boolean cachedFile = (this.showingTrackInfo || restoringTrackInfo);
				// 86400000 ms is 24 hours.
				long maxAgeMilliseconds = cachedFile ? 0 : 86400000;
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// A non-expandable playlist is built straight from the resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271207/playlist_754182_544913_271207";
				expander = expander.fromResources(this,
					R.array.Audio271207_track_files,
					R.array.Audio271207_track_titles,
					R.array.Audio271207_track_descriptions,
					R.array.Audio271207_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				
				this.currentPlaylist = expander.build();
				
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags come from one check; a recreated activity keeps the
				// values restored from the bundle.
				this.playlistExpandable = this.needRefreshAction =
						Playlist.isExpandable(this, R.array.Audio271207_track_types, R.array.Audio271207_track_files);
			}
			
			if (Audio271207_PlaylistManager.isExpanding(this)) {
				updateRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        applyToolbarColors(-1);
	}

	/**
	 * Creates the two managed dialogs: the info dialog around an inflated track info view, kept in
	 * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog whose cancel
	 * aborts the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case INFO_DIALOG_ID:
			{
		        LayoutInflater inflater = LayoutInflater.from(this);
		        Audio271207.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
		        };
		        
		        Dialog dialog = new AlertDialog.Builder(this)
		        	.setTitle(R.string.audio_context_menu_track_info)
		        	.setView(Audio271207.this.trackInfoView)
			        .setPositiveButton(android.R.string.ok, closeListener)
			        .setOnCancelListener(cancelListener)
        			.create();
		        
				return dialog;
			}
			
		case TRACK_INFO_DIALOG_ID:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);			
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with no lookup running leaves trackInfoItem and the dialog
						// state as they are.
						if (Audio271207.this.metadataTask != null) {
							Audio271207.this.metadataTask.cancel(true);
							Audio271207.this.metadataTask = null;
							Audio271207.this.trackInfoItem = null;
							removeDialog(TRACK_INFO_DIALOG_ID);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				
				return progressDialog;
			}
			
		default:
			break;
		}
		
		return super.onCreateDialog(id);
	}	

	/**
	 * Keeps the share item only when showShareAction is set and the refresh item only when
	 * needRefreshAction is set; if a refresh was requested before the menu existed, its spinner
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				updateRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any metadata lookup and drops the lookup item and the service reference before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.trackInfoItem = null;
		
		this.audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Share builds its text from the service's now-playing text and, for a downloadable item, its
	 * URI when the service has a track; otherwise from the local current track. Empty text falls
	 * back to listening to the app name. The shuffle items leave processed false, so they are also
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		String eventName = null;
		
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.share:
			String description = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String text = this.audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(Audio271207.this.getString(R.string.no_track))) {
					description = getString(R.string.listening_to, text);
				}
				
				AudioItem streamItem = this.audioService.getCurrentItem();
				if (streamItem != null && streamItem.isDownloadable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += streamItem.uri;
				}
			} else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
				description = describeTrack(this.currentPlaylist.getCurrentItem());
			}
			
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			processed = true;
			break;
			
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
			
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
			
		case R.id.repeat_mode_off:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (this.currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		// This entry only shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshList can restore it when the
			// new list arrives.
			savePreferences();
			expandPlaylist();
			eventName = Audio271207.getEventName();
			processed = true;
			break;

		case R.id.stop:
			if (this.audioService != null) {
	    		intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	    		startService(intent);
			}
			processed = true;
			break;
			
		default:
			break;
		}
		
		// Unhandled items go to the superclass, whose answer becomes the return value.
		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				processed = false;
			} else {
				processed = true;
			}
		}
		
		if (processed) {
			if (eventName != null) {
				getActivityTitleForAnalytics();
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Saves scroll position and play state on every pause, and clears the retainingInstance flag
	 * set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();
		this.retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it copies the stored fields
	 * into the view, hiding each heading, divider and text trio whose value is null or empty, and
	 * restores the description's scroll offset. For the progress dialog it starts the lookup
	 * matching trackInfoItem: stream status for live streams, tags from an asset file descriptor
	 * for assets, or tags from the URI otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == Audio271207.INFO_DIALOG_ID) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows track_has_no_title instead.
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio271207.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == Audio271207.TRACK_INFO_DIALOG_ID) {
			final AudioItem trackItem = this.trackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A URL that failed before skips the lookup and shows the plain item info.
					if (isNewHtml(trackItem.uri)) {
						this.trackInfoItem = trackItem;
						StreamInfoTask.TrackCallback streamCallback = new StreamInfoTask.TrackCallback() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								if (trackInfo != TrackInfo2.empty()) {
									showTrackInfo(trackItem, (TrackInfo2)trackInfo);
								} else {
									// A failed lookup (the empty result) marks this URL, and the
									// next request for it skips the lookup.
									lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, TrackInfo2.empty());
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
						this.metadataTask = streamInfoTask;
					    streamInfoTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
					
				} else {
					this.trackInfoItem = trackItem;
					
					// Tag results are used only when they have a title or album; otherwise the
					// playlist item's title, album and artist are shown. The description always
					// comes from the item.
					TrackInfoCallback tagCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// Cleared at once so onSaveInstanceState no longer saves the item as
							// pending.
							Audio271207.this.metadataTask = null;
							Audio271207.this.trackInfoItem = null;
							
							if (Audio271207.this.handler != null) {
				    			Audio271207.this.handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_DIALOG_ID);

										// Year and stream status are blanked for tag results, so
										// onPrepareDialog hides those rows.
										Audio271207.this.trackInfoYear = "";
										Audio271207.this.trackInfoShoutcast = "";
										if (trackInfo != null && (trackInfo.title.length() > 0 || trackInfo.album.length() > 0)) {
											Audio271207.this.trackInfoTitle = trackInfo.title;
											Audio271207.this.trackInfoAlbum = trackInfo.album;
											Audio271207.this.trackInfoArtist = trackInfo.artist;
										} else {
											Audio271207.this.trackInfoTitle = trackItem.title;
											Audio271207.this.trackInfoAlbum = trackItem.album;
											Audio271207.this.trackInfoArtist = trackItem.artist;
										}
										Audio271207.this.trackInfoDescription = trackItem.description;
										Audio271207.this.trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(Audio271207.INFO_DIALOG_ID);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(tagCallback);
				    	this.metadataTask = assetInfoTask;
				    	try {
				    		String path = trackItem.uri;
							String playlistPath = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
							// Asset paths are relative to the playlist folder when it is set; for
							// example folder music and uri a.mp3 open music/a.mp3.
							if (playlistPath != null && !"".equals(playlistPath)) {
								path = playlistPath +
										"/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.trackInfoItem = null;
							
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, null);
									}
								});
							}
						}

					} else {
						FileMetadataTask fileMetadataTask = new FileMetadataTask(tagCallback);
				    	this.metadataTask = fileMetadataTask;
				    	fileMetadataTask.execute(new String[]{trackItem.uri});
					}
				}
			} else if (this.handler != null) {
				// With no item to look up, the progress dialog is removed on a later handler turn.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				
				MenuItem subItem = subMenu.findItem(repeatModeId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context menu group that checkStoragePermission passed, mapped to
	 * ringtone types 1, 2 and 4 as there, with the track taken from pendingIndex. A denial or an
	 * empty result does nothing, and the pending request is cleared in every case, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) 
     {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingIndex, 1);
				}
				break;
		
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingIndex, 2);
				}
				break;
					
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingIndex, 4);
				}
				break;
		
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingType = -1;
		this.pendingIndex = -1;
     }

	/**
	 * Points the list at currentPlaylist, creating the adapter on first use, and scrolls to the
	 * position savePreferences stored. With a bound service it then consumes a pending auto-play
	 * track or the playFirstTrack request, playing only when the service is stopped or paused on
	 * another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					this.currentPlaylist, R.layout.audio_list_row_audio271207);
		    recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }

		if ((this.currentPlaylist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean servicePlayingCurrentPlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				// Example: a service paused on this same playlist gives doPlay false, so the
				// user's pause is kept and the auto-play index is still cleared.
				boolean doPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlayingCurrentPlaylist);
				if (doPlay) {
    				playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a play request nothing more happens here.
				if (!this.playFirstTrack) {
					return;
				}
				boolean servicePlayingCurrentPlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			this.playFirstTrack = false;
		}
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored mode wins and defaults to SEQUENTIAL when unset; the playlist and service
	 * fallbacks apply only when no preferences object comes back. A stored name that is not a
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.currentPlaylist != null) {
				mode = this.currentPlaylist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Sets the local current index, then, when the adapter has an item there and the service
	 * exists, hands the service this playlist and a play intent for the index. The cached title
	 * view is dropped so it is found again. If the bound flag is off, the same intent is used to
	 * bind; otherwise the controls are redrawn.
	 */
	private void playTrack(int trackIndex) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so a playlist not yet shown there plays nothing.
		AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (trackItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(currentPlaylist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
	    		
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
	    		intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
	    		startService(intent);
	    		
				this.trackTitleView = null;
	    		
				if (!this.serviceBound) {
					this.bindingInProgress = true;
					bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
					
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when unset; the playlist and service fallbacks apply
	 * only when no preferences object comes back, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Publishes currentPlaylist as the manager's current playlist, then asks the manager to write
	 * PLAYLIST_FILE_NAME; the static value is set before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271207.PlaylistManager.action.SAVE",
				null, this, Audio271207_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", Audio271207.PLAYLIST_FILE_NAME);
		Audio271207_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);	
	}
	
	/**
	 * Expands the refresh item's action view as a spinner; if the menu has not been built yet,
	 * startProgressWhenReady stays true so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshAnimation() {
		boolean startProgressWhenActionReady = true;
		
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		
		this.startProgressWhenReady = startProgressWhenActionReady;
	}
	
	/**
	 * Collapses the spinner if the item exists and cancels any deferred start.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays through the manager service: a skeleton
	 * playlist with the stored modes becomes the manager's current playlist, the intent carries
	 * the four array ids and asks for a save afterwards, and the spinner runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvania.lgunafflma.Audio271207.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio271207_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271207/playlist_754182_544913_271207";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		
		Audio271207_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271207_track_files);	
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271207_track_titles);	
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271207_track_descriptions);	
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271207_track_types);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAnimation();
	}
	
	/**
	 * Redraws the controls from the service. When the service plays this playlist, the seek bar is
	 * enabled with the duration as maximum, position and total time are shown, polling starts
	 * while playing, and a seek listener is installed. Otherwise everything resets to zero and
	 * no_track. The seek bar is looked up on each call because onStop clears it.
	 */
	private void updatePlayerUi() {
    	this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (this.seekBar != null) {

    		if (this.audioService != null && isServicePlayingPlaylist()) {
    			this.seekBar.setEnabled(true);
    			
		    	if (this.audioService.hasTrack()) {
			    	this.seekBar.setMax(this.audioService.getDuration());
	
			    	// The service text replaces the title only when none is shown or it reads
			    	// no_track, so an error message already shown stays.
			    	if (this.trackTitleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle(this.audioService.getNowPlayingText());
			    	}
	    			int currentTime = audioService.getPosition();
	    			if (currentTime != -1) {
		    			this.seekBar.setProgress(currentTime);
		    			setCurrentTime(TimeFormatter.format(currentTime));
	    			} else {
	    				this.seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    			int maxTothemilliseconds = this.audioService.getDuration();
	    			// A duration of -1 shows 0:00.
	    			setTotalTime(maxTothemilliseconds != -1 ? TimeFormatter.format(maxTothemilliseconds) : "0:00");
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressRunnable, 1000);
		    		}
		    	} else {
		    		this.seekBar.setProgress(0);
		    	}
		    	
		    	// User drags seek the service only while it still plays this playlist, but the
		    	// clock follows the drag either way.
		    	this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && Audio271207.this.audioService != null) {
							if (isServicePlayingPlaylist()) {
								Audio271207.this.audioService.seekTo(progress);
							}
			    			Audio271207.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
		    	});
		    	
		    	updatePlayPauseButtons(audioService.isPlaying());

    		} else {
    			this.seekBar.setEnabled(false);
    			this.seekBar.setProgress(0);
    			
    			updatePlayPauseButtons(false);
    			
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			stopBlink();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
		}
	}

	/**
	 * Does nothing until currentTimeView has been found.
	 */
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Coming back from the stopped state with an expandable playlist: an expanded one is expanded
	 * again, and a saved one is reloaded with a maximum age of 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
    	
    	if (playlistExpandable) {
    		AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio271207_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000);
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
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the pending lookup item, the failed stream URL, the info dialog texts with its current
	 * scroll offset, and the refresh and status flags under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean(Audio271207.SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(Audio271207.TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(Audio271207.TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		savedInstanceState.putString(Audio271207.TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		savedInstanceState.putString(Audio271207.TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		savedInstanceState.putString(Audio271207.TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		savedInstanceState.putString(Audio271207.TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
		savedInstanceState.putString(Audio271207.TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString(Audio271207.TRACK_TITLE_KEY, this.statusText);
	}

	/**
	 * Binds to the audio service with a START intent unless already bound or binding, and
	 * registers the three local receivers; each receiver field doubles as an is-registered flag,
	 * so a second onStart cannot register twice. The controls are then redrawn from whatever
	 * service state exists.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    
		this.playerType = PodcastPreferences.getPlayerType(this);
    	if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress = true;
    		Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
     		bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    	}
    	
    	if (this.audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
    		filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
    		filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
    		filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.audioServiceReceiver = new Audio271207.AudioServiceReceiver();
    		if (this.audioServiceReceiver != null) {
        		this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
    	}
		
		if (this.setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.setRingtoneReceiver = new Audio271207.SetRingtoneReceiver();
    		if (this.setRingtoneReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        	}
		}
		
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.zalvania.lgunafflma.Audio271207.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.playlistManagerReceiver = new Audio271207.PlaylistManagerReceiver();
    		if (this.playlistManagerReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        	}
		}
		
		updatePlayerUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels cache
	 * sync, unbinds, unregisters the receivers, forgets cached views and stops the blink and
	 * spinner.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	 
    	if (this.playlistExpandable && !Audio271207_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
	    
	    if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}
    	
    	if (this.audioServiceReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		this.audioServiceReceiver = null;
    	}

		if (this.setRingtoneReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
    		this.setRingtoneReceiver = null;
    	}
		
		if (this.playlistManagerReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
    		this.playlistManagerReceiver = null;
    	}

    	// Cached views are forgotten here and found again on the next use.
    	this.trackTitleView = null;
    	this.seekBar = null;

    	// onServiceConnected starts the blinking again after the next bind if still paused.
    	stopBlink();

	    stopRefreshProgress();
	}
	
	/**
	 * Colours the controls bar with the swatch primary when one is given, -1 meaning none, and
	 * retints the controls with the swatch accent; an accent of -1 falls back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		if (colorPrimary != -1) {
			this.toolbarColor = colorPrimary;
			LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (contentAdLayout != null) {
				contentAdLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Supplies audio_main, which onCreate expects to contain the music_controls stub and the
	 * recycler list.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
}
