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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu(ContextMenu, int) with a track position.
 */
public class Audio271183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name handed to the playlist manager for load, save and expand requests, and for the
     * nested load intent attached to a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio271183_playlist.json";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: GET_INFO_TASK shows a
     * progress dialog while metadata is fetched, TRACK_INFO_DIALOG shows the result.
     */
    private static final int GET_INFO_TASK = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * grant, so onActivityResult and onRequestPermissionsResult can resume the request; -1 in
     * either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both colors are replaced by applyThemeColors, which runs at the end of onCreate and again
     * from onToolbarSwatchReady; themeColor tints the main controls and active toggles, tintColor
     * the shuffle and repeat toggles while they are off.
     */
    private int themeColor = -0x20000001;
    private int tintColor = -0x20000001;
    /**
     * Toolbar swatch color painted behind the music controls once onToolbarSwatchReady supplies
     * one.
     */
    private int swatchColor;
    /**
     * Resolved once in onCreate when still -1; used to put the app name into fallback share text.
     */
    int appNameId = -1;

    private Playlist playlist;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed
     * by whichever of onServiceConnected or refreshList first finds both a playlist and a bound
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton, pauseButton;
    private TextView titleView;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text put in the title view; saved with the instance state and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * One Toast is reused so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is raised as soon as
     * bindService is called so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Cache service fields are set by cacheConnection; connectionRef is cleared when that service
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private ServiceHolder connectionRef;

    /**
     * All receivers in this class are registered with this local manager, so they only see
     * broadcasts sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches that decide which context-menu entries and whether the toolbar share action
     * are offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; metadata callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * View inflated once for the track-info dialog by onCreateDialog and refilled from the
     * trackInfo fields each time onPrepareDialog runs.
     */
    private View trackInfoView;
    /**
     * Metadata task in flight and the item it is for; both are cleared when a result arrives or
     * the progress dialog is cancelled, and pendingItem is kept in the saved state.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    /**
     * Track-info dialog state: whether it is showing, its scroll offset and the text of each
     * section, all saved and restored across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * URI of the last live stream whose info lookup came back empty; isNewHtml compares against it
     * so the same failing stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track resources must be expanded by the playlist
     * manager instead of built in place; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay track is set, the first track is played once a playlist
     * and a bound service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioReceiver;
    /**
     * Refresh menu item, null until the options menu is created or when the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkOn and then flips it, so the time label alternates VISIBLE and
        // INVISIBLE; stopBlinking forces it back to VISIBLE.
        @Override
        public final void run()
        {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the bound service once a second while it plays: it reposts itself on the seek bar only
     * while isPlaying stays true, so it stops on its own after a pause or stop, and
     * refreshPlayerUi posts it again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTime;
                    // -1 from getPosition means the service has no position, so the label falls
                    // back to "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Dispatches the player buttons by view id; play, pause and stop need a bound service and
     * otherwise do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            switch(view.getId()) {
                // Hands this playlist to the service, resets its start index and sends the play
                // action with the playlist's current index (0 without a playlist) and player type
                // 0.
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service is playing this playlist the service steps back itself;
                // otherwise only the local current index moves and the list is redrawn so the
                // highlight follows, without starting playback.
                case R.id.prev:
                    if(isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local index advances with reason MANUAL and only the list is redrawn.
                case R.id.next:
                    if(isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if(playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so the button switches it back to
                // SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Adapter tap on a row; playback starts only if the service is bound (see playTrackAt).
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if(trackIndex < 0)
            return;

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks each playlist item's cache record against the files on disk and against what the
     * service is playing, on a background thread, and returns whether any record changed so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read in doInBackground; it is dereferenced
         * there without a check, so it must be set before execute.
         */
        Audio271183 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Returns Boolean true when at least one cache record was changed; nothing happens unless
         * both a playlist and the cache service are present.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result;
            boolean cacheAllowed, syncAllowed;
            boolean playlistSame, itemSame;
            AudioItem currentAudioItem = AudioItem.empty();
            CacheItem cacheItem;
            AudioItem audioItem;
            String uri;
            CacheItem.CacheState cacheState;
            int i, length;

            result = false;
            if(activity.playlist != null && activity.cacheService != null) {
                // Cached copies count only while Wi-Fi is connected: without it, saved items are
                // marked unsaved and downloaded items reset to NONE below.
                cacheAllowed = NetworkUtils.isWifiConnected();
                // Separate gate for starting downloads of queued items.
                syncAllowed = NetworkUtils.canDownload();
                if(activity.audioService != null) {
                    // Only when the service holds this playlist can an item be the one now
                    // playing. Otherwise currentAudioItem stays AudioItem.empty() and no item
                    // matches it.
                    playlistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if(playlistSame)
                        currentAudioItem = activity.audioService.getCurrentItem();
                    // The loop also checks isCancelled so onStop's cancel(true) ends the scan
                    // early.
                    length = activity.playlist.size();
                    for(i = 0; i < length && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            uri = audioItem.uri;
                            // Without a matching service playlist currentAudioItem is the empty
                            // item, so itemSame stays false for every entry.
                            itemSame = audioItem.isSameAs(currentAudioItem);
                            if(activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved item stays saved only when Wi-Fi is up, its cache file
                                // name is non-empty and that file exists; otherwise it is marked
                                // unsaved and counted as a change.
                                if(cacheItem.saved) {
                                    if(!cacheAllowed || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(!cacheAllowed || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    else
                                        activity.cacheService.setItemSaved(uri, true);
                                    result = true;
                                }
                                // A queued item is downloaded only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                cacheState = cacheItem.state;
                                if(syncAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri);
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!playlistSame || !itemSame) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state; when the service is in neither state the item is
                            // left alone and result is not set. This runs even when the cache had
                            // no record for the item.
                            if(playlistSame && itemSame) {
                                if(activity.audioService.isPlaying())
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if(activity.audioService.isPaused())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run: no item is treated
                    // as current, stale playing marks are kept and queued items are not
                    // downloaded.
                    length = activity.playlist.size();
                    for(i = 0; i < length && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            uri = audioItem.uri;
                            if(activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // Saved items whose file is still present need no change and skip
                                // the result flag; items in any other state are skipped as well.
                                if(cacheItem.saved) {
                                    if(!cacheAllowed || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                                        activity.cacheService.setItemSaved(uri, false);
                                    else
                                        continue;
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(!cacheAllowed || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    else
                                        activity.cacheService.setItemSaved(uri, true);
                                }
                                else
                                    continue;
                                result = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(result);
        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled task or an unchanged cache
         * leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean update;

            update = ((Boolean)result).booleanValue();
            if(!isCancelled() && update) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the player and then reconciles
        // playlists: if the service holds an equal non-empty playlist the activity adopts the
        // service's instance so both share one object, if the service's playlist is null or empty
        // the activity's is pushed to it, and if it holds a different non-empty playlist neither
        // side changes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            Playlist audioServicePlaylist;
            PlaylistAdapter adapter;

            // The reference's get() may yield null; later code checks audioService before using
            // it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused session of this playlist resumes the blinking time label after
            // reconnecting.
            if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is pointed at the same object so list highlights follow the service.
                    if(playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist); // start a new playlist
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay requests are served here when the playlist was ready before the service
                // connected; refreshList serves them in the opposite order.
                if(autoPlayTrack >= 0) {
                    // autoplay track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the persisted modes, which may differ from what the service last used.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only clears the flag; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to its general cache file and then preloads this screen's own
        // cache file, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.preloadCache("Audio271183_cache.dat");
        }

        // Clears the cache bound flag and connectionRef; cacheService itself is left as it was.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            connectionRef = null;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271183_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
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

    /**
     * Asks the shared checker with the "material" key whether a parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * A toolbarColor of -1 means no swatch: the controls keep their background, but colors are
     * still reapplied from textColor, and a -1 textColor makes applyThemeColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        LinearLayout controls;

        if(toolbarColor != -1) {
            swatchColor = toolbarColor;
            controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that a configuration change is retaining state before delegating to the default
     * behaviour.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Group ids encode the action and item ids carry the track position, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem track;
        String trackTitle;

        // Invalid positions produce an empty menu; a null item still gets a generic header but no
        // track-info entry.
        if(playlist != null && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if(track != null) {
                trackTitle = track.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when ringtones are enabled and the device reports
            // telephony.
            if(ringtoneEnabled) {
                if(hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The menu item id is the track position and the group id picks the action; an id of -1 or an
     * unknown group goes to super. Groups 11 to 19 cover download-and-play, download, cancel
     * download, play, pause, stop, rewind and cache deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex, trackGroup;
        AudioItem track;
        Intent intent;
        Intent serviceIntent;
        String shareText;
        boolean success;
        PendingIntent pendingIntent;
        RecyclerView.Adapter adapter;

        trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            trackGroup = menuItem.getGroupId();
            switch(trackGroup) {
                // Sound changes need the write-settings permission first; without it the system
                // settings screen is opened and onActivityResult continues with the storage
                // permission step.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            applyWithStoragePermission(1, trackIndex);
                        }
                        else {
                            requestSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            applyWithStoragePermission(2, trackIndex);
                        }
                        else {
                            requestSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            applyWithStoragePermission(3, trackIndex);
                        }
                        else {
                            requestSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Shares one track's description, or the app-name sentence when that
                    // description is empty; without a playlist or item only an error toast is
                    // shown and the item falls through to return true.
                    if(shareEnabled) {
                        intent = null;

                        if(playlist != null) {
                            track = playlist.getItem(trackIndex);
                            if(track != null) {
                                shareText = describeItem(track);
                                if(shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for GET_INFO_TASK
                // then starts the actual lookup.
                case 6:
                    if(playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if(track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(GET_INFO_TASK);
                        }
                    }
                    return true;
                // Download-and-play: a pending PLAY intent for the service carries the track
                // position, player type 0, playlist id, the manager's action prefix, an optional
                // title and a nested pending load intent, and is fired by the cache service when
                // the download finishes.
                case 11:
                    if(playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if(track != null) {
                            if(track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh IdGenerator request code so it
                                // is not matched to an earlier one with the same action and
                                // component.
                                int requestId = IdGenerator.next();
                                Playlist localPlaylist = playlist;
                                String title = track.title;
                                intent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                                if(localPlaylist != null) {
                                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", localPlaylist.id);
                                }
                                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271183_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    intent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio271183_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                                if(pendingIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise the same request goes by a DOWNLOAD
                                    // intent with AUTOPLAY true.
                                    if(cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        serviceIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", track.uri);
                                        serviceIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                // Plain download without autoplay, again only for downloadable non-live tracks.
                case 12:
                    if(playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if(track != null) {
                            if(track.isDownloadable() && !track.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(track.uri);
                                }
                                else {
                                    serviceIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if(playlist != null && cacheService != null) {
                        track = playlist.getItem(trackIndex);
                        if(track != null)
                            cacheService.cancelDownload(track.uri);
                    }
                    return true;
                // Groups 14 and 15 both play the track like a row tap.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause only when the chosen track is the current track of this playlist inside
                // the service; other tracks are ignored.
                case 16:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist is affected.
                case 17:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Rewind: the current track is seeked to 0 and its stored progress cleared, while
                // other tracks only have stored progress cleared, which needs the cache service.
                // The list is redrawn only when one of these happened.
                case 18:
                    if(audioService != null && playlist != null) {
                        success = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            success = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            success = true;
                        }

                        if(success) {
                            adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the track's cached copy, directly when the cache service is bound or by
                // a DELETE intent otherwise.
                case 19:
                    if(playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if(track != null) {
                            if(cacheService != null) {
                                cacheService.deleteCache(track.uri);
                            }
                            else {
                                serviceIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Groups 1 to 4 reach here when their feature flag is off, and are still reported as
            // handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog state, and then either
     * builds the playlist in place or asks the playlist manager for it; the playlist may still be
     * null when this returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub container;
        ImageButton prevButton, nextButton;
        ImageButton shuffleToggle, repeatToggle;
        boolean showInfo;
        Intent intent;
        Playlist.PlaylistExpander expander;
        Display display;

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271183_activity_title);

        // The controls stub gets the music_controls layout; setInflatedId(-1) lets the inflated
        // root keep the id from its layout file.
        container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            container.setInflatedId(-1);
            if (container.inflate() == null) {
                container.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached, so they are looked up only when still null.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; recyclerView is used without null checks here and
        // in many other methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Restores the track-info dialog, title and menu state; a saved pending item means a
        // lookup was in progress, which also counts as showing info.
        if(savedInstanceState != null) {
            showInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                showInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showInfo = false;

        intent = getIntent();
        // Autoplay extras are read only on a fresh start, so a rotation does not replay the track.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, expandable playlists are loaded from PLAYLIST_FILENAME
        // accepting a stored copy up to 86400000 ms (24 hours) old, or with 0 when track info is
        // showing; other playlists are built here straight from the resource arrays.
        if(!Audio271183_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271183_track_types, R.array.Audio271183_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showInfo ? 0L : 86400000L);
            }
            else {
                // The expander takes tracks from the files, titles, descriptions and types arrays
                // and carries the persisted shuffle and repeat modes, with this class name as
                // playlist id.
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271183/playlist_754182_544913_271183";
                expander = expander.fromResources(this, R.array.Audio271183_track_files, R.array.Audio271183_track_titles, R.array.Audio271183_track_descriptions, R.array.Audio271183_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // Built synchronously, so the list is filled right away instead of waiting for a
                // broadcast.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A load or expand is already running and its result will reach
            // PlaylistManagerReceiver; the expandable flag is recomputed only on a fresh start
            // because a restored bundle already holds it.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271183_track_types, R.array.Audio271183_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand shows the refresh spinner; startRefreshSpinner defers it when the
            // menu does not exist yet.
            if(Audio271183_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen a
            // dialog the user closed.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // The progress dialog's cancel aborts the lookup, drops the pending item and removes
            // the dialog, so the next showDialog builds and prepares a fresh one.
            case GET_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_TASK);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action or removes it, and keeps the refresh entry only when needRefreshAction
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater;
        MenuItem shareItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started now that refreshItem is known.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup so its callback does not act on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; everything else, including the shuffle entries, is passed on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the list position and player state first, then requests a fresh expand of the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            // Share text prefers what the service is playing: "Song" with downloadable URI "s.mp3"
            // becomes the listening_to sentence for "Song" followed by " s.mp3". Otherwise the
            // playlist's current item is described, and an empty result falls back to the app-name
            // sentence.
            case R.id.share:
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared.
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isDownloadable()) {
                        if(shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // handled stays false for both shuffle entries, so the item is also passed to super
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Fills the track-info dialog from the saved trackInfo fields, or starts the metadata lookup
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo is set and the view exists; each section below is
        // shown with its heading and divider only when its text is non-empty.
        if(id == TRACK_INFO_DIALOG) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the saved scroll offset, since it is the
                // part long enough to scroll.
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so scrolling happens after the dialog lays out its text;
                            // scrolling earlier would find no content height to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == GET_INFO_TASK) {
            // Chooses a lookup by item kind: live streams query stream info, assets are read
            // through an asset file descriptor, and anything else goes to FileMetadataTask by URI.
            final AudioItem track = pendingItem;
            if(track != null) {
                if(track.type.isLiveStream()) {
                    // A stream whose previous lookup failed is not queried again; it gets an empty
                    // info at once.
                    if(isNewHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // An empty result records the URI so the next request for this
                                // stream skips the network lookup.
                                if(info == null || info == TrackInfo2.empty())
                                    lastBadHtml = track.uri;
                                showTrackInfo(track, info);
                            }
                        });
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingItem = track;
                // Shared by the asset and file tasks; it clears the pending state and posts the
                // dialog swap to the handler so it happens on the UI thread.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_INFO_TASK);
                                    // The metadata title wins only when non-empty; album, artist
                                    // and year fall back to empty, shoutcast is always empty for
                                    // non-stream items and the description always comes from the
                                    // track.
                                    trackInfoTitle = info != null && info.title.length() > 0 ? info.title : track.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    // New info always opens scrolled to the top.
                                    trackScrollReset();
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if(track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "music"
                        // and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask streamTask = new FileMetadataTask(metadataListener);
                pendingTask = streamTask;
                streamTask.execute(new String[] { track.uri });
                return;
            }
            // No pending item, for example after recreation without a lookup, so the progress
            // dialog is removed; posting runs the removal after preparation finishes.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_INFO_TASK);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries matching the persisted shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem, repeatItem, checkedItem;
        SubMenu subMenu;
        int checkedId;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                // Anything other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                checkedId = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * From API level 23 writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; older versions grant it at install.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second permission step for setting a sound: the pending request is recorded, and the sound
     * type itself is used as the request code so onRequestPermissionsResult can map 1, 2 or 3 back
     * to a sound type.
     */
    private void applyWithStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the explanation dialog comes first and the
            // permission is only requested after OK; cancel or a negative answer clears the
            // pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271183.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission already granted: the sound is applied immediately and the pending request
            // cleared.
            switch(type) {
                case 1:
                    setRingtoneFromIndex(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromIndex(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromIndex(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult matches; declining or cancelling the explanation clears the pending
     * request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both OK and Cancel, telling them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A missing TelephonyManager counts as telephony being present, so the ringtone entry is still
     * offered.
     */
    private boolean hasTelephony() {
        TelephonyManager tm;
        boolean hasTelephony;

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Builds share text. Example: title "Song", artist "A", no album, year "1999", uri "s.mp3"
     * gives "Song (A, 1999) s.mp3" inside listening_to. Without a title only the uri is used, and a
     * null track gives listening_to with an empty description.
     */
    private String describeItem(AudioItem track) {
        String title, artist, album, genre, description;
        boolean hasTitle, hasArtist, hasAlbum, hasGenre, hasUri;
        String uri;

        description = "";
        if(track != null) {
            title = track.title;
            hasTitle = title != null && title.length() > 0;
            if(hasTitle) {
                artist = track.artist;
                album = track.album;
                genre = track.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasGenre = genre != null && genre.length() > 0;
                if(hasArtist || hasAlbum || hasGenre) {
                    description = title + " (";
                    if(hasArtist) {
                        description += artist;
                        if(hasAlbum)
                            description += ", " + album;
                        if(hasGenre)
                            description += ", " + genre;
                    }
                    else if(hasAlbum) {
                        description += album;
                        if(hasGenre)
                            description += ", " + genre;
                    }
                    else if(hasGenre)
                        description += genre;
                    description += ")";
                }
                else
                    description = title;

                hasUri = track.isDownloadable();
                if(hasUri) {
                    if(description.length() > 0)
                        description += " ";
                    uri = track.uri;
                    description += uri;
                }
            }
            else {
                uri = track.uri;
                if(uri != null && uri.length() > 0)
                    description = track.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Needs mounted external storage and a valid track; live streams are refused, as are ringtones
     * on devices without telephony, and otherwise SetRingtoneService does the work with the track,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromIndex(final int trackIndex, final int type) {
        AudioItem track;
        Intent intent;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(track != null) {
                    // check if item is a live stream
                    if(track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String soundStr;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundStr;
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A null URI is never treated as new; any other URI is new unless it equals the last failed
     * stream.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup and posts the dialog swap to the UI thread; artist, album and year
     * are emptied because stream info does not provide them.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(GET_INFO_TASK);
                    String newline;
                    String shoutcast;

                    if (info != null && info != TrackInfo2.empty()) {
                        newline = System.getProperty("line.separator");
                        // A known song title is placed under the stream title after a blank line,
                        // so "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newline + newline + info.getSongTitle() : track.title;
                        // Stream status lines, in order: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Called before each new info dialog so it opens at the top instead of a previous track's
     * offset.
     */
    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling when turning it on, and to the
     * service's playlist, which is reshuffled only when it does not match the local playlist or
     * there is none; the mode is then persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist localPlaylist, servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        localPlaylist = playlist;
        servicePlaylist = null;
        if(localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                localPlaylist.shuffle();
        }
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        prefs = getAppPreferences();
        if(prefs != null) {
            editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor; every other mode restores
     * the plain icon tinted with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleToggle;

        shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleToggle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleToggle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The persisted value wins, defaulting to SEQUENTIAL; an unknown stored name makes
     * Enum.valueOf throw. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;

        prefs = getAppPreferences();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Stores the first fully visible row, 0 when none is fully visible (for example an empty
     * list), plus the playlist's player state and current index, in this activity's private
     * preferences.
     */
    private void savePlaybackState() {
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if(layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The service is updated before the local playlist and the icon, and the mode is persisted
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        prefs = getAppPreferences();
        if(prefs != null) {
            editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; both active modes use themeColor and off uses
     * tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatToggle;

        repeatToggle = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatToggle != null) {
            switch(repeatMode) {
                case OFF:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatToggle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatToggle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode with OFF as the default; an unknown stored name makes
     * Enum.valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;

        prefs = getAppPreferences();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Preference file shared by the shuffle and repeat settings, separate from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * maxAge is in milliseconds; the result comes back as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271183.PlaylistManager.action.LOAD", null, this, Audio271183_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271183.PlaylistManager.action.SAVE", null, this, Audio271183_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager before the service starts, so the SAVE request
        // finds it.
        Audio271183_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local current index first, then plays only if the adapter has an item at that
     * position and the service is bound; otherwise just the index changes.
     */
    private void playTrackAt(int index) {
        Intent intent;
        PlaylistAdapter adapter;
        AudioItem item;

        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
            startService(intent); // play song
            // Clearing titleView makes refreshPlayerUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // Binds with the same play intent if not yet bound, so onServiceConnected refreshes
            // the UI; when already bound the UI is refreshed now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it; the player is shown live
     * only while the service holds this playlist, otherwise everything resets to the no-track
     * state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        int progress;
        String currentTime;
        int duration;
        RecyclerView.Adapter adapter;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistPlaying()) {
                // update seekbar
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // The seek bar's range is the service's duration, so positions from
                    // getPosition map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title is unknown or
                    // shows no_track, leaving an error or custom text in place.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress poll only while playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
                    {
                        // Only user drags count; the service seeks only when it holds this
                        // playlist, though the time label follows the drag either way.
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;

        showPause = playing && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the time view to be known; the label is left VISIBLE so it is not stuck hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds this playlist, in any player state, not only while sound is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved row,
     * then serves any pending autoplay when the service is bound.
     */
    private void refreshList() {
        PlaylistAdapter adapter;
        SharedPreferences prefs;
        int listIndex;
        boolean sameList;

        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio271183
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist: a session playing, or paused on this playlist, is left alone, yet the
                // request is still consumed.
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending flag there is nothing to autoplay.
                if(!autoPlayPending)
                    return;
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // Created once with empty text and reused, so a new message replaces the one on
            // screen.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen: with the permission now granted the storage
     * step continues for the pending request, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types from applyWithStoragePermission; a denial does
     * nothing, and the pending request is cleared in every case, including unrelated codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromIndex(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromIndex(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromIndex(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog view, so a rotation reopens the dialog at the
     * same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            // Save the current scroll position.
            View item = trackInfoView.findViewById(R.id.scrollview);
            if(item != null) {
                trackInfoScrollY = item.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is already done or in progress, registers each
     * receiver only once, and refreshes the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is reread here, so changes made elsewhere apply on return to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        refreshPlayerUi();
    }

    /**
     * Saves the list position each time the screen loses focus, so refreshList can scroll back to
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists, the manager's status decides the refresh: after an expand the
     * playlist is expanded again, and after a save it is reloaded accepting a copy up to 24 hours
     * old.
     */
    @Override
    protected void onRestart()
    {
        PlaylistStatus status;

        super.onRestart();
        if(playlistExpandable) {
            AdLoader.refresh();
            status = Audio271183_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * scan, unbinds and unregisters everything, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio271183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBound is cleared here because unbindService does not call onServiceDisconnected;
        // serviceBinding is cleared too so onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart; stopping blink and spinner leaves the
        // time label visible and the refresh item collapsed.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshSpinner();
    }

    /**
     * A textColor of -1 takes the primary color of the toolbar theme, and if no toolbar theme is
     * set themeColor keeps its previous value; tintColor is the theme's secondary color derived
     * from themeColor, or themeColor itself.
     */
    private void applyThemeColors(int textColor) {
        int toolbarThemeId;
        ImageView button;
        TextView text;

        if(textColor == -1) {
            toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                themeColor = textColor;
            }
        }
        else
            themeColor = textColor;
        tintColor = themeColor;
        toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), themeColor);
        }

        // Main controls and time labels take themeColor, while shuffle and repeat take tintColor
        // until updateShuffleIcon or updateRepeatIcon recolors them.
        button = (ImageView)findViewById(R.id.play);
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(themeColor);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(themeColor);
        button = (ImageView)findViewById(R.id.prev);
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if(button != null)
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(themeColor);
    }

    /**
     * Receives nothing actionable; its handler is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player from service broadcasts, but every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter;
            String action, state;
            AudioService.PlayerState playbackState;
            int currentPos;
            String trackTitle;

            action = intent.getAction();
            if(!isPlaylistPlaying())
                return;

            if("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState; a missing or unknown value makes
                // Enum.valueOf throw.
                playbackState = AudioService.PlayerState.valueOf(state);
                switch(playbackState) {
                    // Preparing shows the new title with the pause button and resets progress to
                    // "0:00" before playback starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing reloads duration and position through refreshPlayerUi, which also
                    // restarts the progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets progress and buttons and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's playing indicator follows the
                // service.
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known, that is between
                // refreshPlayerUi and onStop.
                if(seekBar != null) {
                    currentPos = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            }
            else if("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackTitle = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track, and while the service is stopped any other text
                // clears the title, matching the Stopped handling above.
                if(trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a null message is ignored.
                String errorText = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Hands the manager a playlist shell with key, modes and id, then sends the resource array ids
     * to fill it, asking it to save afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271183_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271183/playlist_754182_544913_271183";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio271183_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271183_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271183_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271183_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271183_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        boolean pending;

        // without a menu item yet, the spinner is started once the options menu is created
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        // false when the spinner was started now, true when it must start once the menu exists.
        startProgressWhenReady = pending;
    }

    /**
     * Clears the deferred flag too, so a menu created later does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands a freshly loaded playlist to the service; when the service's playlist differs from the
     * activity's but is the same as the loaded one, the loaded copy takes over the service's
     * current track and player state first.
     */
    private void syncServicePlaylist(Playlist loaded) {
        Playlist current;
        AudioItem currentItem;
        int newIndex;

        if(audioService != null && loaded != null) {
            // sync loaded playlist to audio service playlist
            current = audioService.getPlaylist();
            if(current != null) {
                Playlist.checkState();
                if(!current.matches(playlist)) {
                    // A service playing some other playlist is left untouched and the loaded
                    // playlist is not handed to it.
                    if(!current.isSameAs(loaded))
                        return;
                    newIndex = current.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item
                    // actually playing in the loaded playlist. Otherwise the item is looked up
                    // there, first as an item and then by URI, so a track survives a reload even if
                    // its other fields changed. If nothing is found the index is -1, and loaded
                    // keeps its own index.
                    if(newIndex == -1 || !AudioItem.areSame(loaded.getItem(newIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            newIndex = loaded.indexOf(currentItem);
                            if(newIndex == -1) {
                                newIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            newIndex = -1;
                    }
                    // Example: the service is at index 3 playing X, but loaded has X at 5;
                    // loaded.getItem(3) is not X, indexOf finds 5 and loaded moves there. A result
                    // of -1 fails isValidIndex and is skipped.
                    if(loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when the
                // index step was skipped because the playlists matched.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies load, expand and error results from the playlist manager; the replacement playlist
     * is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isPlaying = true;
            String action, statusStr;
            PlaylistStatus status;
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            action = intent.getAction();
            if("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: no service, or a service
                // holding a different playlist, means this screen's playlist was not playing. A
                // service with no playlist still counts as playing.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio271183_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The persisted modes are applied before the service sees the new playlist, so
                    // it plays with the user's current settings.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again, with the modes just applied.
                    savePlaylist();
                    if(isPlaying && audioService != null) { // restore as audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused session of the new playlist resumes the blinking time label.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt by expanding the resources.
                expandPlaylist();
            }
            else if("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without a save, since the expand request
                // already asked the manager to save; the spinner stops even when no playlist was
                // produced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio271183_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(isPlaying && audioService != null) { // restore as audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.zalvania.lgunafflma.Audio271183.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusStr = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus or Enum.valueOf throws; only an
                    // expand failure needs a reaction, stopping the spinner.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
