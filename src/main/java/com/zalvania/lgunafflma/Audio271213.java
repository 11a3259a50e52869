/*
 * Drives a playlist screen that lists tracks, shows transport controls and hands playback to a
 * bound AudioService while tracking what that service plays. The playlist comes either straight
 * from resource arrays or from Audio271213_PlaylistManager, which this activity starts with LOAD,
 * EXPAND and SAVE intents and whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The playlist and audioService fields are the shared state:
 * isPlayingCurrentPlaylist compares them, and most control updates do nothing, or show an idle
 * state, unless the service is on this playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both, so each visible period pairs one bind with one unbind.
 * Shuffle and repeat choices are stored in a named preferences file, list position in the
 * activity's own preferences, and track-info dialog state in the saved instance bundle.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this same instance for all three roles
 * when it builds the adapter.
 */
public class Audio271213 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Task that fetches details for the track-info dialog; set in onPrepareDialog for dialog 3,
     * cancelled by that dialog's cancel listener and by onDestroy, and cleared by showTrackInfo
     * once a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Item whose details are being fetched. onSaveInstanceState stores it under "GettingTrackInfo"
     * and onCreate reads it back, so a fetch under way at recreation counts as restoring track
     * info.
     */
    AudioItem pendingItem;
    private int toolbarColor;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; set by showTrackInfo,
     * cleared by the dialog's OK button and cancel listener, and carried through the saved bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder itemAdapter;
    /**
     * Request code of a deferred ringtone action: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. It must survive the trip to the system settings screen and the permission prompt,
     * so it lives in a field.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the deferred ringtone action applies to, paired with pendingRequestCode
     * and reset to -1 together with it after every outcome.
     */
    private int pendingPermissionValue = -1;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in onStart with the value from PodcastPreferences, so this initial STREAM only
     * holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * File name the playlist manager loads from and saves to; the LOAD, SAVE and EXPAND intents
     * all pass this same name so they work on one file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio271213_playlist.json";
    /**
     * Key given to every PlaylistExpander this activity builds, whether the playlist comes from
     * resources or from an expansion.
     */
    private static final String PLAYLIST_ID = "Audio271213/playlist_754182_544913_271213";
    /**
     * Tint for active controls; applyColorTheme replaces it from the toolbar theme or the toolbar
     * swatch once the layout exists.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Scroll offset of the track-info dialog. It is read from the live scroll view when state is
     * saved, reset to 0 when new info is shown, and restored after layout by a runnable posted in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track-info dialog shows; setTrackInfo fills them, the saved
     * bundle carries them across recreation, and onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewBadUrl; a live stream whose URI equals this value skips the network lookup
     * and shows its info at once. It is saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; several checks
     * compare it with the "no track" string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding is set
     * before each bindService call so onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable in onCreate
     * and is carried through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the playlist
     * manager; it decides between loading through the manager and building directly from
     * resources, and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set by cacheConnection when that connection completes; CacheSyncTask, cacheFileExists and
     * several context actions check it for null and fall back to starting AudioCacheService with
     * an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * String resource id of the app name, looked up once in onCreate while it is still -1; the
     * share actions use it to build fallback text.
     */
    int appNameId = -1;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;
    /**
     * Track to start on a fresh launch, read from the "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Handles the binding to AudioService: it stores the service, refreshes the controls and
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from a reference held by the binder, so the code below checks
            // audioService for null before each use.
            Audio271213.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio271213.this.serviceBound = true;
            Audio271213.this.refreshControls();
            // Restores the paused look after rebinding; onStop stopped the blinking, and only a
            // paused service on this playlist starts it again.
            if (Audio271213.this.audioService != null && Audio271213.this.isPlayingCurrentPlaylist() && Audio271213.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio271213.this.blinker.start();
            }
            // Reconciling needs both sides. A non-empty service playlist that isSameAs ours
            // replaces the activity's instance, so both work on one object with the service's
            // current index; an empty or missing one is given ours; a non-empty different one is
            // left playing untouched.
            if (Audio271213.this.playlist != null && Audio271213.this.audioService != null) {
                Playlist playlist = Audio271213.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio271213.this.playlist.isSameAs(playlist)) {
                        Audio271213.this.playlist = playlist;
                        Audio271213.this.audioService.startIndex = 0;
                        Audio271213.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio271213.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio271213.this.audioService.setPlaylist(Audio271213.this.playlist);
                    Audio271213.this.audioService.startIndex = 0;
                    Audio271213.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent takes priority over autoPlayFirst; both
                // are cleared once used so a later rebind does not restart playback.
                if (Audio271213.this.autoPlayTrackIndex >= 0) {
                    Audio271213.this.playTrack(Audio271213.this.autoPlayTrackIndex);
                    Audio271213.this.autoPlayTrackIndex = -1;
                    Audio271213.this.autoPlayFirst = false;
                } else if (Audio271213.this.autoPlayFirst) {
                    Audio271213.this.playTrack(0);
                    Audio271213.this.autoPlayFirst = false;
                }
            }
            // Indicators read the stored modes rather than the playlist's, so the buttons match
            // what the user last chose even before any playlist is loaded.
            Audio271213.this.updateShuffleIndicator(Audio271213.this.getShuffleMode());
            Audio271213.this.updateRepeatIndicator(Audio271213.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio271213.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Order matters: the service switches to the "audio_cache.dat" cache before preloading
            // entries from "Audio271213_cache.dat".
            Audio271213.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio271213.this.cacheBound = true;
            Audio271213.this.audioCacheService.switchCache("audio_cache.dat");
            Audio271213.this.audioCacheService.preloadCache("Audio271213_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio271213.this.cacheBound = false;
            // itemAdapter is dropped together with the cache binding.
            Audio271213.this.itemAdapter = null;
        }
    };
    /**
     * Ticks the seek bar and current-time label once a second. It reposts itself only while the
     * service reports playing, so the chain ends on pause or stop and refreshControls starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio271213.this.audioService == null) {
                return;
            }
            if (Audio271213.this.seekBar == null) {
                return;
            }
            int position = Audio271213.this.audioService.getPosition();
            // getPosition returns -1 when no position is known; the label then shows 0:00 instead
            // of a formatted time.
            if (position != -1) {
                Audio271213.this.seekBar.setProgress(position);
                String format = TimeFormatter.format(position);
                Audio271213.this.setCurrentTimeText(format);
            } else {
                Audio271213.this.seekBar.setProgress(position);
                Audio271213.this.setCurrentTimeText("0:00");
            }
            if (Audio271213.this.audioService.isPlaying()) {
                Audio271213.this.seekBar.postDelayed(Audio271213.this.progressRunnable, 1000L);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Produces "audio_event" by lowercasing the fixed "Audio" prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Applies results from Audio271213_PlaylistManager, matching on the full action strings
     * registered in onStart. Loaded and expanded playlists replace the activity's playlist, keep
     * the user's stored shuffle and repeat modes, and are pushed to the service when it was
     * already on this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the test compares the service with
                // the old playlist. It is true when the service has no playlist or the same one,
                // and false when no service is bound.
                boolean sameAs = Audio271213.this.audioService != null ? Audio271213.this.audioService.getPlaylist() == null || Audio271213.this.audioService.getPlaylist().isSameAs(Audio271213.this.playlist) : false;
                // Modes are read from the preferences store before the swap so the loaded playlist
                // takes the user's choice instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = Audio271213.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271213.this.getShuffleMode();
                Playlist currentPlaylist = Audio271213_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio271213.this.playlist = currentPlaylist;
                    Audio271213.this.playlist.repeatMode = repeatMode;
                    Audio271213.this.playlist.shuffleMode = shuffleMode;
                    Audio271213.this.replacePlaylistIn(Audio271213.this.playlist);
                    Audio271213.this.refreshPlaylistView();
                    Audio271213.this.updateShuffleIndicator(Audio271213.this.getShuffleMode());
                    Audio271213.this.updateRepeatIndicator(Audio271213.this.getRepeatMode());
                    // A freshly loaded playlist is written back through the manager at once, which
                    // also republishes it as the manager's current playlist.
                    Audio271213.this.savePlaylist();
                    if (sameAs) {
                        Audio271213.this.audioService.setPlaylist(Audio271213.this.playlist);
                        Audio271213.this.audioService.startIndex = 0;
                    }
                    Audio271213.this.refreshControls();
                    if (Audio271213.this.audioService != null && Audio271213.this.isPlayingCurrentPlaylist() && Audio271213.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio271213.this.blinker.start();
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays through an expansion; its result arrives later as PLAYLIST_EXPANDED.
                Audio271213.this.enqueuePlaylistExpand();
                return;
            } else if ("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED but without a save, because
                // enqueuePlaylistExpand asks the manager to save after expanding.
                boolean sameAs2 = Audio271213.this.audioService != null ? Audio271213.this.audioService.getPlaylist() == null || Audio271213.this.audioService.getPlaylist().isSameAs(Audio271213.this.playlist) : false;
                Playlist.RepeatMode repeatMode2 = Audio271213.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio271213.this.getShuffleMode();
                Playlist currentPlaylist2 = Audio271213_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio271213.this.playlist = currentPlaylist2;
                    Audio271213.this.playlist.repeatMode = repeatMode2;
                    Audio271213.this.playlist.shuffleMode = shuffleMode2;
                    Audio271213.this.replacePlaylistIn(Audio271213.this.playlist);
                    Audio271213.this.refreshPlaylistView();
                    Audio271213.this.updateShuffleIndicator(Audio271213.this.getShuffleMode());
                    Audio271213.this.updateRepeatIndicator(Audio271213.this.getRepeatMode());
                    if (sameAs2) {
                        Audio271213.this.audioService.setPlaylist(Audio271213.this.playlist);
                        Audio271213.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when no current playlist came back, so a
                // failed expansion cannot leave it spinning.
                Audio271213.this.hideRefreshProgress();
                return;
            } else if ("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra must hold a PlaylistStatus name; Enum.valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                    // visible effect, hiding the refresh spinner.
                    String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                        switch (valueOf) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                Audio271213.this.hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another playlist's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio271213.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlayerState name; Enum.valueOf throws on anything
                // else, and NullPointerException if the extra is missing.
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // While a track is preparing, the pause button shows, blinking stops and
                    // progress restarts from 0:00.
                    case Preparing:
                        if (Audio271213.this.audioService != null) {
                            Audio271213.this.setTrackTitle(Audio271213.this.audioService.getNowPlayingText());
                        }
                        Audio271213.this.updatePlayPauseButtons(true);
                        Audio271213.this.stopBlink();
                        if (Audio271213.this.seekBar != null) {
                            Audio271213.this.seekBar.setProgress(0);
                        }
                        Audio271213.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the "no track" text or
                    // was never set, so an idle message stays in place.
                    case Stopped:
                        Audio271213.this.resetProgressViews();
                        Audio271213.this.updatePlayPauseButtons(false);
                        Audio271213.this.stopBlink();
                        if (Audio271213.this.statusText != null && !Audio271213.this.statusText.equals(Audio271213.this.getString(R.string.no_track))) {
                            Audio271213.this.setTrackTitle("");
                            break;
                        }
                        break;
                    case Playing:
                        Audio271213.this.refreshControls();
                        Audio271213.this.updatePlayPauseButtons(true);
                        Audio271213.this.stopBlink();
                        break;
                    // Pausing shows the play button and starts blinking the current time;
                    // Preparing, Stopped and Playing each stop it again.
                    case Paused:
                        Audio271213.this.updatePlayPauseButtons(false);
                        Audio271213.this.blinker.start();
                        break;
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Audio271213.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio271213.this.seekBar != null) {
                    // The seek bar and label take the position from the broadcast, defaulting to 0
                    // when the extra is missing.
                    int intExtra2 = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    Audio271213.this.seekBar.setProgress(intExtra2);
                    Audio271213.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                    return;
                }
                return;
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty one becomes blank while
                // the service is stopped and the title shows something other than "no track",
                // which keeps a stopped player's title empty.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio271213.this.getString(R.string.no_track);
                } else if (Audio271213.this.audioService != null && Audio271213.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio271213.this.statusText != null && !Audio271213.this.statusText.equals(Audio271213.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio271213.this.setTrackTitle(stringExtra);
                return;
            } else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action) && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio271213.this.setTrackTitle(stringExtra2);
                    return;
                }
                return;
            } else {
                return;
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
            String action = intent.getAction();
            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a worker thread and returns whether any entry
     * changed, so onPostExecute can redraw the list. Every step reads through the activity field,
     * which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio271213 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = this.activity.playlist;
            boolean z = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // storageAvailable comes from NetworkUtils.isWifiConnected and decides whether a
                // cached file counts as present; downloadAllowed decides whether queued downloads
                // start.
                boolean storageAvailable = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (this.activity.audioService != null) {
                    boolean isSameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, current becomes the empty item, so
                    // no row in this playlist is treated as the playing track.
                    AudioItem current = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isSameTrack = item.isSameAs(current);
                            // A saved entry whose file is not found becomes unsaved; a downloaded
                            // but unsaved entry becomes saved if its file exists, or goes back to
                            // NONE. For example, a DOWNLOADED entry with a deleted file ends in
                            // state NONE and marks the pass as changed.
                            if (this.activity.audioCacheService.hasItem(str)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(str);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(str, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when allowed and only for
                                // downloadable items that are not live streams. A stale PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // is reset to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameAs || !isSameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state; this runs whether or not the cache already
                            // had an entry for it.
                            if (isSameAs && isSameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.PLAYING);
                                    }
                                    z = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.PAUSED);
                                    z = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound player there is no current track, so only the saved and
                    // downloaded bookkeeping runs.
                    int size2 = this.activity.playlist.size();
                    int i2 = 0;
                    while (i2 < size2 && !isCancelled()) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String str2 = item2.uri;
                            if (this.activity.audioCacheService.hasItem(str2)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(str2);
                                if (cacheItem2.saved) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem2.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(str2, false);
                                        z = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(str2, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                            }
                        }
                        i2++;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(z);
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            Boolean bool2 = bool;
            // The list is redrawn only for a pass that finished and changed something, and only
            // while the recycler view still exists.
            if (!isCancelled() && bool2.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the sharing text for one item, wrapped in the listening_to string. A title gains its
     * details in parentheses, and a downloadable item's URI is appended after a space. An item
     * without a title falls back to its URI, and a null item leaves the inserted text empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked results: title "Song" with artist "A" and year "1999" gives "Song (A,
                // 1999)"; album "B" and year "2001" without an artist gives "Song (B, 2001)"; only
                // year "1999" gives "Song (1999)"; no details at all leaves "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    // Appends the available details in parentheses after the title.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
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
                string = audioItem.isDownloadable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, string);
    }

    /**
     * Records the pending action, then asks whether to open the system screen that grants this
     * package permission to write settings. The positive button (-1) starts that screen with
     * request code 50 and keeps the pending values for onActivityResult; the negative button (-2),
     * any other button and cancelling all clear them.
     */
    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingPermissionValue = i2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i3) {
                switch (i3) {
                    case -2:
                        Audio271213.this.pendingRequestCode = -1;
                        Audio271213.this.pendingPermissionValue = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        Audio271213.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio271213.this.pendingRequestCode = -1;
                        Audio271213.this.pendingPermissionValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio271213.this.pendingRequestCode = -1;
                Audio271213.this.pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Second step of setting a ringtone: WRITE_EXTERNAL_STORAGE must be granted. If not, it shows
     * a rationale dialog or requests directly, and the grant comes back to
     * onRequestPermissionsResult under the same code. If already granted, the action runs at once.
     */
    private void ensureStoragePermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingPermissionValue = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i3) {
                        switch (i3) {
                            case -2:
                                Audio271213.this.pendingRequestCode = -1;
                                Audio271213.this.pendingPermissionValue = -1;
                                return;
                            case -1:
                                // Uses the request code stored at the start of this method, so the
                                // result arrives under 1, 2 or 3 as with a direct request.
                                ActivityCompat.requestPermissions(Audio271213.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271213.this.pendingRequestCode);
                                return;
                            default:
                                Audio271213.this.pendingRequestCode = -1;
                                Audio271213.this.pendingPermissionValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271213.this.pendingRequestCode = -1;
                        Audio271213.this.pendingPermissionValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the same types
        // getRingtoneTypeName names. The pending values are cleared because the action is finished
        // here.
        switch (i) {
            case 1:
                setRingtoneFromItem(i2, 1);
                break;
            case 2:
                setRingtoneFromItem(i2, 2);
                break;
            case 3:
                setRingtoneFromItem(i2, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionValue = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one shown
     * before it; null or empty messages are ignored.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(str);
            this.toast.show();
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and, for type 1 only, a device with telephony. Notification and alarm sounds
     * pass the last check on any device. Each failure shows a long toast; success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int i, int i2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(i2)), 1).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(i)) {
                item = this.playlist.getItem(i);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(i2)), 1).show();
                return;
            } else if (!hasTelephony() && i2 == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                return;
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", i2);
                startService(intent);
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }

    /**
     * Only 1, 2 and 4 are valid; 3 and every other value throw IllegalArgumentException, so
     * callers must pass the mapped type rather than the request code.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Records the text in statusText before touching the view, and looks the view up only when the
     * cached reference is null, which onStop and playTrack force by clearing it.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Looks the total-time view up lazily and caches it; nothing happens when the layout lacks the
     * view.
     */
    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Same lazy lookup for the current-time view. The reference cached here is the one the blinker
     * toggles and stopBlink restores.
     */
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * True only when a service is bound, a playlist exists and isSameAs reports the service holds
     * this playlist; a service with no playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return !(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty file name and an
     * existing file at the path the service resolves for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track info fields. With stream metadata, the title gains the description after a
     * blank line, and the status block lists online state, listeners, peak, maximum and bitrate on
     * separate lines; status 0 shows offline. Artist, album and year come from a file's tags.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 loadResult, TrackInfo tags) {
        String shoutcast;
        if (loadResult != null && loadResult != TrackInfo2.empty()) {
            String line = System.getProperty("line.separator");
            // Example: a stream item "Radio" whose metadata song title is "Tune" gets "Radio", a
            // blank line, then "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + line + line + loadResult.getSongTitle() : audioItem.title;
            shoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)) + line
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)) + line
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)) + line
                    + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Without tags, artist, album and year become empty strings, which makes the dialog hide
        // those sections.
        this.trackInfoArtist = tags != null ? tags.artist : "";
        this.trackInfoAlbum = tags != null ? tags.album : "";
        this.trackInfoYear = tags != null ? tags.year : "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a track-info fetch. The task and pending item are cleared at once so a cancel
     * cannot act on a finished fetch; the dialog work is posted to the handler, created with the
     * activity on the main thread, so callbacks from worker threads do not touch views.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 loadResult, final TrackInfo tags) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never stay up together.
                    Audio271213.this.removeDialog(3);
                    Audio271213.this.setTrackInfo(audioItem, loadResult, tags);
                    Audio271213.this.trackInfoScrollY = 0;
                    Audio271213.this.showingTrackInfo = true;
                    Audio271213.this.showDialog(2);
                    Audio271213.this.isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A placeholder playlist with the
     * key and current modes is published to the manager before the service starts, and the service
     * is told to save after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void enqueuePlaylistExpand() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271213_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_ID;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio271213_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271213_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271213_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271213_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271213_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list: it creates the adapter on first use, otherwise swaps the
     * playlist in. It scrolls to the position savePlaybackState stored as "listIndex" and then
     * handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271213));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scroll position lives in the activity's own preferences, which is a different store from
        // getPreferencesStore that holds the modes.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play starts only when the service is stopped, or is paused on
            // another playlist. The pending request is cleared either way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayFirst) {
                boolean isSameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs2)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; the getters and setters
     * for shuffle and repeat all go through it.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator and stores the choice. The service's playlist always gets the new mode but is
     * reshuffled only when matches reports it differs from the activity's playlist. A null or
     * empty message means no toast, which is how the menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ? true : !playlist.matches(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferencesStore = getPreferencesStore();
        if (preferencesStore != null) {
            SharedPreferences.Editor edit = preferencesStore.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value even when
                // called right after this.
                edit.commit();
            }
        }
        if (str == null || str.length() <= 0) {
            return;
        }
        showToast(str);
    }

    /**
     * SHUFFLE only retints the current drawable with the active color, while every other mode
     * resets the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws if the stored string is
     * not a RepeatMode name. The fallback to the playlist's mode, then the service's, then OFF
     * applies only when the preferences store is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferencesStore = getPreferencesStore();
        Playlist.RepeatMode valueOf = preferencesStore != null ? Playlist.RepeatMode.valueOf(preferencesStore.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return valueOf == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : valueOf;
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and stores it. Each
     * part is skipped alone when its target is missing, so the stored choice is kept even with no
     * playlist or service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferencesStore = getPreferencesStore();
        if (preferencesStore != null) {
            SharedPreferences.Editor edit = preferencesStore.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str == null || str.length() <= 0) {
            return;
        }
        showToast(str);
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferencesStore = getPreferencesStore();
        Playlist.ShuffleMode valueOf = preferencesStore != null ? Playlist.ShuffleMode.valueOf(preferencesStore.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return valueOf == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : valueOf;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the active
     * tint; the primary-color filter set for ALL_TRACKS is replaced by the next setColorFilter.
     * OFF and any other value show the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The playlist is published to the manager through the static setCurrentPlaylist before the
     * SAVE intent starts, so the service finds it when it handles the action. The resulting
     * PLAYLIST_SAVED broadcast has no effect here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271213.PlaylistManager.action.SAVE", null, this, Audio271213_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio271213_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the track the service is already on.
    private void replacePlaylistIn(Playlist playlist) {
        // Needs both a service and a playlist; otherwise nothing is handed over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's playlist already matches the activity's, the index carry-over
                // is skipped. If it is not the same playlist as the new one, the method returns
                // and the service keeps its other playlist untouched.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index in the new playlist
                    // is still the track the service is playing. Otherwise the playing item is
                    // looked up there, first as an item and then by URI. With nothing playing the
                    // index becomes -1. For example, if the playing track moved from index 2 to
                    // index 5, the lookup yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the player state so rows can show whether its current
                // track is playing or paused.
                playlist.playerState = this.audioService.getState();
            }
            // With no service playlist this hands the new one over directly; startIndex is reset
            // to 0 on every hand-over in this class.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Builds the per-row menu. Each entry's item id is the row index, which onContextItemSelected
     * reads back with getItemId. Group ids pick the action: 6 track info, only for an existing
     * item; 1 ringtone, only with telephony; 2 notification sound; 3 alarm sound; 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist == null || !this.playlist.isValidIndex(i)) {
            return;
        }
        AudioItem item = this.playlist.getItem(i);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored, and any other position plays that row.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the index current on the playlist, then looks the item up through the adapter; with no
     * item or no service it returns after updating the index. Otherwise it hands the playlist to
     * the service, sends the play action with TRACK_INDEX, and refreshes the controls or binds if
     * the service is not yet bound.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(i);
        }
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", i);
        startService(intent);
        // Clearing the cached title view makes refreshControls replace the title, since it treats
        // a missing view as having no title yet.
        this.trackTitleView = null;
        if (this.serviceBound) {
            refreshControls();
        } else {
            this.serviceBinding = true;
            // Binds with the same play intent; onServiceConnected then refreshes the controls.
            bindService(intent, this.playerConnection, 1);
        }
    }

    /**
     * Stops the blink timer and makes the time visible again, because the blinker may have left it
     * invisible. Nothing happens before the current-time view has been looked up.
     */
    private void stopBlink() {
        if (this.blinker == null || this.currentTimeView == null) {
            return;
        }
        this.blinker.stop();
        this.currentTimeView.setVisibility(0);
    }

    /**
     * The pause button shows only when the caller says playing and the service is on this
     * playlist; otherwise the play button shows. For example, a service playing another playlist
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Sets the control colors. A value of -1 takes the active color from the toolbar theme's
     * primary color; any other value is used as given. The inactive color starts equal to the
     * active one and becomes the theme's secondary color when a toolbar theme exists. Transport
     * buttons, title and times get the active color, the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyColorTheme(int i) {
        if (i == -1) {
            int resolveThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeId != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resolveThemeId));
            }
        } else {
            this.activeIconColor = i;
        }
        this.inactiveIconColor = this.activeIconColor;
        int resolveThemeId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeId2 != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resolveThemeId2), this.activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeIconColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeIconColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the dialog and status fields so onCreate can restore the track-info dialog and title.
     * The scroll offset is read from the live scroll view only while the dialog is showing;
     * otherwise the value kept in trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state, then chooses how
     * to get the playlist: wait on a manager that is already working, load a saved file, or build
     * from resources directly. The theme colors are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271213_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated control bar keep the id from its
            // own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending; it
        // switches the playlist load to a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation does not restart a
        // track the user already launched.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so no new request is sent; the spinner is shown only for an expansion.
        if (Audio271213_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271213_track_types, R.array.Audio271213_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio271213_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271213_track_types, R.array.Audio271213_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, passed to the manager as the maximum age of the saved
                // playlist file.
                long j = 86400000;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    j = 0;
                }
                loadPlaylist(j);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the stored modes, without a round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio271213_track_files, R.array.Audio271213_track_titles, R.array.Audio271213_track_descriptions, R.array.Audio271213_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this
        // screen is in front.
        setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotationValue = defaultDisplay.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * the grant was given and an action is pending, the flow continues to the storage permission;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionValue != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingPermissionValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Codes 1, 2 and 3 run the pending ringtone action with types 1, 2 and 4 when the first result
     * is granted (0). An empty result array, which comes back when a request is interrupted, does
     * nothing. The pending values are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingPermissionValue, 1);
                    break;
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingPermissionValue, 2);
                    break;
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingPermissionValue, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionValue = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index; the row is what refreshPlaylistView scrolls back to.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving on every pause keeps the list position current even if the activity is destroyed
     * without another callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the manager to load the saved playlist file, giving the age limit in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271213.PlaylistManager.action.LOAD", null, this, Audio271213_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * For an expandable playlist, the manager's last status decides the refresh on return:
     * EXPANDED triggers a new expansion, SAVED a reload with the 24-hour limit, and any other
     * status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService with the START action and player type 0 unless bound or already binding,
     * then registers the three local receivers. Each receiver is created only when null, and
     * onStop sets them back to null, so registration stays paired with unregistration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271213.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        // Shows the idle state until onServiceConnected runs and refreshes again with the service.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache task, unbinds and unregisters. The cached seek bar and title views are
     * dropped so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio271213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopBlink();
        hideRefreshProgress();
    }

    /**
     * Views cached on first lookup; every user checks for null first, because the control bar may
     * be missing from the layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio271213.this.currentTimeView != null) {
                Audio271213.this.currentTimeView.setVisibility(Audio271213.this.blinkVisible ? 0 : 4);
                Audio271213.this.blinkVisible = !Audio271213.this.blinkVisible;
            }
        }
    });

    /**
     * Rebuilds the controls from the service. Without a service, or with one on another playlist,
     * it shows a disabled bar at 0:00 with the "no track" title. Otherwise it sets the bar's
     * range, title, position and total time, starts the once-a-second ticker while playing, and
     * attaches the seek listener.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached, no status exists, or it
                // shows "no track", so a message such as an error stays visible.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // getDuration returns -1 for an unknown length, shown as 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only drags by the user seek, and only when the service is on this playlist;
                    // the label follows the thumb either way. Programmatic setProgress calls
                    // arrive with the flag false and are ignored.
                    if (z && Audio271213.this.audioService != null) {
                        if (Audio271213.this.isPlayingCurrentPlaylist()) {
                            Audio271213.this.audioService.seekTo(i);
                        }
                        Audio271213.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Resets the bar and label to the start without touching the title or the buttons.
     */
    private void resetProgressViews() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens: shuffle on or
     * off, and repeat single, all or off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item, when shown, is always an action with its icon; otherwise it is removed. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * z records whether the item was handled here; unhandled items and the shuffle items go to the
     * superclass. Repeat items with no playlist are passed on too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                enqueuePlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    z = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    z = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    z = false;
                    break;
                }
            // Share text prefers the service: its now-playing text, then a downloadable current
            // item's URI after a space. For example, "Song" with URI "a.mp3" gives the
            // listening_to text for "Song" followed by " a.mp3". Without a service track it uses
            // the playlist's current item, and with nothing at all it falls back to the app name.
            case R.id.share:
                String str = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                z = false;
                break;
        }
        return !z ? super.onOptionsItemSelected(menuItem) : z;
    }

    /**
     * True for a non-null URI that differs from lastBadUrl; a null URI gives false.
     */
    private boolean isNewBadUrl(String str) {
        return !(str == null || str.equals(this.lastBadUrl));
    }

    /**
     * Runs the action a row menu item names. The item id is the playlist index set in
     * onCreateContextMenu, and the group id picks the action; an item id of -1 goes straight to
     * the superclass. Most branches return true themselves, and only play and the
     * download-and-play request reach the shared tail below the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent2;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info is two steps: the item is stored, then dialog 3 opens, and its
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm all pass the write-settings check first and the
            // storage permission second; without the settings grant, the system screen is offered
            // instead.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            // Share builds the text with buildNowPlayingText for the chosen row and starts a
            // plain-text ACTION_SEND; a missing playlist or item only shows a toast.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }
                return true;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuItem);
            // Downloads a track and plays it afterwards. A PendingIntent for the play action
            // carries the index, playlist id, manager prefix, title and a second PendingIntent
            // that reloads the playlist. Each gets its own request code from IdGenerator.next().
            // Live streams and items that cannot be downloaded are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int next = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String str = item2.title;
                        Intent intent4 = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                        intent4.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                        intent4.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent4.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent4.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271213_PlaylistManager.getPackagePrefix());
                        if (str != null && !str.isEmpty()) {
                            intent4.putExtra("com.zalvania.lgunafflma.extra.TITLE", str);
                        }
                        Intent buildLoadIntent = Audio271213_PlaylistManager.buildLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                        intent4.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), buildLoadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, next, intent4, 0);
                        // With the cache service bound, the download starts directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent that carries the
                        // play PendingIntent for autoplay.
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item2.uri, false, true, service);
                                break;
                            }
                            intent2 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item2.uri);
                            intent2.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                            intent2.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", service);
                            startService(intent2);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                    return true;
                }
                return true;
            // Download without playing: the bound cache service is used if there is one, else a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri);
                            return true;
                        }
                        intent2 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item3.uri);
                        intent2.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                        startService(intent2);
                        return true;
                    }
                    return true;
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                        return true;
                    }
                    return true;
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // For the service's current track this seeks to 0 and resets the cached
                    // progress; for another row it resets only the cached progress, which needs
                    // the cache service. The list is redrawn only when something changed.
                    boolean z = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (z) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        z = true;
                    }
                    if (z) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        return true;
                    }
                    return true;
                }
                return true;
            // Deletes a track's cached file, through the bound cache service when there is one,
            // else with a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item5.uri);
                            return true;
                        }
                        intent2 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item5.uri);
                        startService(intent2);
                        return true;
                    }
                    return true;
                }
                return true;
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Fills dialogs each time they open. For dialog 2, each section's heading, divider and text
     * are shown only when its string is non-empty and hidden (GONE) otherwise. For dialog 3, it
     * starts the fetch that will replace the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                boolean z = false;
                boolean z2 = false;
                boolean z3 = false;
                boolean z4 = false;
                boolean z5 = false;
                boolean z6 = false;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        z = true;
                    }
                    textView.setText(z ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    z2 = true;
                }
                if (z2) {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    z3 = true;
                }
                if (z3) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    z4 = true;
                }
                if (z4) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    z5 = true;
                }
                if (z5) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    z6 = true;
                }
                if (z6) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(0);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The saved scroll offset is restored only when a description is shown.
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // scroll view has content to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio271213.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(8);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                    return;
                }
                return;
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // A live stream is queried with StreamInfoTask unless its URI equals lastBadUrl,
                // in which case the dialog shows at once with empty stream data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask.TrackCallback streamCallback = new StreamInfoTask.TrackCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                Audio271213.this.showTrackInfo(audioItem, result, null);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty(), null);
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Audio271213.this.showTrackInfo(audioItem, TrackInfo2.empty(), info);
                    }
                };
                // Assets are read through a file descriptor; other items go through
                // FileMetadataTask with their URI. Both report back through the same callback,
                // which passes the tags to showTrackInfo.
                if (audioItem.isAsset()) {
                    AssetInfoTask artworkTask = new AssetInfoTask(callback);
                    this.metadataTask = artworkTask;
                    try {
                        String str2 = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins folder and URI: folder "audio" with URI "a.mp3"
                        // gives "audio/a.mp3"; a null or empty folder leaves just the URI.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str2 : str2;
                        artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio271213.this.showTrackInfo(audioItem, TrackInfo2.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask remoteInfoTask = new FileMetadataTask(callback);
                this.metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed;
            // the removal is posted because this runs while the dialog is being shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio271213.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState read; both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i2) {
                        Audio271213.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271213.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch runs; after showTrackInfo has cleared
                        // metadataTask it does nothing.
                        if (Audio271213.this.metadataTask != null) {
                            Audio271213.this.metadataTask.cancel(true);
                            Audio271213.this.metadataTask = null;
                            Audio271213.this.pendingItem = null;
                            Audio271213.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later; the flag is also
     * saved across recreation.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so a menu created afterwards does not start a spinner for
     * finished work.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Treats the device as having telephony when no TelephonyManager is available or the phone
     * type is anything but 0 (PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so it reports true; from 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Cancels any running fetch so its callback cannot post dialog work after the activity is
     * gone, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The first color, when not -1, tints the control bar's background; the second goes to
     * applyColorTheme, where -1 means use the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes control buttons. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service when it is on this playlist;
     * otherwise they only move the local playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with
            // a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }
}
