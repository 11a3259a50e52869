/*
 * Plays a playlist of audio tracks and streams through a bound AudioService, and shows the
 * playlist in a RecyclerView with player controls, a seek bar and shuffle and repeat indicators.
 * onCreate either builds the playlist directly from resource arrays or, when the tracks are
 * expandable, asks Audio271200_PlaylistManager to load, expand or save it. That manager's results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. While bound,
 * AudioServiceReceiver keeps the title, seek bar and play/pause buttons in step with the service's
 * broadcasts. Context menu actions show track info through two managed dialogs, set ringtones
 * after a write-settings then storage permission chain, share text, and drive the audio cache
 * service.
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
 * This activity plays the audio files and streams of a playlist.
 */
public class Audio271200 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //********************************************************************************
    // Private declarations
    //********************************************************************************

    // Theme support
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // Services and receivers
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title needs refreshing from the service.
     */
    private String statusText;
    /**
     * Set only when the player binder connects. It is cleared in onDestroy but not on disconnect,
     * so callers null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers only when
     * the field is null, and onStop unregisters it and nulls it, which keeps registrations from
     * doubling.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. Code that uses cacheService falls back to sending AudioCacheService
     * intents through startService when it is null.
     */
    private boolean cacheServiceBound;
    /**
     * Reference taken from the cache service binder. Calls on it are direct, while the fallback
     * paths go through startService intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state synchroniser. onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It survives configuration
     * changes through the saved state and is reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. A null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for the info dialog. Cancelling dialog 3, or onDestroy, cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URI held here is skipped by isDifferentFromLastHtml, so no stream query is
     * made for it and empty info is shown instead. It is volatile because it is read across
     * threads.
     */
    volatile String lastBadHtml;

    // Playlist state
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When it is true at bind time or in refreshList, track 0 is started
     * and the flag is cleared.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists or when refreshNeeded removed the
     * item, and startRefreshSpinner defers the spinner while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before refreshItem existed. onCreateOptionsMenu
     * replays it, and the saved state carries it across recreation.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu. It is only set while the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's equal playlist on connect, or
     * by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private ServiceHolder cacheStatusListener;

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate resolves it once through AppUtils, and it names the app
     * in share text when nothing else is available.
     */
    int appNameId = -1;
    /**
     * The pendingRequestCode and pendingTrackIndex pair carries a ringtone request across the
     * permission dialogs, the settings screen and the permission result, with -1 meaning no
     * request. Request code 1 maps to ringtone type 1, 2 to type 2, and 3 to type 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Defaults to STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, which changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors in onCreate. The shuffle and repeat icons
     * use the disabled colour for their off states and the enabled colour otherwise.
     */
    private int enabledColor = -536870913;
    private int disabledColor = -536870913;
    /**
     * serviceBound is set only by the connection callback. bindRequested blocks a second
     * bindService call while a bind is pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both which context menu entries are added and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible action
     * or removed.
     */
    private boolean shareVisible = true;
    /**
     * Visibility the next blink tick applies to the current time view. The tick then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on its thread. Task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. onServiceConnected or
     * refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Connection to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; get() is read directly, so a
            // cleared reference leaves audioService null and the later steps skip it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first from the service's current state, before any playlist
            // swap below.
            updateControls();
            // Restores the blinking time when the service already holds this playlist in the
            // paused state, for example after returning to the activity.
            if ((audioService != null) && (isPlayingPlaylist())
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            // When the service already has a non-empty playlist equal to ours, the activity adopts
            // the service's object so both share the current index and state. Otherwise the
            // service is handed our playlist without starting it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are reset on both paths so that binding
                        // alone never starts playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending refresh. Either
                // one plays at most once, because both flags are cleared here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are drawn from the saved preference modes, not from the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here. audioService and bindRequested keep their values.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache is switched to the shared data file first, then preloaded from this
            // activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.preloadCache("Audio271200_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the status listener. cacheService itself keeps its
            // reference.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Run by BlinkTimer on each tick. With blinkVisible starting false, the first tick hides
        // the time and the next shows it again.
        @Override
        public final void run() {
            // Each tick flips the time's visibility, so it blinks at the BlinkTimer's rate.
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

    // Updates the seek bar once a second while playing
    private Runnable progressTicker = new Runnable() {
        // Refreshes the seek bar and time text from the service. A position of -1 shows "0:00".
        @Override
        public final void run() {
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
                    // Reschedules itself every 1000 ms through the seek bar, only while the
                    // service reports playing, so pausing or stopping ends the cycle until
                    // updateControls posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio271200.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    //********************************************************************************
    // Class overrides
    //********************************************************************************

    /**
     * Returns whether the parent can be navigated to from this activity.
     *
     * @return true if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Returns the full class names array for activities that are the parent of this activity.
     *
     * @return the names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart() {
        // The superclass runs first, then the player type is read again, because the preference
        // can change while the activity is stopped.
        super.onStart();

        // By what means is the media playing?
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if ((! serviceBound) && (! bindRequested)) {
            // Bind to the service
            bindRequested = true;
            // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed.
            // The result arrives asynchronously in playerConnection.
            Intent playerIntent =
                    new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class)
                    .putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio service receiver
        if (audioServiceReceiver == null) {
            // One receiver handles all five player broadcasts, each with the default category.
            // broadcastManager must already exist, which onCreate guarantees.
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

        // Connect to the set ringtone service receiver, used for both ringtone and alarm
        if (ringtoneReceiver == null) {
            // Ringtone, notification and alarm requests all report through these two actions of
            // SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Connect to the playlist manager receiver
        if (playlistReceiver == null) {
            // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts.
            // Results of load or expand requests made in onCreate are only seen after this
            // registration.
            IntentFilter filter = new IntentFilter(
                    "com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the controls
        updateControls();
    }

    /**
     * The list position and playlist state are written each time the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        // Pause
        super.onPause();

        // Save current playback state if needed
        savePlaybackState();

        // Clear the retaining instance flag
        retainingInstance = false;
    }

    /**
     * The playlist is saved only for expandable playlists and only when the manager is not already
     * saving. Cache sync, service binding and all three receivers are then torn down.
     */
    @Override
    protected void onStop() {
        // Stop
        super.onStop();

        // Save the playlist
        if ((playlistExpandable) && (! Audio271200_PlaylistManager.isSaving(this))) {
            // savePlaylist publishes the current playlist to the manager before starting the save.
            savePlaylist();
        }

        // Stop the cache synchronizer
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the player service
        if (serviceBound) {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect from the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect from the set ringtone service receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect from the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free interface references
        trackTitleView = null;
        seekBar = null;

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused
        stopBlinking();

        // Stop the spinner if needed
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Free other references
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Destroy
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio271200_activity_title);

        // Show player controls and connect listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields for updatePlayPauseButtons. The other
        // buttons only need this activity as their click listener.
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

        // Get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        // The layout manager is responsible for measuring and positioning item views
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color if not set yet
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Check the saved instance state
        boolean gettingTrackInfo = false;
        // Restores the track info, the status text and the playlist flags written by
        // onSaveInstanceState. The keys must match exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored pending item means a fetch was interrupted by recreation.
            // gettingTrackInfo then forces a fresh load below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            // The spinner request and the refresh item state are carried so onCreateOptionsMenu
            // can redraw them after recreation.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Was a specific track requested?
        Intent intent = getIntent();
        // Read only on first creation, so a configuration change does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set the playlist
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON.
        // Otherwise the default playlist is built straight from the four resource arrays and shown
        // at once.
        if (! Audio271200_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio271200_track_types, R.array.Audio271200_track_files);
            if (playlistExpandable) {
                // Load the saved playlist if available
                refreshNeeded = true;
                // A max age of 0 forces a refresh when track info is shown or being fetched.
                // Otherwise the saved playlist is accepted for up to 1000 × 60 × 60 × 24 =
                // 86,400,000 ms, which is one day.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ?
                    0L : 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Use the default playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander key and playlistId are the same values expandPlaylist uses, so both
                // paths build matching playlists.
                expander.key = "Audio271200/playlist_754182_544913_271200";
                Playlist.PlaylistExpander sources = expander.fromResources(this,
                        R.array.Audio271200_track_files, R.array.Audio271200_track_titles,
                        R.array.Audio271200_track_descriptions, R.array.Audio271200_track_types);
                // The saved shuffle and repeat modes are applied to the new playlist before
                // build() creates it.
                sources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sources.shuffleMode = getShuffleMode();
                sources.repeatMode = getRepeatMode();
                sources.playlistId = getClass().getName();
                playlist = sources.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, no new request is sent; the running one
            // reports to PlaylistManagerReceiver. On first creation the expandable flag still has
            // to be computed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271200_track_types, R.array.Audio271200_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, or marks it pending until the menu exists.
            if (Audio271200_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the volume controls control the audio stream used
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save
        super.onSaveInstanceState(outState);

        // Save the player state
        if (pendingItem != null) {
            // The pending item is only written when a fetch is in progress, so onCreate's null
            // check tells whether one was.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored offset is not written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        // These three flags restore the spinner, the refresh item and the expandable mode on
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Resume
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Restart
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set the retaining instance flag
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // These fixed answers tell the superclass to leave window colours alone, to use a toolbar,
        // and that this is not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Set the content view
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Create ad
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated first, then trimmed. Share and refresh are removed when not wanted.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the share item button style
        if (shareVisible) {
            // The share item, when shown, always sits in the app bar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh item button style
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument form finishes the menu with this inflater; its result is
        // returned as the menu's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare options menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The radio entries in the shuffle and repeat submenus are checked from the saved modes
        // each time the menu opens. A repeat mode other than ALL_TRACKS or ONE_TRACK checks the
        // off entry.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Unhandled items fall through to the superclass. The shuffle cases leave handled false,
        // so the superclass also sees those selections.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position and state before re-expanding, so the list can be
            // restored once the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text is built from what the service is playing: listening_to with the
            // now-playing title, then the item URI when the item is downloadable. Without a
            // service track it is built from the playlist's current item, and with nothing at all
            // the app name is used.
            case R.id.share: {
                String status = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) &&
                            (! title.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isDownloadable())) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one the selection falls through to the
                // superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop goes through a service intent built from the service's own stop action and
                // class, so the service handles it like any other command.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    @Override
    public final void onItemClick(int position) {
        // Check the item index
        if (position < 0) {
            return;
        }

        // Play the clicked track
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewId) {
        // Check the track index
        if ((playlist == null) || (! playlist.isValidIndex(viewId))) {
            return;
        }

        // Set the header value, which depends on whether there is an item
        AudioItem item = playlist.getItem(viewId);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add the track info context menu item
            int groupId = 6;
            // Each entry's group id selects the action in onContextItemSelected and its item id
            // carries the track index: 6 for info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            menu.add(groupId, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            int title = R.string.audio_context_menu_title;
            menu.setHeaderTitle(title);
        }

        // Add context menu items as needed
        if ((ringtoneAllowed) && (hasPhoneRadio())) {
            // The ringtone entry is offered only on devices that report a phone radio, or when no
            // telephony service is found.
            int groupId = 1;
            menu.add(groupId, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            int groupId = 2;
            menu.add(groupId, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            int groupId = 3;
            menu.add(groupId, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            int groupId = 4;
            menu.add(groupId, viewId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check the item
        int index = item.getItemId();
        // The item id is the track index set in onCreateContextMenu. -1 is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        // Process the request
        switch (groupId) {
            // Groups 1 to 3 start the ringtone pipeline. If settings cannot be written yet, the
            // user is sent to the settings screen first; otherwise it goes straight to the storage
            // check. Both paths keep the group as the request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        handleWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        handleWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        handleWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // Share builds text for the chosen item rather than the playing one. A missing item or
            // playlist shows a toast, and the superclass is not consulted.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem potential = playlist.getItem(index);
                        if (potential != null) {
                            String status = buildNowPlayingText(potential);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // The chosen item is stored and progress dialog 3 is shown. onPrepareDialog for that
            // dialog starts the fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem potential = playlist.getItem(index);
                    if (potential != null) {
                        // The live-stream result is not used here; onPrepareDialog makes that
                        // check itself.
                        potential.type.isLiveStream();

                        // Show the modal progress indicator
                        pendingItem = potential;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download-then-play applies only to downloadable tracks that are not live streams. It
            // builds a PendingIntent for the service's PLAY action, carrying the index, the
            // playlist id, the manager prefix, the title and a PendingIntent to reload the saved
            // playlist.
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem potential = playlist.getItem(index);
                    if ((potential != null) && (potential.isDownloadable()) && (! potential.type.isLiveStream())) {
                        // Fresh request codes from IdGenerator keep the play and load
                        // PendingIntents from overwriting each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = potential.title;
                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio271200_PlaylistManager.getActionPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio271200_PlaylistManager.createLoadIntent(this,
                                "Audio271200_playlist.json");
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the download directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with the AUTOPLAY flag and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(potential.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", potential.uri);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem potential = playlist.getItem(index);
                    if ((potential != null) && (potential.isDownloadable()) && (! potential.type.isLiveStream())) {
                        // A plain download also skips live streams and non-downloadable items.
                        // When the cache service is not bound, the request goes through an intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(potential.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", potential.uri);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem potential = playlist.getItem(index);
                    if (potential != null) {
                        cacheService.cancelDownload(potential.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Both play groups use the same path as a list tap.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop the track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18: {
                // Rewind the track to the start
                if ((audioService != null) && (playlist != null)) {
                    // Rewinding the current track seeks the player to 0 and resets its cached
                    // progress. Any other track only has its cached progress reset, which needs
                    // the cache service. The list is then redrawn.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    // Deleting the cached file goes to the bound cache service directly, or as a
                    // DELETE intent otherwise.
                    AudioItem potential = playlist.getItem(index);
                    if (potential != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(potential.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", potential.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // A group that matched but took no action still reports the item as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back button has been pressed
        super.onBackPressed();
    }

    //********************************************************************************
    // Custom overrides
    //********************************************************************************

    @Override
    public void onClick(View view) {
        // Check the UI item
        if (view == null) {
            return;
        }

        // Handle GUI clicks
        int viewId = view.getId();
        // Play hands our playlist to the service and starts it at the playlist's current index, or
        // at 0 when there is no playlist. Stop uses the service's own stop action.
        if (viewId == R.id.play) {
            // Start or resume playing the playlist
            if (audioService != null) {
                // Get something to play
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Create the play intent
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0)
                    .putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                // Start the service
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause playing the playlist
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            // Stop playing the playlist
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Play the previous track in the playlist
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (viewId == R.id.next) {
            // Play the next track in the playlist
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a confirming
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        // Show a modal progress indicator or a dialog
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll position. Both buttons clear
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running
                // fetch, forgets the item and removes the dialog, so the next showDialog(3)
                // creates it again.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is only filled while it is meant to be shown and its view exists.
                if ((! showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }
                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Each metadata section shows its heading, line and text only when its string is
                // non-empty, and hides all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist) != null && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum) != null && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear) != null && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast) != null && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // The fetch is chosen by item type. A live stream is queried with StreamInfoTask
                // unless its URI equals lastBadHtml, in which case empty info is shown at once. An
                // asset goes to AssetInfoTask and any other item to FileMetadataTask.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // Only query the stream if it differs from the last bad one
                        if (isDifferentFromLastHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoTask.TrackCallback streamListener = new StreamInfoTask.TrackCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(requestedItem, info, null);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                            return;
                        }
                        showTrackInfo(requestedItem, TrackInfo2.empty(), null);
                        return;
                    }
                    pendingItem = requestedItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(requestedItem, TrackInfo2.empty(), info);
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = requestedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed by the playlist folder when it is
                            // non-empty, e.g. folder "audio" and URI "a.mp3" give "audio/a.mp3",
                            // while an empty folder leaves "a.mp3".
                            String path = ((folder != null) && (! "".equals(folder))) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the posted
                            // runnable swaps the progress dialog for dialog 2 with only the title
                            // filled.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{requestedItem.uri});
                    return;
                }
                // With no pending item, such as dialog 3 being restored after its item was
                // cleared, the progress dialog is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle request permissions result
        switch (requestCode) {
            case 1:
                // A grant for request code 1, 2 or 3 completes the pending ringtone, notification
                // or alarm request, as types 1, 2 and 4. A denial drops it.
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the permission request data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if write settings permission was granted
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    int requestCodeCopy = pendingRequestCode;
                    int trackIndexCopy = pendingTrackIndex;
                    handleStoragePermission(requestCodeCopy, trackIndexCopy);
                }
            } else {
                pendingRequestCode  = -1;
                pendingTrackIndex  = -1;
            }
        }

        // Handle other results
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // The toolbar swatch is ready or not available
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply theme colors for app bar foreground
        applyThemeColors(accentColor);
    }

    /**
     * Displays the specified track information.
     *
     * @param item the item.
     * @param info the track information.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        // Handle the success
        trackInfoTask = null;
        // Task and pending item are cleared at once. The dialog swap and the field updates are
        // posted to the handler, because callers may be running off the main thread.
        pendingItem = null;

        // Show the track information dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // Save the track info
                    setTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Its result is discarded; the call only compares the item URI with
                    // lastBadHtml.
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the track information of the specified item for the track info dialog.
     *
     * @param item the item.
     * @param info the stream information, or null.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags) {
        String shoutcast;
        // Stream info is used unless it is null or the object TrackInfo2.empty() returns. The
        // title then becomes the item title, a blank line and the song, e.g. "Station", newline,
        // newline, "Song".
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                item.title + newline + newline + info.getSongTitle() : item.title;
            // The shoutcast text is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from its format
            // string.
            shoutcast =
                getString(info.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline + getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    newline + getString(
                    R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    newline + getString(
                    R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    newline + getString(
                    R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags. Without them those sections of the
        // dialog stay hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Display an alert with the specified message and listeners.
     *
     * @param message the message.
     * @param clickListener the listener for the dialog buttons.
     * @param cancelListener the listener to cancel the dialog.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Create the dialog
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //********************************************************************************
    // Private helpers
    //********************************************************************************

    /**
     * Returns whether the specified URI differs from the last bad HTML value.
     *
     * @param uri the URI of the live stream being examined.
     * @return true if the URI is set and differs, false otherwise.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        // A null URI counts as not different, so a live stream without a URI always gets the
        // empty-info path.
        return ((uri != null) && (! uri.equals(lastBadHtml)));
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The playlist is published as the manager's current playlist before the service starts,
        // so the SAVE request writes this object to the JSON file.
        Intent saveIntent = new Intent("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.SAVE",
                null, this, Audio271200_PlaylistManager.class)
            .putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271200_playlist.json");
        Audio271200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sends request to load the saved playlist.
     *
     * @param maxAgeMillisecs the maximum age before the playlist is refreshed.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The max age travels with the request. The manager's PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast then reaches PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.LOAD",
                null, this, Audio271200_PlaylistManager.class)
            .putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271200_playlist.json")
            .putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Sends request to expand the playlist.
     */
    private void expandPlaylist() {
        // An expander built with the same key, modes and id as onCreate is published to the
        // manager as the starting playlist. The four resource array ids and the file name tell the
        // service what to expand and where to save the result.
        Intent expandIntent = new Intent("com.zalvania.lgunafflma.Audio271200.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio271200_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271200/playlist_754182_544913_271200";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271200_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271200_track_files);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271200_track_titles);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271200_track_descriptions);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271200_track_types);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271200_playlist.json");
        // The expanded playlist is also saved, so a later load within the max age can reuse it.
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * Returns whether or not the playlist of this activity is the one in the player.
     *
     * @return whether or not this playlist is being played.
     */
    private boolean isPlayingPlaylist() {
        // True if playing
        boolean playing;
        // Our playlist counts as playing when the service holds an equal one per isSameAs,
        // whatever the player state.
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * Returns whether or not the app can edit settings.
     *
     * @return whether or not the app can edit settings.
     */
    private boolean canWriteSettings() {
        // Return whether or not the app can edit settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime write-settings approval exists from Android 6.0 (API 23). On older versions
            // this always returns true.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns whether or not the device has a phone radio.
     *
     * @return true if there is a phone radio or it is unknown.
     */
    private boolean hasPhoneRadio() {
        // A missing telephony service is treated as having a radio, so only a reported
        // PHONE_TYPE_NONE hides ringtone options.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Handle request write settings to change ringtone or alarm sound.
     *
     * @param requestCode the request code.
     * @param trackIndex the track index.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save the context
        pendingRequestCode = requestCode;
        // The request is stored before the dialog so the settings result can resume it. Cancel,
        // negative or back all clear it.
        pendingTrackIndex = trackIndex;

        // Show the permission request dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings screen for this package. Its return
                            // arrives in onActivityResult with code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode  = -1;
                            pendingTrackIndex  = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode  = -1;
                    pendingTrackIndex  = -1;
                }
            });
    }

    /**
     * Handles the write external storage permissions check.
     *
     * @param requestCode the permission request code.
     * @param trackIndex the track index.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Save the context
        pendingRequestCode = requestCode;
        // The request is stored first. The rationale dialog's positive button passes
        // pendingRequestCode as the permission request code, and the result is handled in
        // onRequestPermissionsResult.
        pendingTrackIndex = trackIndex;

        // Check permissions
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio271200.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode  = -1;
                                    pendingTrackIndex  = -1;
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
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Permission already granted, set the ringtone
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }

            // Clear the context
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the specified track as the specified type of ringtone or notification sound.
     *
     * @param trackIndex the track index.
     * @param ringtoneType the type: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Check the external storage state
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a playlist and a valid index. Live
        // streams are refused with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Check if there is a playlist
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) : null;
                if (item != null) {

                    // Check if the file is a live stream
                    if (item.type.isLiveStream()) {

                        // Live streams cannot be set as ringtones
                        Toast.makeText(Audio271200.this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();

                    } else {

                        // Check if there is a phone radio
                        if ((! hasPhoneRadio()) && (ringtoneType == 1)) {
                            Toast.makeText(Audio271200.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                .show();
                        } else {

                            // Set the ringtone on the device
                            Intent intent = new Intent(Audio271200.this, SetRingtoneService.class)
                                .putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item)
                                .putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                                .putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else
                    Toast.makeText(Audio271200.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(Audio271200.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }

        } else {
            Toast.makeText(Audio271200.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Returns the display name of the specified ringtone type.
     *
     * @param ringtoneType the type: 1 ringtone, 2 notification sound, 4 alarm sound.
     * @return the name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Types 1, 2 and 4 map to their names. Any other type, such as 3, throws
        // IllegalArgumentException.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns the analytics event name of this activity type.
     *
     * @return the event name.
     */
    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the text shared for the specified item.
     *
     * @param item the item.
     * @return the share text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a title, any artist, album and year are added in brackets in that order and joined
        // by ", ", e.g. title "T", artist "A", year "1999" gives "T (A, 1999)", while year alone
        // gives "T (1999)". A downloadable item's URI follows after a space.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isDownloadable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows the specified message in a toast.
     *
     * @param message the message.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the one Toast is created on first use,
        // given the new text and shown.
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

    /**
     * Updates the player controls for the current playback state.
     */
    private void updateControls() {
        // Set the progress indicator for the current state
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Check if playing
            if (audioService != null && isPlayingPlaylist()) {

                // Enable the seek bar
                seekBar.setEnabled(true);

                // Check if there is a current item
                if (audioService.hasTrack()) {

                    // Update the track title
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the status is still the no_track placeholder, so newer
                    // broadcast text is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the playback position
                    int seekPos = audioService.getPosition();
                    String currentTime;
                    // -1 from the service means no position or duration is known, and shows as
                    // "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // Update the seek bar duration time
                    int duration = audioService.getDuration();
                    String totalTime =
                        (duration != -1) ?
                        TimeFormatter.format(duration) :
                        "0:00";
                    setTotalTimeText(totalTime);

                    // Reset the progress ticker if playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second ticker. It stops on its own when the service is
                        // no longer playing.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attach a listener to the seek bar for updating the playback position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Update the player
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }
                });

                // Set play/pause indicators
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Reset the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play and pause buttons
                updatePlayPauseButtons(false);

                // Reset the current time
                setCurrentTimeText("0:00");

                // Reset the total time and the track title
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Remove the pause blinking effect when not playing
                stopBlinking();

                // Reset the list adapter's checked item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar is looked up if onStop cleared it, then zeroed along with the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets the total time text.
     *
     * @param text the text.
     */
    private void setTotalTimeText(String text) {
        // These setters look their view up lazily and skip silently if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the track title text and saves it as the status text.
     *
     * @param text the text.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the saved state and the
        // placeholder checks stay current.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        // Starting is delegated to BlinkTimer, whose runnable toggles the time view.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking the current time and shows it.
     */
    private void stopBlinking() {
        // Stopping needs the time view too. Blinking is stopped and the time forced visible, so it
        // is never left hidden mid-blink.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the shuffle indicator icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and tints it with the disabled colour. SHUFFLE keeps the
        // current drawable and tints it with the enabled colour.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = disabledColor;
                    break;
                case SHUFFLE:
                    shuffleColor = enabledColor;
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the repeat icon
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        // OFF uses the plain repeat drawable in the disabled colour, and ONE_TRACK uses the
        // repeat-one drawable in the enabled colour.
        if (imageView != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = disabledColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = enabledColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS first tints with the theme's colorPrimary, but the shared tint
                    // after the switch replaces it with the enabled colour.
                    imageView.setColorFilter(
                        ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatColor = enabledColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(disabledColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(repeatColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the shuffle and repeat indicator icons from the saved modes.
     */
    private void updateModeIcons() {
        // Both icons are drawn from the saved preferences, which is what the user last chose.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets and saves the shuffle mode.
     *
     * @param shuffleMode the shuffle mode.
     * @param message the message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Our playlist always takes the mode and is shuffled when SHUFFLE is chosen. The service's
        // playlist takes the mode too, but is shuffled only when there is no playlist here or it
        // does not match ours per matches().
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? ! servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode name is stored under "PLAYLIST_MODE" with a synchronous commit, so
        // getShuffleMode reads it back at once.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null message, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets and saves the repeat mode.
     *
     * @param repeatMode the repeat mode.
     * @param message the message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated through its setter and our playlist's field directly. The name is
        // then committed under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Returns the saved repeat mode.
     *
     * @return the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is converted with Enum.valueOf, defaulting to "OFF". The playlist,
        // service and OFF fallbacks apply only when the preferences object is null.
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode.
     *
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the specified foreground color to the player controls.
     *
     * @param color the color, or -1 to use the toolbar theme color.
     */
    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's primary colour. If the theme attribute is missing,
        // enabledColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                enabledColor = color;
            }
        } else {
            enabledColor = color;
        }
        // The disabled colour equals the enabled one unless a toolbar theme supplies a secondary
        // colour derived from it.
        disabledColor = enabledColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            disabledColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), enabledColor);
        }
        // The enabled colour tints play, pause, prev and next, and colours the title and both
        // times. Shuffle and repeat start in the disabled colour until their icons are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(enabledColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(enabledColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(enabledColor);
        }
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Hide or show the play and pause buttons
        boolean showAsPaused = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the refresh spinner, or marks it to be shown when the menu item is ready.
     */
    private void startRefreshSpinner() {
        // With the menu item ready, its action view expands and the pending flag clears. Otherwise
        // the flag records the request for onCreateOptionsMenu.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    /**
     * Hides the refresh spinner.
     */
    private void stopRefreshSpinner() {
        // Collapses the action view if the item exists, and always clears the pending request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressVisible = false;
    }

    /**
     * Returns a shared preferences for the application.
     *
     * @return the application preferences.
     */
    private SharedPreferences getAppPreferences() {
        // This file is shared across the app by name and holds the shuffle and repeat modes. The
        // list and track state use getPreferences instead, which is this activity's own file.
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the list position and the playback state.
     */
    private void savePlaybackState() {
        // The first fully visible row is saved, or 0 when none is fully visible. The playlist's
        // player state name and current index are added when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Sets the playlist on the list and starts a requested track if needed.
     */
    private void refreshList() {
        // The adapter is created once and given the new playlist afterwards. The list then scrolls
        // to the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio271200));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Playing and preparing states are left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track this only plays when a refresh is pending. Both flags
                // are cleared once a service is present.
                if (! refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Makes the specified playlist the one of the player, keeping the current track.
     *
     * @param newPlaylist the playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service's playlist is not the one shown but is equal to the new one, the new
        // list's current index is moved to the track the service reports. The service's state is
        // then copied and the new list handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is preferred, but only while it still
                    // points at the item the service reports as current in the new list. Otherwise
                    // the item is looked up there, first as an item and then by its URI alone.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the service's
                    // current item in the new list. Otherwise the item is searched by identity,
                    // then by URI. An index of -1 leaves the new list unchanged.
                    if ((index == -1)
                            || (! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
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
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns whether the cached file at the specified path exists.
     *
     * @param path the cached file path.
     * @return true if the file exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is unbound or the path is null or empty. Otherwise it
        // checks the file at the cache service's resolved path.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Plays the track at the specified index.
     *
     * @param trackIndex the index of the track.
     */
    private void playTrack(int trackIndex) {
        // Set the playlist position
        if (playlist != null) {
            // The current index is set even when playback does not start, so a later play button
            // press starts here.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs an item at that adapter position and a service. The service then gets our
        // playlist and a PLAY intent with the index.
        if (((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateControls look it up and refresh the title
            // from the service.
            trackTitleView = null;

            // Bind to the service if needed
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    //********************************************************************************
    // Receivers and tasks
    //********************************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Only compares the action with the set and error actions. No UI is updated on either
         * result.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // After a load the activity adopts the manager's playlist with the saved modes, syncs
            // it with the service, shows it and saves it. The service is given the playlist only
            // if it had none or an equal one.
            if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio271200_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is written back right away through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no usable saved playlist, the playlist is rebuilt by expanding the resources.
            if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // After an expansion the playlist is adopted the same way as a load, without saving
            // here, because the expand request already asked the manager to save. The spinner
            // stops even if no playlist came back.
            if ("com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio271200_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts with a status are examined. ERROR_EXPANDING stops the spinner,
            // while saving and loading errors and PLAYLIST_SAVED need no action.
            if (! "com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalvania.lgunafflma.Audio271200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Has no behaviour; nothing in this activity registers it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing our playlist.
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress,
                    // so a track change starts from 0:00.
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
                    // Stopped resets progress and shows play. It blanks the title unless the title
                    // is already the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateControls, which also restarts the
                    // progress ticker.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0.
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. Text arriving after a stop
                // is blanked so the title stays empty.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && (! statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // A player error message replaces the track title. TRACK_CHANGED itself needs no
            // handling here.
            if (! "com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist,
         * services and helper through it.
         */
        Audio271200 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // The values are used as their names say: storageAvailable holds isWifiConnected
                // and networkAvailable holds canDownload.
                boolean storageAvailable = NetworkUtils.isWifiConnected();
                boolean networkAvailable = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item matches the empty item, so
                    // nothing in this playlist counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved entry whose file is gone, or with storageAvailable
                                // false, is marked unsaved. A downloaded but unsaved entry becomes
                                // saved if its file exists, and NONE otherwise.
                                if (cacheItem.saved) {
                                    if (! (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are possible, as
                                // long as they are downloadable and not live streams.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((! samePlaylist) || (! isCurrent))) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused. Any other state leaves its cache entry
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded flags are reconciled, using
                    // the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result reports whether any cache entry was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only for a run that changed something and was not cancelled, and
            // only while the list still exists.
            if ((! isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
