/*
 * Runs a music player screen that shows a playlist, drives playback through a bound AudioService
 * and keeps each row's download-cache record in step with disk and playback. onCreate either
 * builds the playlist directly from resource arrays or asks Audio271172_PlaylistManager to load or
 * expand it. The manager answers with local broadcasts, which PlaylistManagerReceiver turns into a
 * new playlist that mergeWithServicePlaylist reconciles with the service's own. onStart binds the
 * service and registers the receivers, and onStop undoes both, so service broadcasts reach this
 * screen only between those two calls. Playback commands go out as startService intents, and
 * AudioServiceReceiver redraws the control bar from the state broadcasts that come back. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the activity's and the
 * service's playlist.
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
 * The activity is its own listener three ways: the adapter calls onItemClick and
 * onCreateContextMenu, and each control-bar button found in onCreate routes its taps to onClick,
 * which dispatches on the view id.
 */
public class Audio271172 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; the
     * adapter itself is created lazily by refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and nulls the field, so
     * a repeated onStart cannot register a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside the app process; the service and playlist manager talk to this
     * screen through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Held only while the refresh action is wanted; startRefreshAnimation and stopRefreshAnimation
     * expand or collapse its action view to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown on screen. It can be a different object from the service's playlist;
     * onServiceConnected swaps in the service's own instance when isSameAs reports them equal, so
     * both then share one current index.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is detached, is
     * saved across recreation, and is compared with the no_track string to decide whether a newer
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for playlists that must
     * be expanded through the manager.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * replays it once the menu is built.
     */
    private boolean showRefreshProgress;
    /**
     * True when the track arrays need the manager to load or expand them rather than being turned
     * into a playlist in place.
     */
    private boolean playlistExpandable;

    /**
     * The three control-bar views are looked up lazily by their setters, so each is found on first
     * use and reused afterwards.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Which visibility the next blink tick applies; the blink runnable flips it after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Track-info dialog state. All of these are written in onSaveInstanceState and read back in
     * onCreate, so an open dialog or a fetch in progress survives recreation.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * At most one metadata fetch runs at a time; the field is cleared when the fetch finishes, is
     * cancelled, fails to open an asset or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is in use, and
     * saved as the "GettingTrackInfo" parcelable so onCreate can force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Set by the stream task's onError for two of its error codes; isNewBadHtml compares an item's
     * URI against it to decide whether stream info is fetched again.
     */
    volatile String lastBadHtml;

    /**
     * primaryColor tints the play, pause, skip and time controls and the active indicators;
     * secondaryColor tints the shuffle and repeat indicators in their off state. applyThemeColor
     * recomputes both at the end of onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;

    /**
     * onCreate resets this to false; when true, the first moment both a playlist and the service
     * are available starts track 0 once and clears it.
     */
    private boolean autoPlayOnConnect;
    /**
     * permissionRequestCode and pendingItemIndex carry which sound type and list position a
     * permission flow is for, across the system settings screen and the permission dialog. Every
     * end of a flow, granted or refused, puts them back to SOUND_TYPE_NONE and -1.
     */
    private int permissionRequestCode = SOUND_TYPE_NONE;
    private int pendingItemIndex = -1;

    /**
     * -1 means the app-name resource id has not been looked up yet; onCreate fills it once and the
     * share fallbacks use it.
     */
    int appNameId = -1;
    /**
     * Reused by showToast so quickly repeated mode toggles replace the text of one toast instead
     * of queuing several.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a bind is
     * pending; serviceBound is raised in onServiceConnected. onStop clears both, but only when the
     * service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the share toolbar icon; all start true and
     * only reads of them appear in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareIconEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Player type read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so its posts run there; task callbacks use it
     * to open and remove dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceReference; if get() returns null,
            // audioService stays null and each block below that needs it is skipped by its null
            // test.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Draws the control bar before the playlist hand-over below; it shows the no-track
            // state unless the service is already playing a playlist that isSameAs this screen's.
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist receives this screen's playlist with
                // autoplay off, so connecting alone does not start playback.
                Playlist current = audioService.getPlaylist();
                if ((current == null) || (current.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds an equal playlist, the activity and adapter switch to
                    // the service's instance so the list reflects its live current index; a
                    // different playlist is left alone and keeps playing, and
                    // isPlayingCurrentPlaylist stays false for this screen.
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // A track from the launching intent takes priority over autoPlayOnConnect; both
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared "audio_cache.dat" file and then
     * preloads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271172_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The null test is needed because currentTimeView is found lazily by
            // setCurrentTimeText; each tick applies timeVisible and then flips it, so the clock
            // alternates visible and invisible on successive ticks.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs nothing without a connected service or while seekBar is null, which onStop
            // sets, so stopping the screen ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 leaves the clock at "0:00" instead of formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while the service reports playing, so after a pause
                    // or stop the loop ends on its next tick; refreshPlaybackUi starts it again
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio271172.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the activity's playlist on a background thread and brings each item's cache record in
     * line with the files on disk and with what the service is playing, returning whether any
     * record changed. onPostExecute then redraws the list once instead of once per item. It reads
     * the owner's fields directly, so owner must be set before execute; onStop cancels the task
     * before the screen stops.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio271172 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and the result is false.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                final boolean networkOK = NetworkUtils.isWifiConnected();
                final boolean downloadOK = NetworkUtils.canDownload();
                int count;
                if (owner.audioService != null) {
                    // Outside the playing playlist the comparison target is AudioItem.empty(), so
                    // match is computed against an empty item and the live-state block at the end
                    // of the loop is skipped.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playing = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item so cancel(true) from onStop ends the walk between
                        // items; a cancelled task gets onCancelled instead of onPostExecute, so no
                        // redraw follows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(playing);

                            // Items the cache service has never seen are left alone by the file
                            // checks.
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    AudioCacheService cacheService = owner.audioCacheService;
                                    String fileName = cacheItem.fileName;
                                    // downloaded requires Wi-Fi, a non-empty file name and an
                                    // existing file at the cache path; for example a saved record
                                    // for "a.mp3" checked with Wi-Fi off loses its saved flag and
                                    // marks the result changed.
                                    boolean downloaded = (networkOK && ((cacheService) != null) &&
                                            (fileName != null) && (fileName.length() > 0) &&
                                            (new File((cacheService).getCachePath(fileName))
                                                    .exists()));
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    AudioCacheService cacheService = owner.audioCacheService;
                                    String fileName = cacheItem.fileName;
                                    boolean downloaded = (networkOK && ((cacheService) != null) &&
                                            (fileName != null) && (fileName.length() > 0) &&
                                            (new File((cacheService).getCachePath(fileName))
                                                    .exists()));
                                    if (downloaded) {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when downloads are
                                // allowed, and never for live streams or items that are not
                                // downloadable; a record still marked PLAYING or STREAMING that is
                                // not the service's current item of this playlist is marked
                                // STOPPED.
                                if (downloadOK && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !match)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is stamped last, so its live state
                            // overrides whatever the checks above set; a service that is neither
                            // playing nor paused leaves the record as it is.
                            if (isCurrentPlaylist && match) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no playing item, so only the saved and
                    // DOWNLOADED file checks run; queued downloads are not started and no record
                    // is marked stopped here.
                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (!owner.audioCacheService.hasItem(uri)) {
                                continue;
                            }

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                AudioCacheService cacheService = owner.audioCacheService;
                                String fileName = cacheItem.fileName;
                                boolean downloaded = (networkOK && ((cacheService) != null) &&
                                        (fileName != null) && (fileName.length() > 0) &&
                                        (new File((cacheService).getCachePath(fileName))
                                                .exists()));
                                if (!downloaded) {
                                    owner.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                AudioCacheService cacheService = owner.audioCacheService;
                                String fileName = cacheItem.fileName;
                                boolean downloaded = (networkOK && ((cacheService) != null) &&
                                        (fileName != null) && (fileName.length() > 0) &&
                                        (new File((cacheService).getCachePath(fileName))
                                                .exists()));
                                if (downloaded) {
                                    owner.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The Boolean travels to onPostExecute as the task's result object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // Skips the redraw when the task was cancelled, nothing changed or the list view is
            // gone.
            if (!isCancelled() && result && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private boolean cacheServiceBound;
    private ServiceHolder pendingConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271172_activity_title);

        // The control bar is inflated into a ViewStub; setInflatedId(View.NO_ID) keeps the id
        // declared in the inflated layout instead of replacing it.
        ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
        if (controlBar != null) {
            controlBar.setLayoutResource(R.layout.music_controls);
            controlBar.setInflatedId(View.NO_ID);
            if (controlBar.inflate() == null) {
                controlBar.setVisibility(View.GONE);
            }
        }

        // Each button may be absent from the layout, so a listener is attached only to buttons
        // that were found; play and pause are cached in fields because updatePlayPauseButtons
        // toggles them later.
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
        // Row content changes do not change the list's own size, which lets the RecyclerView skip
        // re-measuring itself on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, because the field keeps its value while this instance lives.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restoring state: a non-null "GettingTrackInfo" item means a metadata fetch was in
        // progress, which below forces the playlist to load with a max age of 0; a restored status
        // text is written straight into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so recreating the screen after rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file with a max age of ONE_DAY, or 0 while a track-info dialog is open or pending; a
        // non-expandable one is built here.
        if (!Audio271172_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271172_track_types, R.array.Audio271172_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : ONE_DAY);
            } else {
                // Non-expandable lists need no service round trip: the expander reads the files,
                // titles, descriptions and types arrays, takes the stored modes, and builds the
                // playlist synchronously so refreshList can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = playlistName;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio271172_track_files, R.array.Audio271172_track_titles,
                        R.array.Audio271172_track_descriptions, R.array.Audio271172_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271172_track_types, R.array.Audio271172_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271172_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme now; onToolbarSwatchReady repeats this with
        // the swatch's text color once it is known.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a change made on another screen applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once: serviceBinding blocks a second bind while the first is pending, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are not seen; the refreshPlaybackUi call below and the status check in onRestart
        // cover what was missed.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service may not be connected yet because binding completes asynchronously; then the
        // bar shows the no-track state until onServiceConnected redraws it.
        refreshPlaybackUi();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's player state and current track on each
        // pause, not only when the screen stops.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back through the manager when stopping, unless a save
        // is already running.
        if (playlistExpandable && !Audio271172_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling first stops the background walk from reading fields of a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Dropping the cached title view and seek bar means nothing writes to them while stopped;
        // progressUpdater sees the null seekBar and stops rescheduling.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopBlinking();

        // Also resets showRefreshProgress, so the spinner is not replayed by a later
        // onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so its callbacks no longer open or remove dialogs of
        // this activity, and drops the service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from stopped: the manager may have finished work whose broadcast was missed
        // while the receivers were unregistered. An EXPANDED status triggers a fresh expand, a
        // SAVED status a reload with a max age of ONE_DAY, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271172_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the reads in onCreate. The scroll offset is read from the
        // dialog's scroll view only while it is showing; otherwise "TrackInfoScrollY" is not
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the shared activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: with the permission now granted, the
        // remembered request moves on to the storage-permission step; without it, the pending
        // request is dropped. The superclass still sees every result, this one included.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != SOUND_TYPE_NONE) && (pendingItemIndex != -1)) {
                    applyWithStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = SOUND_TYPE_NONE;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the control bar's background as it is; the text color is
        // applied either way, and -1 there makes applyThemeColor use the toolbar theme.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog for a managed dialog: the info dialog is refilled from the
        // trackInfo fields, and the progress dialog starts the metadata fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Filled only while showingTrackInfo is set and the dialog view exists; any child
                // view may be missing from the layout, so each is null-checked.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream info and description each follow one rule:
                    // heading, divider line and text are VISIBLE only for a non-empty value,
                    // otherwise all three are GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View streamInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View streamInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView streamInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (streamInfoHeading != null) {
                            streamInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (streamInfoLine != null) {
                            streamInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (streamInfoView != null) {
                            streamInfoView.setText(trackInfoShoutcast);
                            streamInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (streamInfoHeading != null) {
                            streamInfoHeading.setVisibility(View.GONE);
                        }
                        if (streamInfoLine != null) {
                            streamInfoLine.setVisibility(View.GONE);
                        }
                        if (streamInfoView != null) {
                            streamInfoView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a post so it runs after the
                            // description has been laid out; scrolling before that would have no
                            // content height to scroll over.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                // Captured in a final local so the callbacks below still refer to this item after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream statistics unless the URI equals lastBadHtml; in
                    // that case the info dialog opens at once with empty stream info.
                    final boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            // On cancel the fields are cleared and the progress dialog is removed
                            // on the main thread; removeDialog discards it, so the next request
                            // builds a new one and onPrepareDialog runs again.
                            metadataTask = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
                                @Override
                                public void onCancelled() {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String rawHtml, int code) {
                                    // Only these two error codes record the raw text; other errors
                                    // leave lastBadHtml unchanged.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = rawHtml;
                                }

                                @Override
                                public void onTrackInfo(final TrackInfo2 info) {
                                    // Stream results carry no file tags, so showTrackInfo receives
                                    // null tags and the artist, album and year sections stay
                                    // hidden.
                                    showTrackInfo(item, info, null);
                                }
                            });
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        // Files and assets are read for their tags instead of stream statistics;
                        // stream info is then empty.
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onCancelled() {
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty(), info);
                            }
                        };

                        // Assets are opened under the playlist's folder when one is set: folder
                        // "music" with uri "a.mp3" opens "music/a.mp3". If the open fails, the
                        // info dialog still opens with empty info.
                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(listener);
                            try {
                                String uriString = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uriString = audioFolder + "/" + uriString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is handed to the
                            // file task by its URI string.
                            metadataTask = new FileMetadataTask(listener);
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread turn.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; onPrepareDialog refills it on every show.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the info dialog by OK or by cancel clears showingTrackInfo,
                            // so it is not reopened after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog;
                        // with no task running the dialog is only dismissed by the system.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share icon enabled the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareIconEnabled) {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted; a spinner requested
        // before the menu existed is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type passed to requestPermissions, so a grant goes
        // straight to setAsSound for the remembered position. Only the first result is read
        // because a single permission is requested; both pending fields are reset afterwards
        // whatever the outcome.
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = SOUND_TYPE_NONE;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also reach the superclass after the mode has been applied.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, unless it is the no_track
                // string, with the item's URI appended when downloadable; otherwise the playlist's
                // current item is formatted, and the app name is the last resort.
                String trackLabel = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackLabel = formatTrackLabel(audioItem);
                    }
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and playback state first, then asks the manager to
                // rebuild the playlist; the result arrives later as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode each time the menu opens.
        MenuItem item = (MenuItem) menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = (MenuItem) shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = (MenuItem) menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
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
                MenuItem repeatItem = (MenuItem) repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean logEvent = false;
        // Context items carry the list position as their item id and the action as their group id,
        // as added by onCreateContextMenu; an id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow: without write-settings
                // permission the user is first sent to the system settings screen and
                // onActivityResult resumes; with it, the storage-permission step follows. A
                // disabled entry does nothing.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SOUND_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SOUND_TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SOUND_TYPE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    // Shares one row's formatted label; missing playlists and items each get their
                    // own error toast and no share intent.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String shareString = formatTrackLabel(item2);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
                    break;
                case 6:
                    // Remembering the item and showing the progress dialog is enough:
                    // onPrepareDialog starts the fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                // Download-then-play: a PendingIntent for the service's PLAY action at this index
                // is handed to the cache service. A second PendingIntent that reloads the saved
                // playlist file rides along as an extra. Each PendingIntent gets a fresh
                // IdGenerator request code, so an earlier one for an equal intent is not reused.
                // Live streams and items that cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlist2 = playlist;
                            String title = item2.title;
                            Intent playItemIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                            playItemIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                            playItemIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                playItemIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist2.id);
                            }
                            playItemIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271172_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playItemIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio271172_PlaylistManager.createLoadIntent(this, playlistFileName);
                            PendingIntent playlistLoaderPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playItemIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", playlistLoaderPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playItemIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    } break;
                // Plain download without playback, through the bound cache service or a DOWNLOAD
                // intent with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    } break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the item is
                    // left as it is.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    } break;
                case 14:
                case 15:
                    playTrack(index);
                    logEvent = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row does nothing.
                case 16:
                    if (audioService != null) {
                        boolean match = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (match) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } break;
                case 17:
                    if (audioService != null) {
                        boolean match = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (match) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } break;
                // Rewind: the playing row seeks to 0 and its stored cache progress is reset; any
                // other row only has its stored progress reset, and only with a bound cache
                // service. The rows are redrawn when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (match) {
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
                // Deletes the item's cached file through the bound cache service, or with a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the position as item id and an action number as group id, which
        // onContextItemSelected switches on. Invalid positions add no entries, and the ringtone
        // entry appears only when hasPhoneService is true.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 without a playlist; without a connected service the tap does nothing.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                // While the service plays this playlist, next and previous go to the service;
                // otherwise only the list's own current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle and shows a toast for the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves the repeat mode one step through OFF, ONE_TRACK and ALL_TRACKS
                // and back to OFF, with a toast naming the new mode.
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
                break;
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both take the manager's
     * current playlist, reconcile it with the service's, reapply the stored modes and redraw;
     * LOADED also saves the result and refreshes the playback bar. NOT_LOADED falls back to
     * expanding from the resource arrays, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
                // Decided against the old playlist before it is replaced: true when a connected
                // service has no playlist or one equal to what was shown, so the service follows
                // the new list.
                boolean isCurrentPlaylist = (audioService != null) && ((current == null) || (current.isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271172_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mergeWithServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    // Modes come from the stored preferences, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the merged playlist back through the manager, which replies with
                    // PLAYLIST_SAVED.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
                boolean isCurrentPlaylist = (audioService != null) && ((current == null) || (current.isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271172_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mergeWithServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zalvania.lgunafflma.Audio271172.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if (status != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant;
                    // valueOf throws for any other name.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored while the service plays a different playlist, so
            // this screen's bar keeps its no-track state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws on null or unknown
                // names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the bar and clock to zero while
                    // the new track loads.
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
                        // Looked up again because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the once-a-second updater for the
                        // resumed track.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the service is stopped, a non-empty text
                // becomes an empty title unless the title already reads no_track.
                String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                // The error message replaces the track title when present.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * with album "B" only, "Song (B)"; with year only, "Song (1999)". A downloadable item then
     * gets a space and its URI appended. Without a title the label is the URI, and with neither it
     * is empty; the label always goes through the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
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
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                label = item.isDownloadable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second permission step. Records the sound type and position, then without
     * WRITE_EXTERNAL_STORAGE asks for it, after a rationale dialog when the system advises one,
     * using the sound type as request code so onRequestPermissionsResult can resume. With the
     * permission already granted it sets the sound at once and clears the pending fields.
     */
    private void applyWithStoragePermission(int soundType, final int position) {
        permissionRequestCode = soundType;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271172.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = SOUND_TYPE_NONE;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = SOUND_TYPE_NONE;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = SOUND_TYPE_NONE;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case SOUND_TYPE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_TYPE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = SOUND_TYPE_NONE;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the max age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271172.PlaylistManager.action.LOAD", null, this,
                Audio271172_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags) {
        String infoText;
        // Real stream info is anything other than the shared empty instance, compared by identity.
        // The title then gets the current song as a separate paragraph: item "Radio" and song
        // "Tune" give "Radio", a blank line, then "Tune". The stream text lists online status,
        // current and unique listeners, peak, maximum and bitrate, one per line.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            infoText = new StringBuilder()
                    .append(getString((info.online != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        // Artist, album and year come from a file's tags; for streams they are cleared so
        // onPrepareDialog hides those sections.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        // Fields are cleared first so a late cancel or second result finds nothing pending; the
        // dialog work is posted because task callbacks may arrive on another thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    setStreamTrackInfo(item, info, tags);
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // Its result is discarded, so lastBadHtml is unchanged by this call.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and uses primaryColor; SEQUENTIAL resets the icon and
        // uses secondaryColor, as does any other value.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists and stores it. The local playlist reshuffles whenever
     * SHUFFLE is chosen; the service's playlist reshuffles only when it does not match the local
     * one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // told apart only by color.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service receives repeat through its own setter instead of by editing
        // its playlist; the local playlist, indicator and stored preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * First step for sound actions: records the request, explains, and on OK opens the system
     * write-settings screen; onActivityResult continues under REQUEST_WRITE_SETTINGS_PERMISSION.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, final int position) {
        permissionRequestCode = soundType;
        pendingItemIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its entry.
                                manageIntent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                                startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = SOUND_TYPE_NONE;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = SOUND_TYPE_NONE;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = SOUND_TYPE_NONE;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button id it receives; the cancel
        // listener covers back-press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // With both buttons present exactly one is visible: pause only when playing is true and
        // the service plays this playlist, play in every other case.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the stream URL differs from the last one that failed.
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Keeps the service's current track when the loaded playlist replaces its playlist.
    private void mergeWithServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's playlist already matches the loaded one, the current index
                // is left as it is. Only the player state is copied below.
                if (!current.matches(loaded)) {
                    // A loaded playlist that neither matches nor is the same as the service's
                    // leaves the service untouched, returning before setPlaylist.
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index may no longer point at the item actually playing in the
                    // loaded playlist. In that case the playing item is looked up there, first by
                    // item and then by URI. If neither matches, the index is -1.
                    if ((index == -1) || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            // For example, service index 2 points at a different item in the
                            // loaded list while the playing item sits at loaded index 5, so the
                            // loaded list's current index becomes 5.
                            index = loaded.indexOf(playing);
                            if (index == -1) {
                                index = loaded.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state, which
                // savePlaybackState later stores.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    // A color of -1 means: take the text color from the toolbar theme.
    private void applyThemeColor(int color) {
        // secondaryColor is derived from primaryColor through the toolbar theme and stays equal to
        // it when no theme is set. Play, pause, skip and time views are then tinted with the
        // primary color, shuffle and repeat with the secondary.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast. Success hands the item,
     * the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Moves the playlist's current index first, then starts playback only when the adapter has
        // an item at that index and the service is connected. Because the service is started and
        // not only bound, it keeps running after onStop unbinds.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;
            // After a disconnect the same play intent is used to bind again, and
            // onServiceConnected redraws the bar, so the redraw below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name: TYPE_ALARM gives alarm_sound. Any type
     * other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so a later lookup or saved state
        // still holds the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The manager reads the playlist skeleton through the static setCurrentPlaylist before the
     * intent arrives, and the resource array ids from the extras; SAVE_AFTER_EXPANDING asks it to
     * write the file afterwards. The spinner runs until PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271172.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271172_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = playlistName;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271172_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271172_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271172_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271172_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271172_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls to
        // the position saved by savePlaybackState and consumes any pending autoplay.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271172));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays the requested track
                // while a paused one plays it only when it was paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request nothing more happens and autoPlayOnConnect keeps its
                // value.
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Modes live in the named preferences file, while list position and player state go to this
     * activity's own getPreferences file.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // Reads the stored name and defaults to OFF when unset; valueOf throws if the stored
            // name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // Defaults to SEQUENTIAL when unset; a stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The result is -1 when no row is completely visible, for example in an empty list,
            // and 0 is stored instead; player state and current track are written only when a
            // playlist exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only; it does not check whether anything is actually playing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        {
            // Below API 23 the write-settings permission is granted at install, so only newer
            // systems ask Settings.System.canWrite.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Settings.System.canWrite(this);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner; before the menu exists the
        // request is kept in showRefreshProgress for onCreateOptionsMenu to replay.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        showRefreshProgress = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    private void refreshPlaybackUi() {
        // Two outcomes. When the service plays this playlist, the bar mirrors its track and a seek
        // listener is attached; otherwise the bar is disabled, reset to the no-track state and the
        // rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no status
                    // exists or it reads no_track, so a newer title from a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 leaves the total time at "0:00".
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser skips the progress this class sets itself; a drag seeks the
                        // service only while it plays this playlist, but the clock follows the
                        // drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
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

    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271172.PlaylistManager.action.SAVE", null, this,
                Audio271172_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", playlistFileName);
        // Hands this playlist to the manager through the static setter before the SAVE intent,
        // which is the order the manager needs to find it.
        Audio271172_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stops only when the time view has been found, and leaves it VISIBLE so a blink that ends
        // on an invisible tick does not hide the clock.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; the L suffix makes the product a long.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The sound types double as runtime-permission request codes, switched on in
     * onRequestPermissionsResult; NONE (-1) means no request is pending.
     */
    private static final int SOUND_TYPE_NONE = -1;
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    /**
     * Preference keys for the stored shuffle and repeat modes, written with the enum constant
     * names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the two managed dialogs, used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    private static final String tag = "Audio271172";
    /**
     * Expands to "Audio271172_playlist.json", the file the manager loads and saves.
     */
    private static final String playlistFileName = tag + "_playlist.json";
    /**
     * Key given to every playlist expander built in this class.
     */
    private static final String playlistName = tag + "/playlist_754182_544913_271172";
    /**
     * Name of the preferences file holding the shuffle and repeat modes.
     */
    private static final String preferencesName = "com.zalvania.lgunafflma.AudioActivity";

}
