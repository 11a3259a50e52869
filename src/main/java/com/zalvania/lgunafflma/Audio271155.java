/*
 * Runs an audio player screen: it gets a Playlist either built at once from resource arrays or,
 * when the list is expandable, through load, expand and save requests sent to
 * Audio271155_PlaylistManager and answered by local broadcasts, and shows it in a RecyclerView.
 * Playback lives in AudioService, reached through a bound connection; buttons, list taps and menu
 * items send it start intents, and AudioServiceReceiver pushes its state changes back into the
 * seek bar, time labels and play/pause buttons. The activity and the service each hold a playlist,
 * and isPlayingThisPlaylist decides whether service state belongs on this screen. Binding and all
 * three receivers are set up in onStart and torn down in onStop, so callbacks check audioService
 * for null. Context-menu actions set a track as a ringtone, notification or alarm sound after a
 * write-settings and storage permission chain, share it, manage its cache entry, or fetch its
 * metadata into a dialog.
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

import com.zalvania.lgunafflma.AudioService.PlayerState;
import com.zalvania.lgunafflma.CacheItem.CacheState;
import com.zalvania.lgunafflma.Playlist.AdvanceReason;
import com.zalvania.lgunafflma.Playlist.PlaylistExpander;
import com.zalvania.lgunafflma.Playlist.ExpandMode;
import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity. Loads (or expands) the playlist, displays it in a list and controls the playback.
 */
public class Audio271155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes for the three sound types. Each is used both as the permission request code
	 * and as pendingPermissionRequest, so requestStoragePermission and onRequestPermissionsResult
	 * can map it back to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * with the storage step once the user returns.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Managed dialog ids for showDialog. The progress dialog is shown first, and its
	 * onPrepareDialog starts the metadata fetch whose callback later shows the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Resource id of the app name, resolved once in onCreate while still -1; the share actions use
	 * it when a track yields no text.
	 */
	int appNameId = -1;
	
	/**
	 * Last text passed to setTrackTitle, recorded even when the view is missing and saved in the
	 * instance state; updateControls and the receivers compare it with the no_track string to
	 * decide whether to overwrite the title.
	 */
	private String statusText;
	
	/**
	 * Sound request code and track index carried across the asynchronous permission dialogs and
	 * settings screen; -1 means nothing is pending, and each outcome (grant, denial, cancel)
	 * resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	
	private static boolean enabledFlag = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * The activity's own list, null until built in onCreate or delivered by the playlist manager.
	 * onServiceConnected may swap it for the service's instance when both describe the same list,
	 * after which index changes from either side land on one object.
	 */
	private Playlist playlist;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it when
	 * null, and onStop unregisters and clears it, so a start after a stop registers once again
	 * instead of twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * View references found lazily; onStop clears seekBar and trackTitleView so the next use looks
	 * them up again.
	 */
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	/**
	 * Root of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill a dialog shown again after recreation. trackInfoScrollY is the
     * scroll offset of the dialog, reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch, or null; it is cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    MetadataTask metadataTask;
    /**
     * Item whose information is being fetched. It is saved as a parcelable, and a non-null value
     * after recreation tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    
    /**
     * One toast is reused so repeated showToast calls replace the text on screen instead of
     * queueing new toasts.
     */
    private Toast toast = null;
	/**
	 * Blocks a second bindService while the first is still connecting; serviceBound only turns
	 * true in onServiceConnected, and onStop resets both after unbinding.
	 */
	private boolean bindRequested = false;
	private boolean retainingInstance;

	/**
	 * Toolbar primary color from the palette swatch, painted on the music controls background.
	 */
	private int toolbarColor;
	/**
	 * normalColor tints the transport buttons, title and time labels, accentColor the shuffle and
	 * repeat indicators; applyThemeColors recomputes both and the indicator updaters read them.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * On connect it caches the service, refreshes the controls, reconciles the two playlists and
	 * then runs any pending autoplay. The order matters: playTrack only starts playback once
	 * audioService is set, and it hands over whichever playlist the reconciliation chose.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get a reference to the service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// From here on playTrack skips rebinding and onStop knows to unbind.
			serviceBound = true;
			// This runs before the reconciliation below, so isPlayingThisPlaylist is judged with
			// the playlist object the activity already had.
			updateControls();
            // Start the blinking current time indicator, if necessary.
    		if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused)
    		{
    			if (blinkController != null)
    				blinkController.start();
    		}
    		// Restore the playlist.
    		if (playlist != null && audioService != null)
			{
    			// A service with no list or an empty one receives the activity's list; otherwise
    			// the service keeps its list and the activity adopts it only when isSameAs reports
    			// the same list.
    			Playlist servicePlaylist = audioService.getPlaylist();	
    			if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
    				// Copies the current playlist to the service.
					audioService.setPlaylist(playlist);
					// startIndex 0 and autoplay off make the hand-over passive; playback only
					// starts from the autoplay step below or from a user action.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
    			else
    			{
    				// Restore the activity playlist from the service playlist.
    				boolean updateServiceIndex = playlist.isSameAs(servicePlaylist);
    				// When the lists differ the activity keeps showing its own list, and the
    				// controls show the no-track state because isPlayingThisPlaylist is false.
    				if (updateServiceIndex)
    				{
        				playlist = servicePlaylist;
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    					
    					// The adapter is pointed at the adopted object too, so the rows and the
    					// service read the same current index.
    					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    					if (adapter != null)
    						adapter.setPlaylist(servicePlaylist);
    				}
    			}
				// A track index from the launching intent wins over a pending start from track 0;
				// both are consumed here so the start happens once.
				if (autoPlayTrack >= 0)
				{
		    		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
    		}
			// Indicators are redrawn from the stored modes after every connect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Connection to the cache service. On connect it switches to the shared audio_cache.dat cache
	 * and then preloads this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get a reference to the service.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Set the cache.
			cacheService.switchCache("audio_cache.dat");
			cacheService.preloadCache("Audio271155_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The holder is dropped together with the binding.
			cacheServiceHolder = null;
		}
	};
	
	private AudioCacheService cacheService;
	/**
	 * Background reconciliation of cache records; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Feature switches: each of these four decides both whether onCreateContextMenu adds its entry
	 * and whether onContextItemSelected acts on it. shareAsAction pins the share item in the
	 * action bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private ServiceHolder cacheServiceHolder;
	/**
	 * True when the list comes from Audio271155_PlaylistManager (load, expand, save) rather than
	 * being built directly from the resource arrays; saved in the instance state.
	 */
	private boolean playlistExpandable;
	// Blinks the current time while the playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// Each run flips visibility, so the current time alternates between shown and
				// hidden while paused. stopBlinking stops it and leaves the view visible.
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility the next blink tick applies; starting false means the first tick hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread; used to update
	 * dialogs from metadata callbacks.
	 */
	private final Handler handler = new Handler();
    /**
     * When true, the next autoplay check starts track 0 if the service is stopped or paused on
     * another list.
     */
    private boolean autoPlayPending;
	// Updates the seek bar and the current time every second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// A position of -1 means the service has none, shown as 0:00.
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Reposts itself only while playing, so the loop ends by itself after a pause or
				// stop; updateControls starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio271155.this.progressRunnable, 1000L);
			}
		}
	};
	/**
	 * Refresh action item, set only once onCreateOptionsMenu has run with needRefreshAction true.
	 */
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can show
	 * the progress then; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Rotation of the default display when the activity was created, or -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	boolean showingTrackInfo;
	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset after
	 * one use.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True only when both playlists exist and isSameAs matches them; the controls, buttons and
	 * receivers use it to decide whether the service's state belongs on this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio271155_activity_title);
	}

	/**
	 * Cancels an outstanding metadata fetch and drops the pending item and service reference
	 * before the base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if ((metadataTask != null))
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when a playlist item is clicked by the user.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		// Set the selected item.
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Updates the player controls from the state of the service.
	 */
	private void updateControls()
	{
		// Looks the seek bar up on every call, since onStop clears it. With this playlist in the
		// service it copies duration, position and title from the service and installs the seek
		// listener; otherwise it resets everything to the no-track state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// setMax below uses the service duration, so seek bar progress is in the same unit
				// as getPosition and seekTo.
				if (audioService.hasTrack())
				{
					// Update the UI for the currently selected track.
					seekBar.setMax(audioService.getDuration());
					
					// Update the track title.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());

					// A position of -1 means none is known, shown as 0:00 with the thumb at the
					// start.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// A duration of -1 likewise shows 0:00.
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					
					// If already playing, start the progressRunnable.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaced on each call. A user drag seeks the service only when it plays this
				// list, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					/**
					 * Called when the position is changed.
					 */
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					/**
					 * Called when the user starts to drag the SeekBar thumb.
					 */
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{						
						// Do nothing.
					}

					/**
					 * Called when the user stops dragging the SeekBar thumb.
					 */
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Update the UI for no selected track.
				seekBar.setEnabled(false);
				// The rows are redrawn as well, so they reflect that nothing from this list is
				// playing.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the list, restores dialog and refresh state, then either asks
        // the manager to load an expandable playlist or builds a fixed one, and finally applies
        // default colors. The service is not touched here; binding waits for onStart.
        super.onCreate(savedInstanceState);
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio271155_activity_title);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
        	// With an inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own
        	// layout instead of taking the stub's id.
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(-1);
        	if (viewStub.inflate() == null)
        		viewStub.setVisibility(View.GONE);
        }
        
        // Button references are cached here; updatePlayPauseButtons looks them up again if still
        // null.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
		// Later methods call recyclerView.getAdapter() without a null check, so the layout must
		// provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);

        boolean gettingFileInfo = false;
        // A saved pendingItem marks an interrupted metadata fetch; it makes the playlist reload
        // below use a max age of 0.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
           	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
           	if (pendingItem != null)
           	{
           		gettingFileInfo = true;
           	}
       		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
       		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
       		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
       		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
       		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
       		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
       		statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText.
            if (statusText != null)
            	setTrackTitle(statusText);
            
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent intent = getIntent();
		// The intent is read only on a fresh start, so recreation after a rotation does not repeat
		// the autoplay request.
		if (intent != null && savedInstanceState == null)
		{
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;

        // Skipped when the manager is already loading, since its broadcast will deliver the list;
        // then only the expandable flag and the refresh indicator are set up.
        if (!Audio271155_PlaylistManager.isLoading(this))
        {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio271155_track_types, R.array.Audio271155_track_files);
    		if (playlistExpandable)
			{
    			needRefreshAction = true;
				// Max age sent to the manager: 0 when the track info dialog was open or being
				// fetched, otherwise 86,400,000 ms, which is 24 hours.
				refreshPlaylist((showingTrackInfo || gettingFileInfo) ? 0L : 86400000L);
			}
			else
			{
				// Fixed list: built at once from the four resource arrays with the stored shuffle
				// and repeat modes and the class name as playlist id, then shown through
				// refreshList.
				PlaylistExpander pe = new PlaylistExpander(this);
	            pe.key = "Audio271155/playlist_754182_544913_271155";
	            PlaylistExpander expander = pe.fromResources(this, R.array.Audio271155_track_files, R.array.Audio271155_track_titles, R.array.Audio271155_track_descriptions, R.array.Audio271155_track_types);
	            expander.expandMode = ExpandMode.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
	            expander.playlistId = getClass().getName();
	            playlist = expander.build();
				refreshList();
			}
        }
        else
        {
			// Check whether the activity starts from a fresh instance state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio271155_track_types, R.array.Audio271155_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The refresh progress is requested even before the menu is built; showRefreshItem
			// defers it through progressWhenReady.
			if (Audio271155_PlaylistManager.isExpanding(this))
				showRefreshItem();
        }
            
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
        // -1 means no swatch accent yet; onToolbarSwatchReady calls applyThemeColors again when
        // colors arrive.
        applyThemeColors(-1);
    }
    
	/**
	 * Builds "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String analyticsEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}
    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only manager-backed lists are revisited: a status of EXPANDED triggers a fresh
		// expansion, SAVED a reload with the 24-hour max age, and any other status nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();

    		PlaylistStatus status = Audio271155_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    			refreshPlaylist(86400000L);
    		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persists the list scroll position, player state and current track whenever the activity
		// leaves the foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained for recreation; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if (!serviceBound)
		{
			// Binds once per start; bindRequested blocks duplicate requests until onStop resets
			// it.
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// Register broadcast receivers.
		if (audioReceiver == null)
		{
			// Receivers are registered with LocalBroadcastManager, so they only see broadcasts
			// sent within this app's process.
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// On a fresh start this runs before the service connects, so the controls first show the
		// no-track state until onServiceConnected calls it again.
		updateControls();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is written back on every stop unless a save is already running.
		if (playlistExpandable && !Audio271155_PlaylistManager.isSaving(this))
			savePlaylist();
		
		// Cancel cacheSyncTask.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind playerConnection.
		if (serviceBound)
		{
			// Unbinds only when connected; bindRequested is reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister broadcast receivers.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the next updateControls and setTrackTitle find the views again; the null
		// trackTitleView also lets updateControls replace the title with the service's now-playing
		// text.
		trackTitleView = null;
		seekBar = null;
		
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopBlinking();
		
		// Collapses the refresh progress and drops any deferred request for it.
		hideRefreshItem();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means the swatch had no primary color, leaving the controls background untouched.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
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

	private void applyThemeColors(int accentColor)
	{
		// With accentColor -1, normalColor becomes the primary color of the toolbar theme when
		// that attribute resolves and otherwise keeps its previous value. The indicator accent is
		// derived from the theme and normalColor, or equals normalColor when no theme resolves.
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (accentColor == -1)
		{
			// Default accent color.
			if (themeResId != 0)
			{
				// Default normal text color of the toolbar theme.
				normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else
		{
			normalColor = accentColor;
		}
		this.accentColor = normalColor;
		
		// Derive the accent color from the toolbar theme.
		if (themeResId != 0)
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), normalColor);

		// Transport buttons, title and time labels take normalColor; only the shuffle and repeat
		// indicators take the accent.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}
	
	private SharedPreferences getPrefs()
	{
		// One private preferences file holds both mode settings, separate from the activity
		// preferences used for the scroll position.
		return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
	}
	
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
	
	private ShuffleMode getShuffleMode()
	{
		// Reads the stored name, defaulting to "SEQUENTIAL"; valueOf throws
		// IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist and
		// service fallbacks only apply when no preferences object is returned.
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_NAME, ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private RepeatMode getRepeatMode()
	{
		// Same scheme for the repeat mode, with OFF as the default name.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_NAME, RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Sets the button icons.
	 *
	 * @param playing <code>true</code>, if playing
     */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service only counts when it plays this list; otherwise the play button stays
		// visible and pause hidden.
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called when a button is clicked.
	 */
	@Override
	public void onClick(View v)
	{
		// Play hands the activity's list to the service and starts it at the list's current index,
		// or 0 without a list; pause and stop just send the service's actions.
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list it moves the track; otherwise only the activity's
			// selection moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes and announces the new one in a toast.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			// Display the text in a toast message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String msg)
	{
		// The activity's list is shuffled first; the service's list is shuffled separately only
		// when servicePlaylist.matches(playlist) is false.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.matches(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// Stored by enum name so getShuffleMode reads the choice back; commit writes
		// synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF_NAME, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int shuffleColor;
			// SEQUENTIAL resets the icon and tints it with the accent color; SHUFFLE keeps the
			// current icon and uses normalColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = accentColor;
					break;
				case SHUFFLE:
					shuffleColor = normalColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String msg)
	{
		// The mode goes to the service, the activity's list, the indicator and the preferences, in
		// that order.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int repeatColor = normalColor;
			// OFF shows the plain icon in the accent color; ONE_TRACK and ALL_TRACKS both reach
			// the final setColorFilter, which tints them with normalColor.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setCurrentTimeText(String s)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	private void setTotalTimeText(String s)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(s);
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated before the view lookup, so it records the title even while the
		// view is missing.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
    /**
     * Stream URL compared by isNewBadHtml; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

	private boolean isNewBadHtml(String url)
	{
		// True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
		// non-null URL counts as new, and a null URL never does.
		return url != null && !url.equals(lastBadHtml);
	}
	
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
		// Clears the fetch bookkeeping first, then posts the dialog work so it runs on the
		// handler's main thread whatever thread the callback came from.
		metadataTask = null;
		pendingItem = null;
		
		if (handler == null)
			return;
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				String lineSep = System.getProperty("line.separator");
				
				// Identity comparison with the TrackInfo2.empty() instance. Either a null result
				// or that instance shows only the item title.
				if (result == null || result == TrackInfo2.empty())
                {
					trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // The stream's song title is appended after a blank line: item "Radio One"
                    // with song "Tune" gives "Radio One", two line separators, then "Tune"; an
                    // empty song title leaves just the item title.
                    trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + lineSep + lineSep + result.getSongTitle()) : item.title;
                    StringBuilder sb = new StringBuilder();
                    // Status lines (online flag, current and unique listeners, peak, max, bitrate)
                    // are joined by the platform line separator into trackInfoShoutcast.
                    sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(lineSep);
                    sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                    sb.append(lineSep);
                    sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                    sb.append(lineSep);
                    sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                    sb.append(lineSep);
                    sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                    trackInfoShoutcast = sb.toString();
                } 
                // Stream info carries no artist, album or year, so those fields are emptied and
                // onPrepareDialog hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				
				Audio271155.this.showDialog(DIALOG_TRACK_INFO);

				isNewBadHtml(item.uri);
			}
		});
    }
    
	private String soundTypeName(int type)
	{
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private void setAsSound(int clickedItem, int soundType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for ringtones; the first failure shows a toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem item = playlist.isValidIndex(clickedItem) ? playlist.getItem(clickedItem) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService does the work asynchronously; its RINGTONE_SET or ERROR
				// broadcast reaches SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				// Pass the AudioItem, the audio folder name, and the sound type.
				intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
		}
	}

	/**
	 * Stops the blinking of the current time and shows it.
	 */
	private void stopBlinking()
	{
		// Needs the time view to have been looked up already; before that the call does nothing.
		if (blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays the selected track of the playlist.
	 * 
	 * @param trackIndex the index of the playlist track.
	 */
	private void playTrack(int trackIndex)
	{
		// The activity's current index moves even without a service; playback only starts when the
		// adapter has an item at that index and the service reference exists.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// The service receives this list before the play action, so TRACK_INDEX refers to it.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateControls replace the title with
			// the service's now-playing text.
			trackTitleView = null;
			// If not yet bound, the play intent doubles as the bind intent.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}
	
    /**
     * Determines if the device has phone service.
	 *
     * @return  <code>true</code> if the device has phone service, <code>false</code> otherwise.
     */
	private boolean hasTelephony()
	{
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service; otherwise any phone type
        // other than PHONE_TYPE_NONE counts.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Initiates expansion of the playlist.
	 */
    private void expandPlaylist()
    {
    	// The base list goes to the manager through its static setCurrentPlaylist before the
    	// EXPAND request, which carries the resource array ids and the file name. The result
    	// returns as a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to
    	// write the file afterwards.
    	Intent intent =  new Intent("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271155_PlaylistManager.class);
    	
	    PlaylistExpander pe = new PlaylistExpander(this);
	    pe.key = "Audio271155/playlist_754182_544913_271155";
	    pe.expandMode = ExpandMode.AUTOMATIC;
	    pe.shuffleMode = getShuffleMode();
	    pe.repeatMode = getRepeatMode();
	    pe.playlistId = getClass().getName();
	    Audio271155_PlaylistManager.setCurrentPlaylist(pe.build());
    	
    	intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271155_track_files);
    	intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271155_track_titles);
	    intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271155_track_descriptions);
	    intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271155_track_types);
	    intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271155_playlist.json");
	    intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    
    	startService(intent);
	    
    	// Shows the refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
    	// again.
    	showRefreshItem();
    }
	
    /**
	 * Initiates loading of the playlist.
	 */
    private void refreshPlaylist(long maxAge)
    {
    	// Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
    	// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter making the receiver
    	// expand instead.
    	Intent playlistIntent = new Intent("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.LOAD", null, this, Audio271155_PlaylistManager.class);
    	playlistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271155_playlist.json");
    	playlistIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(playlistIntent);
	}

    /**
     * Initiates saving of the playlist.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.SAVE", null, this, Audio271155_PlaylistManager.class);
    	intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271155_playlist.json");
    	// The list is passed through the manager's static slot, so it is set before the SAVE
    	// request starts.
    	Audio271155_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    /**
     * Refreshes the adapter, restores the scroll position and starts the autoplay track.
     */
    private void refreshList()
	{
    	// Without a list view nothing happens, not even autoplay.
    	if (recyclerView == null)
    		return;
    	
    	// Set/update the list adapter.
    	if (recyclerView.getAdapter() == null)
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271155));
    	else
    	{
    		// The adapter is created once; later calls only swap its playlist.
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
    			adapter.setPlaylist(playlist);
    	}

		// Restore the scroll position.
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		// The scroll position comes from the activity's own preferences as saved by
    		// savePlaybackPosition, defaulting to the top.
    		int listIndex = preferences.getInt("listIndex", 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
    	}
    	
    	// Start the autoplay track, if one is set.
		if (playlist == null || audioService == null)
			return;
		// Autoplay starts only if the service is stopped, or paused on a different list; a service
		// paused on this same list keeps its track. Example: launched with AutoPlayTrack 2 while
		// the service is paused on this list, nothing plays and autoPlayTrack still drops to -1.
		if (autoPlayTrack >= 0)
		{
			boolean unchanged = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !unchanged))
	    		playTrack(autoPlayTrack);
	    	autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayPending)
				return;
			boolean unchanged = playlist.isSameAs(audioService.getPlaylist());
	    	if (audioService.isStopped() || (audioService.isPaused() && !unchanged))
				playTrack(0);
		}
	   	autoPlayPending = false;
    }
    
	private void savePlaybackPosition()
    {
    	if (layoutManager == null)
    		return;
    	// Save the scroll position.
    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    	// With no fully visible row, index 0 is stored.
    	if (listIndex == RecyclerView.NO_POSITION)
    		listIndex = 0;
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putInt("listIndex", listIndex);
    			// Save the player state and current music track.
				if (playlist != null)
				{
    				// The state is stored by enum name, so renaming a PlayerState constant
    				// breaks reading older values.
    				editor.putString("playerState", playlist.playerState.name());
    				int currentTrack = playlist.getCurrentIndex();
    				editor.putInt("currentTrack", currentTrack);
				}
    			// commit writes synchronously, so the values are stored before onPause returns.
    			editor.commit();
    		}
    	}
    }
	
	// Invoked when startActivityForResult finishes
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
    	// Back from the write-settings screen: if permission is now granted the stored sound
    	// request continues with the storage step, otherwise it is dropped.
    	if (requestCode == WRITE_SETTINGS_REQUEST_CODE) 
    	{
    		if (canWriteSettings())
    		{
    			if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
    				requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
    		}
    		else
    		{
    			pendingPermissionRequest = -1;
    			pendingPermissionTrack = -1;
    		}
    	}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	private boolean canWriteSettings()
	{
        // On Android Marshmallow and higher, the app needs the permission to write the system settings.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
    		// From Android M (API 23) writing system settings needs the user's grant; earlier
    		// versions always allow it.
    		return android.provider.Settings.System.canWrite(this);
        }
    	else
    		return true;
	}

    /**
     * Asks the user to allow the app to modify the system settings.
    */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Remembers the request and track before showing the dialog, because the answer arrives
		// later through the dialog or onActivityResult.
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = trackIndex;
		final int strId = R.string.write_settings_permission_request;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                	case AlertDialog.BUTTON_POSITIVE:
                	{
                    	// go to the settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens its
                        // own toggle.
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                    {
                    	pendingPermissionRequest = -1;
                    	pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
            @Override
            public void onCancel(DialogInterface dialog)
            {
            	pendingPermissionRequest = -1;
            	pendingPermissionTrack = -1;
            }
		};
        showPermissionDialog(getString(strId), listener, cancelListener);
	}
	
    /**
     * Requests the storage permission, if necessary, and then sets the track as the requested sound.
    */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Three paths: with storage permission granted the sound is set right away; when a
		// rationale is due, a dialog explains first; otherwise the system prompt opens directly.
		// Prompts use the sound request code, which onRequestPermissionsResult maps back to a
		// type.
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = trackIndex;

		// Check if the permission is already granted and continue (otherwise, request permission).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    		{
        		final int strId = R.string.file_save_permission_request;
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        	case AlertDialog.BUTTON_POSITIVE:
                            {
                                // Reads the request code from the field, since the dialog answer
                                // comes after this method has returned.
                                ActivityCompat.requestPermissions(Audio271155.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            	break;
                            }
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                            {
                            	pendingPermissionRequest = -1;
                            	pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        		{
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    	pendingPermissionRequest = -1;
                    	pendingPermissionTrack = -1;
                    }
        		};
        		showPermissionDialog(getString(strId), listener, cancelListener);
    		}
    		else
            {
                // We can request the permission.
        		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
        	// We have the permission, so we can save the file.
        	switch (pendingPermissionRequest)
        	{
        		case RINGTONE_PERMISSION_REQUEST_CODE:
        			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
        			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
        			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        			break;
        	}
        	pendingPermissionRequest = -1;
        	pendingPermissionTrack = -1;
        }
	}
	
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which value; back
		// or an outside touch goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
    
    /**
     * Handles the results of a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      	// An empty grantResults array counts as denied. The pending values are cleared after every
      	// result, including codes passed to the base class.
      	switch (requestCode)
    	{
		case RINGTONE_PERMISSION_REQUEST_CODE:
		{
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
		{
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
		{
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Walks the activity's playlist in the background and reconciles the cache service's records
	 * with files on disk and with the service's playback, returning whether any record changed;
	 * onPostExecute then redraws the list. It reads the activity's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio271155 activity;

		@Override
		protected final Object doInBackground(Object[] param)
		{
			Playlist pl = activity.playlist;
			// Without a playlist or cache service there is nothing to reconcile, reported as no
			// change.
			if (pl == null || activity.cacheService == null)
				return new Boolean(false);
			
			boolean changed = false;
			// The cached checks below require allowWifi, so without Wi-Fi every saved item is
			// marked unsaved and every downloaded one reset to NONE; allowMobile gates the start
			// of queued downloads.
			boolean allowWifi = NetworkUtils.isWifiConnected();
			boolean allowMobile = NetworkUtils.canDownload();
			if (activity.audioService != null)
			{
				// When the service plays another list, currentItem is AudioItem.empty() and
				// currentTrack is computed against it.
				boolean unchanged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = unchanged ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The loop stops at the next item once the task is cancelled.
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					boolean currentTrack = item.isSameAs(currentItem);
					if (activity.cacheService.hasItem(uri))
					{
						// Check whether saved tracks are still on disk.
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						// A saved item stays saved only if its file still exists; a downloaded but
						// unsaved item becomes saved when its file exists and falls back to NONE
						// otherwise.
						if (cacheItem.saved)
						{
							String filename = cacheItem.fileName;
							boolean cached = allowWifi && activity.cacheService != null && filename != null && filename.length() > 0 && new File(activity.cacheService.getCachePath(filename)).exists();
							if (!cached)
							{
								activity.cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
						else
						{
							if (cacheItem.state == CacheState.DOWNLOADED)
							{
								String filename = cacheItem.fileName;
								boolean cached = allowWifi && activity.cacheService != null && filename != null && filename.length() > 0 && new File(activity.cacheService.getCachePath(filename)).exists();
								if (cached)
								{
									activity.cacheService.setItemSaved(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
								changed = true;
							}
						}
						// Start queued downloads.
						CacheState state = cacheItem.state;
						// QUEUED items that are downloadable and not live streams start
						// downloading when downloads are allowed.
						if (allowMobile && state == CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.download(item.uri);
						}
						// Check track states for streams that have stopped or paused.
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
						{
							// A PLAYING or STREAMING record is marked STOPPED unless it is the
							// service's current item on this same list.
							if (!unchanged || !currentTrack)
							{
								activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// Check state for the currently selected stream track.
					if (unchanged && currentTrack)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
								changed = true;
							}
							else
							{
								activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
								changed = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without a service only the disk checks run.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					if (activity.cacheService.hasItem(uri))
					{
						// Check whether saved tracks are still on disk.
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.saved)
						{
							String filename = cacheItem.fileName;
							boolean cached = allowWifi && activity.cacheService != null && filename != null && filename.length() > 0 && new File(activity.cacheService.getCachePath(filename)).exists();
							if (!cached)
							{
								activity.cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
						else
						{
							if (cacheItem.state == CacheState.DOWNLOADED)
							{
								String filename = cacheItem.fileName;
								boolean cached = allowWifi && activity.cacheService != null && filename != null && filename.length() > 0 && new File(activity.cacheService.getCachePath(filename)).exists();
								if (cached)
								{
									activity.cacheService.setItemSaved(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do here.
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task leaves the list alone.
			if (isCancelled())
				return;
			boolean changed = (Boolean)result;
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the text for sharing a track.
	 */
	private String describeTrack(AudioItem item)
	{
		// Worked cases: title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B" and
		// year "Y" without artist give "T (B, Y)"; only a year gives "T (Y)". A downloadable item
		// appends a space and its URI, and with no title the URI alone is used. The result is
		// wrapped in the listening_to string.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String s = title + " (";
					if (hasArtist)
					{
						s = s + artist;
						if (hasAlbum)
							s = s + ", " + album;
						if (hasYear)
							s = s + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							s = s + year;
					}
					else
					{
						s = s + album;
						if (hasYear)
							s = s + ", " + year;
					}
					title = s + ")";
				}
				text = item.isDownloadable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the list give no menu.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry's group id picks the action and its item id carries the list position,
			// which onContextItemSelected reads back; group 6 is track info, 1 to 3 the sound
			// types, 4 share.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
		{
			// Allow set ringtone only if the device has telephony.
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// An item id of -1 carries no position, so the base class handles it.
		if (menuItem.getItemId() == -1)
			return super.onContextItemSelected(menuItem);

		int group = menuItem.getGroupId();
		int item = menuItem.getItemId();
		if (group == 6)
		{
			// Show the track info.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The fetch does not start here: the progress dialog's onPrepareDialog reads
					// pendingItem and launches the matching task.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (group)
		{
			case 1:
			{
				// Set as ringtone.
				if (ringtoneEnabled)
				{
					// The write-settings grant is obtained first, then storage; setAsSound runs
					// only after both.
					if (canWriteSettings())
						requestStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, item);
				    else
				    	requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, item);
				}
				return true;
			}
			case 2:
			{
				// Set as notification sound.
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, item);
				    else
				    	requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, item);
				}
				return true;
			}
			case 3:
			{
				// Set as alarm sound.
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, item);
				    else
				    	requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, item);
				}
				return true;
			}
			case 4:
			{
				// Share the track.
				if (shareEnabled)
				{
					String s = null;
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(item);
						if (ai != null)
						{
							s = describeTrack(ai);
							if (s.length() == 0)
								s = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (s != null)
					{
						// Sends the description as plain text with ACTION_SEND.
						Intent intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, s);
				        startActivity(intent);
					}
				}
				return true;
			}
			case 11:
			{
				// Download and play the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, since
						// PendingIntents whose intents differ only in extras are otherwise treated
						// as the same one.
						int intentId = IdGenerator.next();
						final Playlist pl = playlist;
			    		final String title = audioItem.title;
			    		// The play request names the track, playlist id, manager action prefix and
			    		// title, and carries a PendingIntent that reloads the playlist file.
			    		Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", item);
						intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (pl != null)
							intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", pl.id);
						intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271155_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
			    		Intent loadIntent = Audio271155_PlaylistManager.createLoadIntent(Audio271155.this, "Audio271155_playlist.json");
						intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, intentId, intent, 0);
						if (playIntent != null)
						{
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent starts the cache service with the play PendingIntent
							// as its autoplay action.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
					    	else
					    	{
					    		Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    		cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
					    		cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
					    		cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", playIntent);
					    		startService(cacheIntent);
					    	}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			case 12:
			{
				// Download the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same routing as the download-and-play case, with autoplay off.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
				    		Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
				    		intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case 13:
			{
				// Cancel the download.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(item);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
			case 14:
			case 15:
			{
				// Both groups play the chosen row through playTrack, which also hands the list to
				// the service.
				playTrack(item);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause the track.
				if (audioService != null && playlist != null)
				{
					// Pause and stop only act when the service plays this list and the chosen row
					// is its current track.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 17:
			{
				// Stop the track.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 18:
			{
				// Reset the cached data of the track.
				if (audioService != null && playlist != null)
				{
					// The current track is also rewound in the player; for other rows only the
					// cache progress is reset, which needs a bound cache service.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item);
					boolean changed = false;
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
				    		cacheService.setItemProgress(playlist.getUri(item), 0);
						changed = true;
					}
					else
					{
						if (cacheService != null)
						{
				    		cacheService.setItemProgress(playlist.getUri(item), 0);
							changed = true;
				    	}
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19:
			{
				// Delete the cached file of the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts the cache service to do it.
							cacheService.deleteCache(audioItem.uri);
						}
				    	else
				    	{
				    		Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							startService(intent);
				    	}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch (id)
    	{
    		case DIALOG_GETTING_TRACK_INFO:
    		{
				// Indeterminate spinner shown while metadata is fetched; cancelling it stops a
				// running task and removes the dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				    @Override
				    public void onCancel(DialogInterface dialog)
				    {
				        if (metadataTask != null)
				        {
				            metadataTask.cancel(true);
				            metadataTask = null;
				            pendingItem = null;
				            removeDialog(DIALOG_GETTING_TRACK_INFO);
				        }
				    }
				});
				return progressDialog;
    		}
    		case DIALOG_TRACK_INFO:
    		{
    			// Build the dialog display.
    			LayoutInflater layoutInflater = LayoutInflater.from(this);
    			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
    			// its scroll offset.
    			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
    			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
    	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    	        {
    	            @Override
    	            public void onClick(DialogInterface dialog, int id)
    	            {
    	            	// Closing the dialog either way clears showingTrackInfo, so the next state
    	            	// save no longer records an open dialog.
    	            	showingTrackInfo = false;
    	            }
    	        })
    	        .setOnCancelListener(new DialogInterface.OnCancelListener()
    	        {
    	            @Override
    	            public void onCancel(DialogInterface dialog)
    	            {
    	            	showingTrackInfo = false;
    	            }
    	        })
    	        .create();
    		}
			default:
			{
				return super.onCreateDialog(id);
			}
    	}
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section (artist, album, year, stream status, description) shows heading,
			// divider and text only when its field is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// A missing or empty title shows the track_has_no_title text.
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the content height is
							// known; the offset is only restored when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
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
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Chooses the fetch by item type: a live stream with a new URL uses StreamInfoTask, a
			// live stream whose URL equals lastBadHtml shows title-only info at once, an asset
			// uses AssetInfoTask on an opened descriptor, and anything else uses FileMetadataTask
			// on the URI.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.TrackCallback listener = new StreamInfoTask.TrackCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo2 result)
							{
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// TrackInfo2.empty() makes showTrackInfo fall back to the item title and leave
					// the stream status section hidden.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback infoListener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// Replaces the progress dialog with the info dialog; a null info keeps the
						// item title and leaves artist, album and year empty.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						metadataTask = null;
						pendingItem = null;
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoListener);
					metadataTask = task;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path example: folder "music" and URI "a.mp3" give "music/a.mp3"; a
						// null or empty folder leaves "a.mp3" alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch state is cleared and the
						// progress dialog is removed through a posted runnable, after this prepare
						// call returns.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask task = new FileMetadataTask(infoListener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same container as onCreate once the delayed load fires.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Receives broadcast intents from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the service plays another list, so foreign playback never
		 * moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlayerState constant name; valueOf throws for anything
				// else, including null.
				switch (PlayerState.valueOf(state))
				{
					case Preparing:
					{
						// Preparing already shows the pause button and rewinds the display to
						// 0:00.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks the title unless it is showing the no_track text.
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						// Playing refreshes everything through updateControls, which also restarts
						// the progress updates.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						// Paused starts the time blinking; the other handled states stop it.
						if (blinkController != null)
							blinkController.start();
						break;
					}
					default:
						break;
				}
				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw after every state change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seekbar to show the new playing time.
				if (seekBar != null)
				{
					// A missing SEEK_POSITION counts as 0.
					int p = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setCurrentTimeText(TimeFormatter.format(p));
				}
			}
			else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title is not the placeholder.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlayerState.Stopped) && (statusText != null) && !(statusText.equals(getString(R.string.no_track))) )
					text = "";
				setTrackTitle(text);
			}
			else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action))
			{
				// Get the error message.
				String o = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				// Error messages replace the title.
				if (o != null)
					setTrackTitle(o);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both adopt the manager's list with the stored repeat and shuffle
			// modes and hand it to the service; LOADED also saves it and refreshes the controls,
			// NOT_LOADED falls back to expansion, and errors only touch the refresh indicator.
			String action = intent.getAction();
			if ("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new playlist only if it has none or already plays this one.
				boolean updateService = true;
				// Decided before playlist is replaced, so it compares the service's list with the
				// previous activity list: && binds tighter than ||, so the service is updated when
				// it exists and either has no list or the same one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio271155_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the list over and carry the service's
					// current index and state into it; the updateService block below then sets it
					// again.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after loading writes the list back with the modes applied.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service gets the new playlist only if it has none or already plays this one.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio271155_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if ("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the PlaylistStatus enumeration from the broadcast intent.
				String s = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by hiding the refresh progress.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							return;
						}
						default:
						{
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hands the new playlist to the service, keeping the current track of the service playlist selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list neither matches the activity's nor isSameAs newPlaylist, it
		// returns early and the service keeps its list. Otherwise newPlaylist takes the service's
		// current track: its index is kept if the same item sits there, else the item is searched
		// by identity, then by URI. Example: service at index 3 playing X, with X at 5 in
		// newPlaylist, makes 5 current. The player state is copied before the list is set.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// If the service's index no longer points at the item it is playing in the new
					// list, the item is looked up there, first by item and then by url. -1 means it
					// was not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index not found (-1) leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned with an icon, or removed when shareAsAction is false.
		if (shareAsAction)
		{
            // Set an icon in the ActionBar
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Refresh exists only when needRefreshAction is set; a progress request made before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshItem();		
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the base class overload, which finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored modes each time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
				RepeatMode repeatMode = getRepeatMode();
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position before forcing a fresh expansion.
				savePlaybackPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat choices count as handled only when a playlist exists; otherwise the base
				// class gets them.
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// With a service track the text is listening_to of the now-playing text plus a
				// space and the URI for a downloadable item; otherwise describeTrack of the
				// activity's current item; empty text falls back to listening_to with the app
				// name. Example: now playing "Tune" with URI u gives listening_to("Tune"), a
				// space, then u.
				String s = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						s = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDownloadable())
					{
						if (s.length() > 0)
							s = s + " ";
						s = s + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					s = describeTrack(playlist.getCurrentItem());
				}
				String text = s.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : s;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle choices still return false, so the base class also sees them.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void showRefreshItem()
	{
		// Without the menu item yet, the request is remembered in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}
	
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Also drops any deferred request, so a later menu build does not show stale progress.
		progressWhenReady = false;
	}
}
