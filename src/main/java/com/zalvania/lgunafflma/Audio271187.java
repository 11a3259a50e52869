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
 * The adapter calls back into this activity for row taps and context-menu creation through the two
 * PlaylistAdapter interfaces, and the transport buttons share this single View.OnClickListener,
 * which dispatches on view id.
 */
public class Audio271187 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Sent as the MAX_AGE_MILLISECS extra with the LOAD action; onCreate passes 0 instead when
     * track info was showing or being fetched, and onRestart passes this value when the manager
     * reports SAVED.
     */
    private static final int SAVE_PLAYLIST_MAX_AGE_MILLISECS = 86400000;	// 86400000 = 1 day

    private static boolean enabled = true;
    /**
     * Placeholder tint until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady; activeColor tints play, pause, prev, next and the time and title text,
     * while inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor             = -536870913;
    private int inactiveColor           = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending; onStop clears both only when the binding had completed.
     */
    private boolean serviceBound        = false;
    private boolean bindRequested       = false;
    /**
     * Set and cleared by cacheConnection; audioCacheService itself is the reference the rest of
     * the code tests for null before using the cache directly.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask prefetchTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder pendingHelper;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameId, and the share paths
     * use it to name the app when nothing better is available.
     */
    int appNameId = -1;

    /**
     * Mirrors the last text passed to setTrackTitle even if the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide when the title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog; reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while PROGRESS_DIALOG is up; it is saved as a parcelable so
     * the fetch starts again when the dialog is re-prepared after recreation, and nulled on
     * completion, cancel or destroy.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;
    /**
     * Compared by isNewFailure with a stream URL to decide whether to start a fresh stream-info
     * request.
     */
    volatile String lastFailedUrl;

    /**
     * Whether the resource playlist needs expansion by the playlist manager; when true the list
     * arrives asynchronously by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once both the playlist and the service are available;
     * onCreate resets it to false and refreshList and onServiceConnected consume it.
     */
    private boolean resumePending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set by showRefreshMenu when the refresh item does not exist yet, so onCreateOptionsMenu can
     * expand it once the menu is built; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * A single Toast reused by showToast so quick repeated messages replace each other.
     */
    private Toast toast                 = null;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * These three values are both context-menu group ids and the permission request codes passed
     * to requestPermissions, which is how onRequestPermissionsResult knows which sound type to
     * set.
     */
    private static final int CONTEXT_MENU_RINGTONE          = 1;
    private static final int CONTEXT_MENU_NOTIFICATION      = 2;
    private static final int CONTEXT_MENU_ALARM             = 3;
    private static final int CONTEXT_MENU_SHARE             = 4;

    /**
     * Group ids for the remaining context-menu actions; onContextItemSelected reads the action
     * from the group id and the track position from the item id.
     */
    private static final int CONTEXT_MENU_TRACK_INFO        = 6;
    private static final int CONTEXT_MENU_PLAY              = 11;
    private static final int CONTEXT_MENU_DOWNLOAD          = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK        = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_HERE    = 15;
    private static final int CONTEXT_MENU_PAUSE             = 16;
    private static final int CONTEXT_MENU_STOP              = 17;
    private static final int CONTEXT_MENU_REWIND            = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED     = 19;

    /**
     * Playlist file read and written by the playlist manager through the LOAD, SAVE and EXPAND
     * intents.
     */
    private static final String PLAYLIST_FILENAME           = "Audio271187_playlist.json";
    /**
     * Cache file name handed to preloadCache when the cache service connects.
     */
    private static final String CACHE_FILENAME              = "Audio271187_cache.dat";
    /**
     * Key given to each PlaylistExpander built here.
     */
    private static final String ACTIVITY_KEY                = "Audio271187/playlist_754182_544913_271187";

    /**
     * Intent extra holding a track index to start automatically; read only on a fresh start so
     * recreation does not replay it.
     */
    private static final String KEY_AUTOPLAY_TRACK          = "AutoPlayTrack";
    private static final String KEY_CURRENT_TRACK           = "currentTrack";
    private static final String KEY_SHOWING_TRACK_INFO      = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR         = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y     = "TrackInfoScrollY";
    /**
     * Bundle key under which lastFailedUrl is kept across recreation.
     */
    private static final String KEY_LAST_BAD7_HTML      = "LastBad7Html";
    /**
     * Bundle key for pendingTrackItem, the item whose info is being fetched.
     */
    private static final String KEY_GETTING_TRACK_INFO      = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY    = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION     = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT             = "StatusText";

    /**
     * Gate both which context-menu entries are added and whether the chosen action runs.
     */
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

    // onCreateOptionsMenu removes the share action if shareMenuVisible is false
    private boolean shareMenuVisible = true;

    /**
     * Binding callback for AudioService, which reconciles this activity's playlist with the one
     * the service already holds and consumes any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; later steps check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar and buttons reflect the service even if
            // no playlist is loaded yet.
            updateControls();

            // A paused service playing this playlist resumes the blinking time display that
            // indicates the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with startIndex 0 and autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so both work on the same current index and player
                    // state, and the adapter is repointed to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over resumePending; both are cleared once used
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored modes once the service is
            // known.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects the cache file first, then preloads this activity's own cache file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // pendingHelper is dropped along with the connection.
            pendingHelper = null;
        }
    };

    /**
     * Despite the field name, the blinker toggles the current-time view, not the title. Because
     * the toggle starts false, the first tick hides the view. stopBlinking always leaves it
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible, so the label blinks
        // at whatever period BlinkTimer uses.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle =  !titleVisibleToggle;
            }
        }
    });

    /**
     * Read and flipped only by titleBlinker's runnable.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the metadata callbacks post
     * to it so dialog work happens on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and current-time label, then reschedules itself on the seek bar every
     * 1000 ms while the service reports playing; the chain ends on the first tick after playback
     * stops and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    // A position of -1 means the service has none; the bar is still given -1,
                    // which ProgressBar clamps to its minimum, and the label stays "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }

                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        //set the handler to execute this runnable again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);  // every 1000 ms
                    }
                }
            }
        }
    };

    /**
     * -1 means no autoplay request; a value of 0 or more is played by onServiceConnected or
     * refreshList and then reset.
     */
    private int autoPlayTrack           = -1;
    /**
     * The sound type and track chosen in a context menu, kept across the write-settings and
     * storage-permission steps; -1 in either means nothing is pending.
     */
    private int pendingRequestCode      = -1;
    private int pendingTrackIndex       = -1;
    private PlayerType streamType       = PlayerType.STREAM;

    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved across recreation.
     */
    private boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotationValue = -1;

    /**
     * Shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names read from a string-array resource.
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
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 means the swatch supplied no background colour, in which case the controls bar keeps
        // its colour and only the foreground is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Passing fgColor through lets applyThemeColors use the swatch colour, or derive one from
        // the theme when it is -1.
        applyThemeColors(fgColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this activity to AudioService, SetRingtoneService and the
        // playlist manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271187_activity_title);

        // The controls bar is a ViewStub; NO_ID leaves the inflated root with the id from its own
        // layout, so later lookups of R.id.music_controls find whatever that layout declares.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and cached; each null check lets the layout omit a control
        // without crashing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which setHasFixedSize declares.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // true when the track info dialog was showing or being fetched
        boolean trackInfoPending = false;
        // Restores the track-info state; trackInfoPending becomes true if the dialog was showing
        // or a fetch was in flight, which later forces a fresh playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The restored status text is put back into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, not after recreation, so rotating the screen
        // does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation never carries over a pending resume.
        resumePending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and
        // reported back by broadcast, while a fixed playlist is built synchronously from the
        // resource arrays and shown immediately.
        if (!Audio271187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271187_track_types, R.array.Audio271187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000; a recreation while track info was
                // showing or loading passes 0.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? SAVE_PLAYLIST_MAX_AGE_MILLISECS : 0);
            } else {
                // The builder takes files, titles, descriptions and types from parallel resource
                // arrays and stamps the playlist with the stored shuffle and repeat modes and this
                // class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = ACTIVITY_KEY;
                builder = builder.fromResources(this, R.array.Audio271187_track_files, R.array.Audio271187_track_titles,
                                           R.array.Audio271187_track_descriptions, R.array.Audio271187_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load or expansion is already running, so its result will arrive through
            // PlaylistManagerReceiver; expandability is recomputed only on a fresh start because
            // otherwise it was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271187_track_types, R.array.Audio271187_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Shows the refresh progress again if expansion is still underway.
            if (Audio271187_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotationValue = display.getRotation();

        // -1 asks applyThemeColors to derive colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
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
        // A running metadata fetch is cancelled so its callback does not try to show a dialog
        // after destruction.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position, player state and current index are written each time the activity leaves
        // the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, which refreshList scrolls back to, plus the playlist's
     * player state and current index, in the activity's own preferences rather than the named file
     * used for modes; commit writes synchronously.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, for example while the list is
            // empty, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
                editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The request code is the sound-type constant chosen earlier, so a grant goes straight to
     * SetRingtoneService for pendingTrackIndex; the pending values are cleared afterwards whether
     * or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen: if the grant now holds and a request is still
     * pending, the flow moves on to the storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the fetch-in-progress item, the dialog contents and scroll offset, and the
     * refresh-menu flags so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(KEY_LAST_BAD7_HTML, lastFailedUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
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

        // The refresh action exists only for expandable playlists; if expansion started before the
        // menu existed, it is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching each stored mode every time the menu opens, so it stays in
     * step with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    // The default shares the OFF branch, so an unknown mode shows as off.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items need a loaded playlist; without one they fall through to the base
            // class.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Stop is sent as a service intent, not a direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so refreshList can scroll back after the expanded
            // list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text is built from the service's now-playing text when the service has a
            // track, adding the item's URI for downloadable items; example: title "Song" with a
            // downloadable URI gives the listening_to text for "Song", a space, then the URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Final fallback names the app.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

                // create an Intent configured to share data
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                // start the system share feature
                startActivity(intent);

                // we've handled the click
                handled = true;
                break;
            }
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Hands this playlist to the service and asks it to play the playlist's current index, or
        // 0 when no playlist is loaded.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev is delegated to it; otherwise only the
            // local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        // OK button
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        // just in case the user presses the Back key
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        // complete building dialog
                        .create();
                break;
            }

            // Shown while track info is fetched; cancelling it stops the task and drops the
            // pending item.
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                result = progressDialog;
                break;
            }
        }

        return result != null ? result : super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position that onCreateContextMenu stored; the group id chooses
        // the action.
        int trackIndex = item.getItemId();

        if (trackIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                // With write-settings access the storage check runs next; without it the user is
                // first sent to the system settings screen, and onActivityResult resumes the
                // chain.
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        checkStorageThenSetSound(CONTEXT_MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, trackIndex);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled)
                    if (canWriteSettings())
                        checkStorageThenSetSound(CONTEXT_MENU_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION, trackIndex);
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled)
                    if (canWriteSettings())
                        checkStorageThenSetSound(CONTEXT_MENU_ALARM, trackIndex);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_ALARM, trackIndex);
                break;

            // Setting pendingTrackItem before showDialog matters because onPrepareDialog for
            // PROGRESS_DIALOG reads it to start the fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Builds share text for the chosen row, falling back to the app name when the text is
            // empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

                            // create an Intent configured to share data
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // start the system share feature
                        startActivity(intent);
                    }
                }
                break;

            // Only downloadable, non-live items qualify; the play intent is wrapped in a
            // PendingIntent that the cache service fires after the download, so playback starts
            // once the file is fetched.
            case CONTEXT_MENU_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist1.id);
                        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271187_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);

                        // A nested PendingIntent carries a LOAD request for the playlist file
                        // along with the play intent.
                        Intent loadIntent = Audio271187_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Uses the connected cache service directly when available; otherwise
                            // the same download is requested through a service intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Leaves the switch without the analytics calls; the method still
                            // returns true.
                            break;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download without autoplay, through the connected service or, if none, a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling works only while the cache service is connected.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both actions start playback at the chosen row.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_FROM_HERE:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service plays this playlist and the row is the
                // current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track of this playlist the service seeks to 0 and the stored
            // progress is reset; for any other track only the stored progress is reset, which
            // needs the cache service.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_CACHED:
                // Deletes the cached copy through the connected service, or through a DELETE
                // intent when it is not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request as pending, then either asks for storage permission, with a rationale
     * dialog when the system suggests one, or starts SetRingtoneService straight away when
     * permission is already held.
     */
    private void checkStorageThenSetSound(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio271187.this, new String[] { writePermission }, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[] { writePermission }, requestCode);
        } else {
            // Permission already held: the service starts now and the pending state is cleared.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast naming the sound type and stops.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Indexes outside the playlist yield null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, playlist folder and RingtoneManager type are passed as extras for the
                // service to act on.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the pending request and asks before opening the system write-settings screen; OK
     * launches it for a result, and any other outcome clears the pending values.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name, since valueOf throws for any other
                // string.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(s);
                switch (playerState)
                {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updateControls reads duration and position and restarts progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Row icons depend on player state, so every row is redrawn after a state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED carries the absolute position in the same units as the seek
                    // bar's max.
                    int absolutePosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(absolutePosition);
                    setCurrentTimeText(TimeFormatter.format(absolutePosition));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped with another title showing, the title
                // is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Sets the playlist cursor, then, when both a row item and the service exist, hands the
     * playlist to the service and sends a play intent for that index, binding first if no binding
     * has completed.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling trackTitleView makes updateControls rewrite the title from the service,
                // because its title check includes trackTitleView == null.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    // The play intent doubles as the bind intent; bindRequested keeps onStart from
                    // binding a second time.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int id = -1;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    // false only on devices without a phone radio
    private boolean isGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Seeds the manager with a freshly built empty playlist carrying the stored modes, then asks
     * it to expand the resource arrays and save the result; the spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271187.PlaylistManager.action.EXPAND", null, context, Audio271187_PlaylistManager.class);
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = ACTIVITY_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The manager must hold the seed playlist before the EXPAND intent is processed, so it is
        // set before startService.
        Audio271187_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271187_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271187_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271187_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271187_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenu();
    }

    /**
     * Asks the manager to load the saved playlist file if not older than maxAge; PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED comes back by broadcast, and the latter triggers expansion.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271187.PlaylistManager.action.LOAD", null, this, Audio271187_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved list position, then consumes any autoplay or resume request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271187));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: a track starts if the service is stopped, or paused on
                // a different playlist. Example: paused on this same playlist starts nothing, so
                // the user's paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With nothing to autoplay and no resume pending, this returns before
                // resumePending is touched.
                if (!resumePending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }

            resumePending = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a service, a playlist and an equivalent playlist in the service.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes each item's id and the action constant its group, which
        // onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in startSetRingtoneService.
            if (ringtoneEnabled && isGsmPhone())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Expands the refresh action to show progress; if the menu is not built yet, progressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);

        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the refresh action and drops any deferred request to show it.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Passes a newly loaded or expanded playlist to the service while carrying over the track the
     * service is on and its player state.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // If the service's list already matches the activity's previous list, the index
                // step is skipped; if it matches neither the old nor the new list, the service is
                // left untouched.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;

                    // The service's own index is trusted only when it still points at the item
                    // being played in the new list. Otherwise the item is searched for there, first
                    // by identity and then by URL. If it is found nowhere, the index stays -1 and
                    // the new list's index is not changed.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list inherits the service's player state so row icons stay correct.
                newPlaylist.playerState = audioService.getState();
            }

            // Runs when the service had no list, or after reconciliation.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles results from the playlist manager, replacing this activity's playlist with the
     * manager's current one and refreshing the list, the indicators and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and its
                // list is null or equivalent to the current one; false when there is no service.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();

                Playlist list = Audio271187_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded list is saved again through the manager.
                    savePlaylist();

                    // The service gets the list again, even when applyPlaylistToService returned
                    // early, because it was already on the matching list.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Resumes blinking if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }

            } else if ("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();

                Playlist list = Audio271187_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even if the manager had no playlist.
                hideRefreshMenu();
            } else if ("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // STATUS must be a PlaylistStatus name; only expansion errors change the
                    // screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The manager saves whatever it holds as its current playlist, so this activity's list is set
     * there before the SAVE intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271187.PlaylistManager.action.SAVE", null, this, Audio271187_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio271187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacquires the seek bar if onStop cleared it, then zeroes bar and label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink; stopBlinking puts the label back.
     */
    private void startBlinking()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up; when it runs, the label is left
        // visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows pause only when playing and the service is on this playlist; otherwise shows play, so
     * exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reacquires the seek bar and, when the service plays this playlist, fills duration, position,
     * title and button state and installs the seek listener; otherwise it resets every control to
     * the no-track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress and max share the service's
                    // units.
                    seekBar.setMax(audioService.getDuration());

                    String text;

                    // The title is replaced only when nothing or no_track is showing, so error
                    // text set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    if (position != -1)
                        text = TimeFormatter.format(position);
                    else
                        text = "0:00";
                    
                    setTotalTimeText(text);

                    // Starts the once-per-second progress updates.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);  // every 1000 ms
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls report fromUser
                        // false and are ignored, and the label follows the drag even when the
                        // service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the bar is disabled and all text shows the no-track
                // state.
                seekBar.setEnabled(false);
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

    private SharedPreferences getPrefs()
    {
        // Modes live in this named preferences file, separate from getPreferences, which keeps the
        // list position.
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; the playlist, then the service,
     * then SEQUENTIAL are used only when the preferences object is null. A stored string that is
     * not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The activity's list is reshuffled whenever SHUFFLE is chosen. The service's list is
     * reshuffled only when matches reports it differs from this activity's list. The mode is
     * then written synchronously with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();

        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            // Without an activity playlist, the service's list is reshuffled whenever SHUFFLE is
            // chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!pl.matches(playlist))
                        pl.shuffle();
                } else
                    pl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = null;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in inactiveColor; SHUFFLE keeps the current icon and
     * tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor and
     * ALL_TRACKS the repeat icon in activeColor; the final setColorFilter decides the colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, then commits the
     * choice synchronously to the named preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = null;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * With a swatch colour it becomes activeColor; with -1 the toolbar theme's primary colour is
     * used when the theme attribute resolves. inactiveColor then comes from the theme's secondary
     * colour, falling back to activeColor, so without a toolbar theme both are equal.
     */
    private void applyThemeColors(int fgColor)
    {
        if (fgColor != -1) {
            activeColor = fgColor;
        } else {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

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

    /**
     * Records the text in statusText even when no title view exists, so later checks and state
     * saving see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String title)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(title);
    }

    private void setTotalTimeText(String title)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(title);
    }

    /**
     * True only for a non-null URL different from lastFailedUrl; a null URL gives false. Example:
     * lastFailedUrl null and url "x" gives true.
     */
    private boolean isNewFailure(String url)
    {
        boolean result = false;
        if (url != null)
            result = !url.equals(lastFailedUrl);

        return result;
    }

    /**
     * Reuses the single toast so a new message replaces the one showing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats an item as title with optional details in parentheses, plus the URI for downloadable
     * items, inside the listening_to string. Example: title "T", artist "A", no album, year "1999"
     * gives "T (A, 1999)"; with no title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String s = title;
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", ";
                            s += album;
                            if (haveYear)
                                s += ", " + year;
                        } else if (haveYear)
                            s += ", " + year;
                    } else if (haveAlbum) {
                        s += album;
                        if (haveYear)
                            s += ", " + year;
                    } else if (haveYear)
                        s += year;

                    s += ")";
                }

                title = s;

                if (item.isDownloadable())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * One listener serves both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel
     * listener covers Back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Clears the fetch state, then posts to the handler to dismiss the progress dialog and open
     * the info dialog with stream details.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String text;

                    removeDialog(PROGRESS_DIALOG);

                    // A null result and the shared empty() instance both mean no stream info,
                    // giving just the item title and no details.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;

                        text = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        String s = info.getSongTitle();
                        // A song title reported by the stream is appended under the item title
                        // with a blank line between. Example: "Station", blank line, "Now On Air".
                        if (s.length() > 0)
                            trackInfoTitle = item.title + newline + newline + s;
                        else
                            trackInfoTitle = item.title;

                        // Online status, current and unique listeners, peak, max and bitrate each
                        // fill one line of the details text.
                        text = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = text;
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(INFO_DIALOG);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before every showing, including the re-show of managed dialogs after recreation,
        // so the views are filled from fields, not from arguments.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case INFO_DIALOG: {
                // Each section's heading, divider line and text are shown only when the field is
                // non-empty; otherwise all three are gone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View v1, v2;
                    v1 = trackInfoView.findViewById(R.id.artist_heading);
                    v2 = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v1 != null)
                            v1.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null)
                            v1.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    v1 = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v1 != null)
                            v1.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null)
                            v1.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    v1 = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v1 != null)
                            v1.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null)
                            v1.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v1 != null)
                            v1.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null)
                            v1.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    v1 = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v1 != null)
                            v1.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the restored
                                // offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v1 != null)
                            v1.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Preparing the progress dialog is what starts the fetch: live streams query stream
            // info, assets read tags through an asset file descriptor, other items through file
            // metadata.
            case PROGRESS_DIALOG: {
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // A stream is queried only when its URL differs from lastFailedUrl;
                        // otherwise the empty result is shown at once.
                        if (isNewFailure(pendingTrackItem.uri)) {
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 result) {
                                    TrackInfo2 info = result;
                                    if (info == null)
                                        info = TrackInfo2.empty();

                                    showTrackInfo(item, info);
                                }
                            });

                            // Kept in metadataTask so cancel and onDestroy can stop it.
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo tags) {

                                // The fetch state is cleared before posting, so a later cancel
                                // finds no task.
                                pendingTrackItem = null;
                                metadataTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);

                                            // Without tags each field falls back to the item's own
                                            // value.
                                            trackInfoTitle = tags != null ? tags.title : item.title;
                                            trackInfoArtist = tags != null ? tags.artist : item.artist;
                                            trackInfoAlbum = tags != null ? tags.album : item.album;
                                            trackInfoYear = tags != null ? tags.year : item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            String url = null;
                            try {
                                url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets in a playlist folder are opened under it. Example: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;

                                task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Nothing to fetch, for example after a cancel, so the dialog is removed
                    // again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Context context = this;

        // The stored player type is read on each start.
        streamType = PodcastPreferences.getPlayerType(context);

        // Binding uses a START intent; bindRequested stops a second bind before onServiceConnected
        // runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when none exists, since onStop nulls each one
        // after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Controls are set from whatever service state is known at this point.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio271187_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped and looked up again on next use; the blink and spinner are
        // stopped while hidden.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshMenu();
    }

    @Override
    protected void onRestart()
    {
        // When the manager last reported EXPANDED the list is expanded again; when it reported
        // SAVED the file is reloaded with the one-day limit.
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio271187_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(SAVE_PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
        
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with what the service is playing, then redraws rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio271187 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected final Boolean doInBackground(Object ... params) {
            // update becomes true whenever a cache record is changed, and onPostExecute then
            // redraws the rows.
            boolean update = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // exists checks below require wifi to be true.
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.canDownload();

                int count;
                boolean samePlaylist;
                AudioItem playingItem;

                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist's service the empty item is the comparison target, so
                    // the current item is matched only when the service is on this playlist.
                    playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean sameItem = item.isSameAs(playingItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A saved record whose file is not found is marked unsaved; an unsaved
                            // DOWNLOADED record is marked saved when its file exists, otherwise
                            // reset to NONE.
                            if (cacheItem.saved) {
                                // if item has no cached file, change status to unsaved
                                boolean exists = wifi && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!exists) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    update = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // mark a downloaded item saved if its file exists, otherwise reset its state
                                    boolean exists = wifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }
                            }

                            // oldState is the state in the record fetched before the updates
                            // above.
                            CacheItem.CacheState oldState = cacheItem.state;

                            // if we are online, download queued items.
                            if (online && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing, or PAUSED
                        // while paused.
                        if (samePlaylist && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                activity.audioCacheService.setItemStatus(url, cacheState);
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; items whose records need no
                    // change are skipped with continue.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                // if item has no cached file, change status to unsaved
                                boolean exists = wifi && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                if (exists)
                                    continue;

                                activity.audioCacheService.setItemSaved(url, false);
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // mark a downloaded item saved if its file exists, otherwise reset its state
                                    boolean exists = wifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (exists)
                                        activity.audioCacheService.setItemSaved(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }
                            }

                            update = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Boolean update) {
            // The rows are redrawn only for an uncancelled pass that changed something and while
            // the list exists.
            if (!isCancelled()) {
                if (update && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
