/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio271199_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver copies the
 * player's state changes into the seek bar, the time labels, the title and the list rows. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so callbacks from the service and the manager arrive only between those two calls. A per-track
 * context menu leads to track-info dialogs filled by background tasks, ringtone, notification and
 * alarm sounds behind a two-step permission flow, sharing, and cache download and delete actions.
 * Shuffle and repeat modes are stored in a named shared-preferences file and read back from it
 * whenever they are needed.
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
 * The activity is the click listener for every transport button and, through the adapter built in
 * refreshAdapter, also receives row clicks and context-menu requests for the playlist rows.
 */
public class Audio271199 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * File the playlist manager reads and writes in loadPlaylist and savePlaylist; expandPlaylist
     * and the download action pass the same name as a literal, so a rename has to change all of
     * them.
     */
    private static final String PLAYLIST_FILENAME = "Audio271199_playlist.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it is widened to
     * long. onCreate and onRestart pass this to loadPlaylist as the maximum age; onCreate passes 0
     * instead when a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day
    /**
     * Passed to preloadCache once the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio271199_cache.dat";

    /**
     * These request codes also serve as the kind of sound to set: they are stored in
     * pendingPermissionRequest, sent as the runtime-permission request code, and mapped back to a
     * RingtoneManager type in onRequestPermissionsResult and requestRingtonePermission.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog;
     * removeDialog on the progress dialog makes the next showDialog build it anew.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys for the activity's own getPreferences file, written by savePlaylistState and read by
     * refreshAdapter to restore the scroll position.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    /**
     * Holds the shuffle mode's enum name, not a playlist; this key and the repeat key live in the
     * named file from getPreferences6 instead.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * One static checker is shared by every instance of this activity and consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy; it stays null until the first bind
     * completes, so most callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled only by cacheServiceConnection; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers are registered on this in-process broadcast manager, so they see only
     * broadcasts sent by this app through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a pass over the playlist does not continue after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * fill the fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState, restored in onCreate
     * and applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog; showTrackInfo fills these fields, onSaveInstanceState
     * saves them, and onCreate restores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is pending, and onCreate
     * treats that as an active dialog when choosing the playlist's maximum age.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned the empty result; isDifferentFromLastBad
     * compares against it so the same stream is not queried again. Being volatile, a write from
     * one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager; it then owns loading,
     * saving and refreshing the list.
     */
    private boolean playlistExpandable;
    /**
     * Set to start the first track once the service is bound; onServiceConnected and
     * refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the refresh menu item existed, so onCreateOptionsMenu
     * can start the animation once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet looked up; onCreate fills it once and the share text uses it for the
     * app-name fallback.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing; several checks
     * compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    // for checking permissions
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * The activity's list; after onServiceConnected finds the service playing an equal list, this
     * field points at the service's own instance so index and modes are shared.
     */
    private Playlist playlist;

    /**
     * Only ever cleared when the cache service disconnects.
     */
    private ServiceHolder boundCache;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * A single Toast reused by showToast so a new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;

    /**
     * Starting tint for the controls; applyToolbarColors replaces it when it is given a color or
     * finds a toolbar theme.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * always sets it, at least to controlColor.
     */
    private int indicatorColor = -536870913;
    /**
     * onStart binds only when both flags are false, so a second onStart before onStop does not
     * bind again; onStop unbinds and clears both, and playTrack sets the request flag when it
     * binds itself.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches, all on here; they decide which context-menu entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Visibility for the next blink tick, flipped every time the blink runnable runs.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none;
     * onServiceConnected or refreshAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // callbacks

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // After binding: refresh the controls, restart the blink if the service is paused on this
        // list, reconcile the activity's playlist with the service's, then honor any pending
        // auto-play. The reconcile must come first because playTrack hands the activity's list to
        // the service.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; its get() may give null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    // A paused player shows its elapsed time blinking.
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no tracks gets this activity's list, with start index 0 and
                // auto-play off so merely attaching does not start playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For an equal list the activity adopts the service's instance, so both share
                    // the current index, modes and player state, and the adapter is pointed at it;
                    // a different list on the service is left playing untouched.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                // An explicit track from the intent wins over the generic auto-play flag; both are
                // cleared so this happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the modes stored in preferences, not the ones carried by the
            // service's list.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName componentName) { serviceBound = false; }
    };

    /**
     * Once bound, the cache service is switched to its cache file and the activity's own cache
     * file is preloaded, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache(CACHE_FILENAME);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Also drops boundCache so nothing uses the old binding.
            cacheBound = false;
            boundCache = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; starting with
     * blinkVisible false, the first tick hides it and the second shows it. stopTimeBlink stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
     * reports playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar then gets -1, which ProgressBar
                // clamps to its range, and the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) // keep updating progress?
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Mirrors the service's broadcasts into the controls. Everything is ignored while the service
     * plays some other playlist, so this screen reflects only its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the state extra must be one
                // of the AudioService.PlayerState names.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // While a track prepares, the title comes from the service, the pause button
                    // shows, and progress resets to 0 and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it shows real text; the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so they pick up the new playlist and player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                String statusTitle;
                // Empty text shows the no_track placeholder; if the service is stopped and the
                // title shows real text, it is blanked; otherwise the new text is shown. Example:
                // stopped with statusText "Song A" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    statusTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    statusTitle = "";
                }
                else {
                    statusTitle = nowPlayingText;
                }
                setTrackTitle(statusTitle);
            }
            else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title alone.
                String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver  {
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
     * Applies results from the playlist manager: a loaded or expanded list replaces the activity's
     * list and is handed to the service; a missing saved file triggers an expansion from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, against the old list: true when the
                // service has no list or plays the same one, so it should follow the new list too.
                boolean audioPlayingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes from preferences are copied onto the new list so the user's
                // choice beats whatever the saved file held.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                // The manager hands the list over through a static accessor; null leaves the
                // screen as it was.
                Playlist newPlaylist = Audio271199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // Order matters: the service gets the list first, then the adapter and
                    // indicators are refreshed, then the list is written back through the manager.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (audioPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlayingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio271199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; PlaylistStatus.valueOf throws on a name
                // that is not a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure needs the refresh animation stopped; save and
                        // load errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the item the player is on, returning a Boolean telling whether anything changed. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio271199 activity;

        @Override
        protected final Object doInBackground(Object[] arrobject) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File checks run only on Wi-Fi; otherwise fileExists is false, so saved items are
                // marked unsaved and downloaded items are reset to NONE.
                boolean canCache = NetworkUtils.isWifiConnected();
                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used in place of
                    // the current item, for comparison with each row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count  = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        CacheItem cacheItem;
                        CacheItem.CacheState state;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        // With a record: a saved item whose file is gone is marked unsaved; a
                        // downloaded but unsaved item becomes saved if its file exists, else goes
                        // back to NONE.
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean fileExists = canCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = canCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            state = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record is set from the service's state whether or not
                        // the cache held a record for it before: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (samePlaylist && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count  = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        CacheItem cacheItem;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;
                        cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            boolean fileExists = canCache && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (fileExists)
                                continue;
                            activity.audioCacheService.setItemSaved(uri, false);
                            changed = true;
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            boolean fileExists = canCache && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (fileExists) {
                                activity.audioCacheService.setItemSaved(uri, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn if the task was cancelled or no record changed.
         */
        @Override
        protected final void onPostExecute(Object object) {
            boolean bl = (Boolean)object;
            if (this.isCancelled() || !bl) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() { return ("Audio").toLowerCase() + "_event"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio271199_activity_title); }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the system write-settings screen. If the
        // permission is now granted and both pending values are set, the flow moves on to the
        // storage permission; otherwise the pending values are dropped. super runs in every case.
        if (requestCode == 50) { // modify system settings
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown; both closing paths clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            // An indeterminate progress dialog shown while details load. Cancelling it cancels the
            // task and removes the dialog, but only when a task is still recorded.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the action bar with its own icon or removed from the
        // menu.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; its reference lets
        // startRefreshAnimation expand it, and a refresh started earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into its container once the delayed ad load fires.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its result does not arrive after the activity is gone;
        // unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named private file, unlike getPreferences which is per activity class; it holds the
     * shuffle and repeat modes read by getPlaylistMode and getRepeatMode.
     */
    private SharedPreferences getPreferences6() {
        SharedPreferences preferences = this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands the activity's list to the service and sends the play action with the list's
        // current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", selectedIndex);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);
                String action = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id picks the action, matching how
        // onCreateContextMenu adds entries; -1 goes to super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem itemDetail = playlist.getItem(position);
                    if (itemDetail != null) {
                        itemDetail.type.isLiveStream();
                        gettingTrackInfo = itemDetail;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound first needs permission to write system settings, then storage
            // permission; the kind and position ride along in the pending fields until both are
            // granted.
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                }
                break;
            // Shares the row's text via getListeningText, falling back to the app name when that
            // text is empty.
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = getListeningText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards: a play intent for this position and
            // playlist, carrying a reload intent for the playlist file, is wrapped in a
            // PendingIntent and handed to the cache. Fresh request codes from IdGenerator keep
            // each PendingIntent from matching, and so replacing, an earlier one with the same
            // intent.
            case 11: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notificationRequestCode = IdGenerator.next();
                        Playlist italist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (italist != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", italist.id);
                        }
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271199_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio271199_PlaylistManager.createLoadIntent(this, "Audio271199_playlist.json");
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise AudioCacheService is started with the same uri and
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Deletes the cached copy directly or, while unbound, by starting the cache service
            // with a DELETE action.
            case 19: // delete cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads for offline use with auto-play off.
            case 12: // download offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling works only while the cache service is bound; there is no intent route for
            // it.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // play item
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: // pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewinding the playing row seeks the service to 0 and zeroes the stored progress; for
            // any other row only the stored progress is reset, and only when the cache service is
            // bound.
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog state, then picks the playlist
        // source: wait for a manager that is still working, load the saved file for an expandable
        // list, or build the list from resources at once.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271199_activity_title);
        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending at save time also counts as active track info.
            if (gettingTrackInfo != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once and kept in statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still working, no new request is sent; its broadcast will deliver
        // the list, and the refresh animation runs if it is expanding.
        if (Audio271199_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271199_track_types, R.array.Audio271199_track_files);
            if (Audio271199_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271199_track_types, R.array.Audio271199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed as the maximum age when a track-info dialog is active or was
                // pending; otherwise the one-day limit is used.
                long maxAge = showingTrackInfo || trackInfoActive ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built right here from the four resource arrays, with
                // the current modes and the class name as playlist id, the same key and id that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271199/playlist_754182_544913_271199";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio271199_track_files,
                                                          R.array.Audio271199_track_titles,
                                                          R.array.Audio271199_track_descriptions,
                                                          R.array.Audio271199_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a default display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        AudioItem trackItem;
        boolean handled = false;

        // The shuffle choices leave handled false, so after setting the mode the item still goes
        // to super; the repeat choices count as handled only when a playlist exists.
        switch (itemId) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // With a track loaded, the text is "listening to" plus the now-playing title when
                // it is not the placeholder, followed by the uri for downloadable items; otherwise
                // the list's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackItem = playlist.getCurrentItem();
                    listeningToText = getListeningText(trackItem);
                }
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current index each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each field shows its heading, divider line and text when non-empty and hides all
            // three otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleString);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the text has its
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the lookup by item type: live streams query the stream unless the uri is
                // the last one that failed, assets are read through a file descriptor, and other
                // items are read from their uri.
                if (gettingTrackInfo != null) {
                    AudioItem item = gettingTrackInfo;
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isDifferentFromLastBad(url)) {
                            gettingTrackInfo = item;
                            StreamTrackCallback callback = new StreamTrackCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A stream already known to fail gets empty info at once, with no new
                            // query.
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    }
                    else {
                        gettingTrackInfo = item;
                        AssetTrackCallback callback = new AssetTrackCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd;
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    filename = playlist.folder + "/" + item.uri;
                                afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened the lookup state is cleared and an
                                // error runnable is posted, which shows the dialog with only the
                                // item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                        else {
                            MetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // Nothing to look up, for example after recreation without a saved item, so
                    // the progress dialog is just closed.
                    handler.post(new MissingItemRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        // Checks the submenu entries that match the modes stored in preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the kind of sound; only the first grant result is checked. The
        // pending values are cleared afterwards for every code, including ones passed to super.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads the file with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate, including "LastBad7Html".
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the open dialog so the restored dialog opens at
            // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding uses BIND_AUTO_CREATE, so the service is created if it is not already running;
        // the receivers are registered once each and removed again in onStop.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271199.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected
        // refreshes again once binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio271199_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so the next lookup finds them again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopTimeBlink();
        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared static checker with the "material"
        // tag.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; otherwise the controls bar takes the swatch as background
        // before the controls are tinted with the text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise progressWhenReady
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean needProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to read the saved playlist; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.LOAD", null, this, Audio271199_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.SAVE", null, this, Audio271199_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager picks up the list through this static setter, so it must be set before the
        // service is started.
        Audio271199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the resource arrays and save it afterwards. A
     * template list with the current modes, key and id is handed over statically before the intent
     * is sent; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271199.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271199/playlist_754182_544913_271199";
        Playlist.ExpandMode mode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.expandMode = mode;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.playlistId = this.getClass().getName();
        Playlist tempPlaylist = expander.build();
        Audio271199_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271199_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271199_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271199_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271199_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271199_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track selected
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one. A service list that neither matches nor is the
                // same list keeps playing and receives nothing.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // actually playing in the new list. Otherwise the playing item is looked up
                    // again there, first by item and then by uri, because a reloaded list can
                    // reorder or rebuild its items.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the player's state so its rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise whether the
     * file exists under the cache path.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Records the first fully visible row, or 0 when none is (NO_POSITION), plus the player state
     * and current index; nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        SharedPreferences.Editor prefsEditor;
        SharedPreferences settings;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners, or points the
     * existing one at the current list. It then scrolls to the saved row and, while the service is
     * bound, starts any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271199);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Java's && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A paused service still on this same playlist is left alone, and
                // the pending track is not forced to play.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The intent's track is consumed even when the service was busy and nothing
                // played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            else {
                // Without pending auto-play this returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, then, if the adapter has an item at that position and the service is
     * bound, hands the list to the service and sends the play action for the position. Otherwise
     * only the index changes.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
            startService(trackIntent);
            // Clearing the cached title view makes the next setTrackTitle find the view again.
            trackTitleView = null;
            // If not yet bound, the play intent also serves as the bind intent; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(trackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; before that the timer is left as it is.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * true means playing: the pause button shows and the play button hides. It is forced to false
     * while the service plays another list, so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean play = visible;
        if (play && !isPlayingCurrentPlaylist())
            play = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds an equal list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

    /**
     * Finds the seek bar anew each time and returns early if the layout has none. For this list it
     * shows duration, position, times and title and starts the progress loop while playing;
     * otherwise it resets every control to the idle placeholder.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when the view is not cached yet, no status is set,
                // or it shows the placeholder, so for example an error message set earlier stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this list; the
                    // elapsed time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    /**
     * Sets the mode on the activity's list and reshuffles it when turning shuffle on. The
     * service's list gets the mode too, and is reshuffled only when it does not match the
     * activity's list, so a shared list is not shuffled twice. The mode is persisted and an
     * optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleString) {
        Playlist svcPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.matches(playlist)))
                svcPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPreferences6();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (shuffleString != null && shuffleString.length() > 0) {
            showToast(shuffleString);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with controlColor; every other mode resets the
     * icon and uses indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the list, the indicator and preferences, in that order, then
     * an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatString) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPreferences6();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (repeatString != null && repeatString.length() > 0) {
            showToast(repeatString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat
                // icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the visible tint is
                    // controlColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; the list, the service and SEQUENTIAL are
     * consulted in turn only when no preferences object is returned. valueOf throws for a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences settings = getPreferences6();
        shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings = getPreferences6();
        repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, there is no list, the index is
     * invalid, the item is a live stream, or a ringtone is requested on a device without phone
     * service. Otherwise SetRingtoneService is started with the item, folder and type.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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

    /**
     * ringtoneType here is one of the SET_*_PERMISSION_REQUEST codes, not a RingtoneManager type.
     * Without storage permission it shows a rationale dialog when the system asks for one, or
     * requests the permission directly; onRequestPermissionsResult continues. With permission
     * granted it sets the sound now and clears the pending values.
     */
    private void requestRingtonePermission(int ringtoneType, int result) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = result;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271199.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(result, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(result, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(result, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Asks the user to open the system screen for modifying settings; OK starts it with request
     * code 50, while cancel or the negative button drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int result) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = result;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app.
                        permissionIntent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        Audio271199.this.startActivityForResult(permissionIntent, 50);
                        // continue in onActivityResult
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * True when no TelephonyManager is available or the phone type is not NONE; a Wi-Fi-only
     * tablet reports NONE, so the ringtone entry is hidden and refused.
     */
    private boolean isCellularPhone() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = !(phoneManager != null) || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String action = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as item id and its action as group id, which
     * onContextItemSelected decodes; nothing is shown for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the feature switch and a phone-capable device.
        if (ringtoneEnabled && isCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the track-info fields and opens the dialog. The stream result is compared by reference with
     * TrackInfo2.empty().
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String lineSeparator = System.getProperty("line.separator");
                String shoutcastText = "";
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    // With a song title the dialog title is the item title, two line separators,
                    // then the song title; "Radio" and "Song" give "Radio", a blank line, "Song".
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                    // Stream details are built as separate lines: online status, current and
                    // unique listeners, peak, maximum and bitrate.
                    shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastText;
                // Without tags the artist, album and year are empty strings, so onPrepareDialog
                // hides those rows.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * statusText is kept even when no title view exists, so onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * A null uri gives false, so such a stream is shown with empty info and no lookup.
     */
    private boolean isDifferentFromLastBad(String htmlFile) {
        return htmlFile != null && !htmlFile.equals(lastBadHtml);
    }

    /**
     * Builds the share text: the title, then a parenthesised list of artist, album and year when
     * any is present, then the uri for downloadable items. Title "Song", artist "A", year "1999"
     * and uri "s.mp3" give "Song (A, 1999) s.mp3" inside the listening_to format. Without a title
     * only the uri is used; a null item gives an empty string.
     */
    private String getListeningText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String infoString = "";
                if (hasArtist || hasAlbum || hasYear) {
                    infoString = " (";
                    if (hasArtist) {
                        infoString += artist;
                        if (hasAlbum)
                            infoString += ", " + album;
                        if (hasYear)
                            infoString += ", " + year;
                    } else if (hasAlbum) {
                        infoString += album;
                        if (hasYear)
                            infoString += ", " + year;
                    } else if (hasYear) {
                        infoString += year;
                    }
                    infoString += ")";
                }
                String uri = item.isDownloadable() ? " " + item.uri : "";
                itemText = title + infoString + uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    itemText = item.uri;
            }
        }
        String listeningToText = getString(R.string.listening_to, itemText);
        return listeningToText;
    }

    /**
     * -1 takes the control color from the toolbar theme's primary color when such a theme exists.
     * The indicators get the theme's secondary color derived from it, or the control color itself
     * without a theme; then every control is tinted.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
        }
        else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), controlColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(controlColor);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Empty or null text shows nothing; otherwise the single Toast is reused with new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before Android M no runtime check is needed, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean write = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            write = Settings.System.canWrite(this);
        else
            write = true;
        return write;
    }

    /**
     * Routes a stream lookup's result back to the activity together with the item it was started
     * for.
     */
    public class StreamTrackCallback implements StreamInfoTask.TrackCallback {
        private Audio271199 activity;
        private AudioItem item;
        public StreamTrackCallback(Audio271199 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            // A failed lookup (the empty result) marks this stream as bad for
            // isDifferentFromLastBad. Any other result leaves the previous bad URL in place.
            if (trackInfo == TrackInfo2.empty())
                activity.lastBadHtml = item.uri;
            // The dialog opens even after a failed lookup, showing only the item's own details.
            activity.showTrackInfo(this.item, trackInfo, null);
        }
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Routes tag data from a file or asset lookup to the activity; stream info is left empty, so
     * no stream block appears.
     */
    public class AssetTrackCallback implements TrackInfoCallback {
        private Audio271199 activity;
        private AudioItem item;
        public AssetTrackCallback(Audio271199 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            activity.showTrackInfo(this.item, TrackInfo2.empty(), trackInfo);
        }
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Posted when an asset cannot be opened: closes the progress dialog, clears the lookup state
     * and opens the dialog with empty details.
     */
    class TrackInfoErrorRunnable implements Runnable {
        private Audio271199 activity;
        private AudioItem item;
        public TrackInfoErrorRunnable(Audio271199 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTask = null;
            activity.gettingTrackInfo = null;
            activity.showTrackInfo(this.item, TrackInfo2.empty(), null);
        }
    }

    /**
     * Posted when no item was recorded for the lookup; it only closes the progress dialog and
     * clears the lookup state.
     */
    class MissingItemRunnable implements Runnable {
        private Audio271199 activity;
        public MissingItemRunnable(Audio271199 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTask = null;
            activity.gettingTrackInfo = null;
        }
    }

}
