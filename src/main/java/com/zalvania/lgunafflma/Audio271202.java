/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs by sending action intents to AudioService, while a binding to it is used
 * for state queries. The playlist is either built here from resource arrays or loaded and expanded
 * by Audio271202_PlaylistManager, whose results arrive as local broadcasts that replace
 * currentPlaylist and push it to the service. Playback changes come back through
 * AudioServiceReceiver and refreshPlaybackUi. Binding and receiver registration happen in onStart
 * and are undone in onStop, so broadcasts reach the activity only between those two calls.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio271202 extends AndromoActivity implements
        android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for the saved-instance Bundle, the launching intent's extras and preferences. The
     * repeat and shuffle keys live in the named file returned by the no-argument getPreferences().
     * The list index, player state and current track keys go through
     * getPreferences(Context.MODE_PRIVATE), which is the Activity method and a different,
     * per-activity file.
     */
    private static final String KEY_LIST_INDEX = "listIndex", KEY_PLAYER_STATE = "playerState",
            KEY_CURRENT_TRACK = "currentTrack",
            KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
            KEY_NEED_REFRESH_ACTION = "NeedRefreshAction",
            KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            KEY_GETTING_TRACK_INFO = "GettingTrackInfo",
            KEY_LAST_BAD_HTML = "LastBad7Html",
            KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
            KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
            KEY_TRACK_INFO_YEAR = "TrackInfoYear",
            KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
            KEY_STATUS_TEXT = "StatusText",
            KEY_REPEAT_MODE = "REPEAT_MODE",
            KEY_PLAYLIST_MODE = "PLAYLIST_MODE",
            KEY_AUTO_PLAY_TRACK = "AutoPlayTrack",
            KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Kinds of sound passed to setAsRingtone and on to SetRingtoneService. getSetTypeLabel turns
     * each into a label and throws for any other value, so these three are the only legal values.
     */
    private static final int FILE_SAVE_TYPE = 1, NOTIFICATION_SAVE_TYPE = 2,
            ALARM_SAVE_TYPE = 4;
    /**
     * The first three codes double as the type argument of checkStoragePermissionAndSet and as the
     * requestCode of requestPermissions, so onRequestPermissionsResult can tell which kind of
     * sound to set. PERMISSION_REQUEST_SYSTEM_SETTINGS is the startActivityForResult code for the
     * write-settings screen, which lets onActivityResult recognise that return.
     */
    private static final int PERMISSION_REQUEST_WRITE = 1, PERMISSION_REQUEST_NOTIFY = 2,
            PERMISSION_REQUEST_ALARM = 3, PERMISSION_REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group while the item id
     * carries the playlist index. onCreateContextMenu here adds only the track info, ringtone,
     * notification, alarm and share groups; the others are still handled when a menu item carries
     * them.
     */
    private static final int GROUP_RINGTONE = 1, GROUP_NOTIFICATION = 2, GROUP_ALARM = 3,
            GROUP_SHARE = 4, GROUP_TRACK_INFO = 6, GROUP_ADD_TO_QUEUE = 11,
            GROUP_SAVE_FOR_LATER = 12, GROUP_CANCEL_DOWNLOAD = 13, GROUP_PLAY_TRACK = 14,
            GROUP_START_TRACK = 15, GROUP_PAUSE = 16, GROUP_STOP_NOW = 17,
            GROUP_RESET_POSITION = 18, GROUP_DELETE_FILE = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * playlistExpandable routes the playlist through Audio271202_PlaylistManager. autoPlayPending
     * asks the next bind or list refresh to start track 0. refreshAnimating records that the
     * refresh animation must start once the menu item exists. needRefreshAction keeps the refresh
     * item in the options menu. All but autoPlayPending and retainingConfig survive recreation
     * through the Bundle.
     */
    private boolean playlistExpandable = false, autoPlayPending = false,
            retainingConfig = false, refreshAnimating = false,
            needRefreshAction = false;
    /**
     * True while the track info dialog is meant to be open; saved across recreation and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is replaced on each load or expand broadcast, and on bind it
     * may be swapped for the service's equal instance so the activity and service share one
     * object.
     */
    private Playlist currentPlaylist = null;
    private ServiceHolder cacheClient = null;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved, restored and compared against the no-track string.
     */
    private String statusText = null;
    /**
     * Refresh item cached by onCreateOptionsMenu. It is null until the menu is built, or when the
     * refresh action is removed; updateRefreshAction then only sets refreshAnimating.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Views looked up lazily and cached. seekBar and trackTitleView are cleared in onStop, and
     * trackTitleView also in playTrack, so their next use looks them up again.
     */
    private SeekBar seekBar = null;
    private TextView trackTitleView = null, currentTimeView = null,
            totalTimeView = null;
    private View trackInfoView = null;
    private ImageButton playButton = null, pauseButton = null;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it with a posted scrollTo; showTrackInfo resets it to 0 for each
     * new result.
     */
    int trackInfoScrollY = 0;
    /**
     * Texts of the track info dialog. showTrackInfoState fills them and they are saved to the
     * Bundle, so a recreated activity can show the same dialog. A null or empty value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle = null, trackInfoAlbum = null,
            trackInfoArtist = null, trackInfoYear = null,
            trackInfoShoutcast = null, trackInfoDescription = null;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to load, saved as a Parcelable across recreation, and cleared
     * when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem = null;
    private int toolbarColor = 0;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils once, and the share fallbacks use
     * it to name the app.
     */
    int appNameId = -1;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask = null;
    /**
     * Stream URL compared by isDifferentFromLastBad. When a live stream's URL equals it, the
     * stream info lookup is skipped and an empty result is shown. It is saved across recreation.
     */
    volatile String lastBadHtml = null;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. Both start at 0xDFFFFFFF until applyToolbarColors replaces them from
     * the theme or a swatch. activeColor marks controls and the on state of shuffle and repeat;
     * inactiveColor marks their off state.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * Switches for the context and options menu entries. Each one is checked both when the menu is
     * built and again when its item is selected.
     */
    private boolean showRingtoneAction = true, showNotificationAction = true,
            showAlarmAction = true, showShareAction = true,
            showShareMenu = true;
    /**
     * Read and then flipped on each blink tick: the current time view is shown when it is true and
     * hidden when it is false, so its visibility alternates.
     */
    private boolean blinkState = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread. Posting to it therefore moves task callbacks onto the UI thread.
     */
    private final Handler mainHandler = new Handler();

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies AudioService broadcasts to the playback controls. Every broadcast is ignored
         * unless the service holds a playlist that isSameAs currentPlaylist, so playback of
         * another playlist leaves this screen's controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent
                        .getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service has to send a
                // valid state name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only while it shows real text, so a no-track
                        // message stays visible after stopping.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the new track's text and the pause button while the track loads. The
                    // position resets to 0:00 because the previous track's progress no longer
                    // applies.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi reloads duration, position and title from the service and
                    // restarts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Starts blinking the current time. The Stopped, Preparing and Playing
                    // branches call stopBlinking, which ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update item display
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same scale as getDuration, which sets the seek bar
                // maximum. TimeFormatter turns it into text; a missing extra shows 0:00.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string. Otherwise, while the service is
                // stopped and the title shows real text, the title is blanked to match the Stopped
                // handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String msg = intent
                        .getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; the buttons and seek bar keep
                // their state.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to Audio271202_PlaylistManager results. A loaded or expanded playlist is read
         * from the manager's static current playlist, given the shuffle and repeat modes stored in
         * preferences, synced with the service and shown. A failed load falls back to expanding
         * from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Done loading
                boolean isCurrentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                // Modes come from preferences, not from the loaded playlist, so the user's latest
                // choice overrides whatever the saved file holds.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271202_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list straight back through the manager, now carrying the modes
                    // just applied.
                    savePlaylist();
                    // Uses the check made before currentPlaylist was replaced. The service gets
                    // the new list only if it had none or held the old version of this one, so
                    // playback of another playlist is left alone.
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls because the service may now hold the new instance; if
                    // it is paused, the time starts blinking again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                                    audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Not loaded, expand instead
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Done expanding
                boolean isCurrentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271202_PlaylistManager
                        .getCurrentPlaylist();
                // Same steps as a load, but without a save here, because the expand intent already
                // asks the manager to save after expanding.
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh animation even when the manager returned no playlist, so a
                // finished expand always ends the animation that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Done saving
            } else if ("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error loading, saving or expanding
                String status_name = intent
                        .getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored, and valueOf throws on an unknown name. Only
                // an expand failure changes the screen, by stopping the refresh animation.
                if (status_name != null) {
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(status_name);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Service connection listeners
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs after the bind requested in onStart or playTrack. It shows the service state, then
        // reconciles playlists: a service with an empty playlist adopts currentPlaylist, while an
        // equal playlist held by the service replaces currentPlaylist, so the adapter shows the
        // service's live index and states. Any auto-play request is served only here, since
        // playTrack needs the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is what onStop checks before unbinding, and what playTrack checks to
            // choose between binding and refreshing.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list without
                // starting playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(newPlaylist)) {
                    // An equal playlist in the service wins because its index and player state are
                    // live; the adapter is pointed at that instance.
                    currentPlaylist = newPlaylist;

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter pa = (PlaylistAdapter) adapter;
                        pa.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack comes from the launching intent and takes priority over
                // autoPlayPending. Both are cleared once used, so a later rebind does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost.
     */
    private boolean serviceBound = false;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Points the cache service at audio_cache.dat, then asks it to preload this screen's
        // Audio271202_cache.dat.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService
                    .switchCache("audio_cache.dat");
            audioCacheService
                    .preloadCache("Audio271202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    private boolean cacheServiceBound = false;
    /**
     * Its runnable flips the current time view between visible and invisible on each tick.
     * stopBlinking stops the timer and forces the view visible, so it is not left hidden
     * mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Blink current time
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Display rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Runnables
    private Runnable progressUpdater = new Runnable() {

        // Polls the service position once a second while it plays. Each run updates the seek bar
        // and time text, then reposts itself on the seek bar only if the service is still playing.
        // The loop therefore ends on pause or stop, and refreshPlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update position
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar is then given -1,
                    // which ProgressBar clamps to its minimum, and the text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType currentPlayerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private AudioService audioService = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private AudioCacheService audioCacheService = null;
    /**
     * Obtained in onCreate, before onStart registers any receiver. All three receivers go through
     * it, so only broadcasts sent within this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Builds the text for sharing a track, wrapped in the listening_to string. For example, title
     * "Song", album "LP" and year "1999" give "Song (LP, 1999)". A downloadable track also gets
     * its URI after a space. Without a title the URI alone is used, and with neither an empty
     * string is passed to listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                // Default now playing text is just the track title
                nowPlayingText = track.title;
                String album = track.album, artist = track.artist, year = track.year;
                boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
                // Joins whichever of album, artist and year are present with ", " in that order.
                // With title "Song", artist "Band" and year "1999" but no album, the result is
                // "Song (Band, 1999)"; with none of the three, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI is appended only for downloadable tracks, after the title and any
                // parenthesised part.
                if (track.isDownloadable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                nowPlayingText = track.uri;
            }
        }
        // listening_to is a format string that takes the built text as its single argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. type is one of the first three request
     * codes and index the track; both are stored first so onRequestPermissionsResult can finish
     * the job after the system prompt. If the permission is already held, the matching save type
     * goes to setAsRingtone at once and the stored pair is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // Check public storage permission first
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We need this permission to set the ringtone
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show UI to get permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored type, so the result
                                        // callback can map it back to the kind of sound.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio271202.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    }
                                    // Negative and any other button drop the stored type and
                                    // index, so no stale track is set later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Clear continuation
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear continuation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            // Continue with saving ringtone based on pending type and index
            switch (type) {
                // Maps request code to save type: PERMISSION_REQUEST_NOTIFY (2) becomes
                // NOTIFICATION_SAVE_TYPE (2), but PERMISSION_REQUEST_ALARM (3) becomes
                // ALARM_SAVE_TYPE (4). The two sets of numbers cannot be used in place of each
                // other.
                case PERMISSION_REQUEST_WRITE: {
                    setAsRingtone(index, FILE_SAVE_TYPE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFY: {
                    setAsRingtone(index, NOTIFICATION_SAVE_TYPE);
                    break;
                }
                case PERMISSION_REQUEST_ALARM: {
                    setAsRingtone(index, ALARM_SAVE_TYPE);
                    break;
                }
                default:
                    break;
            }
            // Clear continuation
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23, writing system settings needs the user's grant on a settings screen. The type
     * and index are stored and a confirm dialog is shown; OK opens the MANAGE_WRITE_SETTINGS
     * screen for this package. If access was granted, onActivityResult continues with
     * checkStoragePermissionAndSet; cancel, back or any other button clears the stored pair.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings screen on this app's own
                                // entry, so it has to name the application id.
                                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                                startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Clear continuation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear continuation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by PlaylistAdapter when a row is tapped. Negative indexes are ignored; any other
     * index starts playing that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks Audio271202_PlaylistManager to load the saved playlist file, with maxAge in
     * milliseconds; onCreate passes 86400000 (24 hours) or 0. The outcome arrives as a
     * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271202.PlaylistManager.action.LOAD", null, this,
                Audio271202_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271202_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the fields the track info dialog displays. Artist, album and year come from a file's tags.
     * A result counts as missing when it is null or is the very instance TrackInfo2.empty()
     * returns, since != compares identity.
     */
    private void showTrackInfoState(AudioItem track, TrackInfo2 result, TrackInfo tags) {
        if (result != null && result != TrackInfo2.empty()) {
            // A stream result puts its current song two line separators below the track title, so
            // "Radio" and "Song" show with a blank line between them. An empty song title leaves
            // just the track title.
            String sep = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? (track.title + sep
                    + sep + result.getSongTitle())
                    : track.title;
            // One line each for status, current and unique listeners, peak, maximum and bitrate.
            // online 0 picks the offline string and any other value the online string.
            trackInfoShoutcast = getString(result.online == 0 ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                    + sep
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + sep
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + sep
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + sep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Tag fields may themselves be null; onPrepareDialog treats null and empty alike and hides
        // that field.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = track.description;
    }

    /**
     * Dialog work is posted to mainHandler so it runs on the main thread whichever thread calls
     * this. The pending fields are cleared first, so onSaveInstanceState stops saving the finished
     * item.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 result, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the cancel prompt dialog first
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoState(track, result, tags);
                    // A new result starts scrolled to the top; only a restored dialog uses a saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog that onCreateDialog built once and refills it
                    // through onPrepareDialog.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * Makes the service hold the given playlist while keeping the track the service is on. If the
     * service holds a different playlist, the method returns before setPlaylist and leaves it
     * alone. If it holds the same playlist in another state, the service's current index is copied
     * across. When that index no longer points at the service's current item in the new playlist,
     * the item is looked up there, first by item and then by URL, before the index is applied. Then
     * the service's playback state is copied.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The test is against currentPlaylist, not the argument. When the service holds a
                // list that matches the one on screen, the index lookup is skipped and only the
                // player state is copied.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 and its current item is X, but the new
                    // list has X at 5. getItem(3) is not X, so indexOf finds 5, or indexOfUri does
                    // when the objects differ but the URI matches. An index that fails
                    // isValidIndex is not applied.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist, which then simply receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Tints the shuffle button: activeColor for SHUFFLE, inactiveColor for SEQUENTIAL. The icon is
     * replaced only for SEQUENTIAL and unknown modes, so SHUFFLE keeps the icon the view already
     * has. An unknown mode returns early with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleTint = activeColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleTint = inactiveColor;
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(shuffleTint, Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the on-screen list and to the service's list, then stores it under
     * KEY_PLAYLIST_MODE so getShuffleMode returns it next time. A non-empty message is shown as a
     * toast; null shows nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String userNotification) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // The service list is shuffled only when it does not match currentPlaylist,
                    // which was already shuffled above, so a matching list is not shuffled twice.
                    if (!audioPlaylist.matches(currentPlaylist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save for next time
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name, which getShuffleMode turns back with valueOf.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (userNotification != null && userNotification.length() > 0) {
            showToast(userNotification);
        }
    }

    /**
     * Sets the repeat button. OFF uses the plain icon in inactiveColor, ONE_TRACK the repeat-one
     * icon, and ALL_TRACKS the plain icon; both of the latter are tinted activeColor by the final
     * setColorFilter. An unknown mode returns early with inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatTint = activeColor;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTint = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(
                            this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(repeatTint, Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on currentPlaylist, then stores its name under
     * KEY_REPEAT_MODE and shows a non-empty message as a toast. Unlike setShuffleMode, it does not
     * touch the service's playlist object directly.
     */
    private void setRepeatMode(RepeatMode mode, String userNotification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save for next time
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (userNotification != null && userNotification.length() > 0) {
            showToast(userNotification);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isActive is true and the
     * service holds this screen's playlist, so passing true while another playlist plays still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean playing = isActive && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string unequal to lastBadHtml; while lastBadHtml is null, every non-null
     * string counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Analytics title; the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271202_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the screens treated as parents, read from a string array resource.
     */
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
     * Asks the shared ParentChecker, under the "material" key, whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the control tints from the toolbar theme or a palette swatch. -1 means no swatch:
     * activeColor then comes from the toolbar theme's primary colour, and keeps its current value
     * if the theme attribute is missing. Play, pause, previous, next and the texts get
     * activeColor; shuffle and repeat get inactiveColor until their update methods retint them.
     */
    private void applyToolbarColors(int swatchTextColor) {
        ImageView img;

        // Playback controls
        if (swatchTextColor == -1) {
            int selectedTheme = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils
                        .createThemedContext(this, selectedTheme));
            }
        } else {
            activeColor = swatchTextColor;
        }
        // Copying first gives inactiveColor a usable value when no toolbar theme is set; with a
        // theme, the secondary colour derived from activeColor replaces it.
        inactiveColor = activeColor;
        {
            int selectedTheme = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                inactiveColor = ThemeUtils.getSecondaryColor(
                        ThemeUtils.createThemedContext(this, selectedTheme),
                        activeColor);
            }
        }
        img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, Mode.SRC_IN);
        }
        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Last step of the set-sound flow, reached once permissions are in place. A toast refuses the
     * request when external storage is not mounted, there is no playlist, the index gives no
     * track, the track is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService receives the track, the playlist folder and the save type.
     */
    private void setAsRingtone(int index, int setType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(setType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Storage is mounted, continue the process
        if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.isValidIndex(index) ? currentPlaylist
                    .getItem(index) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSetTypeLabel(setType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isCellularPhone() && setType == FILE_SAVE_TYPE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // AudioItem is cast to Parcelable for the extra, so it has to implement
                    // Parcelable for the service to receive it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM",
                            (android.os.Parcelable) track);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE",
                            setType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback at a list index. The index is set on currentPlaylist first, then the track
     * is read through the adapter, and a missing track ends the call there. With a service, it
     * gets currentPlaylist and a play intent naming the index; without one the list's index still
     * moves but nothing plays.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter)
                .getItem(index) : null;
        if (track == null) {
            return;
        }
        if (audioService != null) {
            // Update new playlist to service
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // If not bound yet, the same play intent is used for the bind and onServiceConnected
            // refreshes the controls; when bound, they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the playlist index and its
     * group names the action, which is how onContextItemSelected recovers both. Track info needs a
     * track; ringtone also needs telephony; notification, alarm and share depend only on their
     * flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null) {
            return;
        }
        if (!currentPlaylist.isValidIndex(index)) {
            return;
        }
        AudioItem track = currentPlaylist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            int itemId = 0;
            menu.add(GROUP_TRACK_INFO, index, itemId,
                    R.string.audio_context_menu_track_info); // Add track info
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        int order = 0;
        // Tablets without telephony get no ringtone entry, matching setAsRingtone's refusal on
        // such devices.
        if (showRingtoneAction && isCellularPhone()) {
            menu.add(GROUP_RINGTONE, index, order,
                    R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(GROUP_NOTIFICATION, index, order,
                    R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(GROUP_ALARM, index, order,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(GROUP_SHARE, index, order,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Names the kind of sound for error toasts; any value other than the three save types throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        int labelId = 0;
        switch (setType) {
            case FILE_SAVE_TYPE:
                labelId = R.string.ringtone;
                break;
            case NOTIFICATION_SAVE_TYPE:
                labelId = R.string.notification_sound;
                break;
            case ALARM_SAVE_TYPE:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(labelId);
    }

    /**
     * statusText is stored even when the view is missing, so it still reaches onSaveInstanceState
     * and the stopped-state checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles the return from the write-settings screen. If access was granted and both a type and
     * an index are still stored, the flow continues with the storage check; otherwise the stored
     * pair is cleared. Every request code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Resume saving ringtone
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // Clear continuation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. prev and next go through the service only when it holds this
     * screen's playlist; otherwise they just move the list's own current index and redraw the
     * rows, without playing. The shuffle button toggles between two modes and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Hands currentPlaylist to the service and asks it to play the list's current index,
            // or 0 without a list.
            case R.id.play: {
                if (audioService != null) {
                    // Update new playlist to service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.zalvania.lgunafflma.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist
                                    .getCurrentIndex() : 0);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so no
                // separate null check is needed before its getters.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on
            // SEQUENTIAL or SHUFFLE.
            case R.id.indicator_shuffle: {
                // Toggle shuffle mode
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Toggle repeat mode
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the playlist index taken from the item id; id
     * -1 goes to super. The three set-sound groups first check write-settings access, then either
     * continue with the storage check or ask for access. Every known group returns true, even when
     * nothing happened because a flag was off or the track was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Example: long-pressing row 4 and choosing Ringtone gives index 4 with
            // PERMISSION_REQUEST_WRITE. If settings can be written,
            // checkStoragePermissionAndSet(1, 4) runs and may end in setAsRingtone(4,
            // FILE_SAVE_TYPE).
            case GROUP_RINGTONE: {
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_WRITE,
                                index);
                    } else {
                        // Need user approval to write system settings
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_WRITE,
                                index);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFY,
                                index);
                    } else {
                        // Need user approval to write system settings
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFY,
                                index);
                    }
                }
                break;
            }
            case GROUP_ALARM: {
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARM,
                                index);
                    } else {
                        // Need user approval to write system settings
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM,
                                index);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (showShareAction) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // Only an empty built text falls back to naming the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this,
                                                appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Queues a download that starts playback when done. A PLAY intent for AudioService
            // carries the index, playlist id, manager prefix and title, plus a pending intent that
            // reloads the playlist file; it is wrapped in a PendingIntent the cache service fires
            // as the autoplay action. Only downloadable, non-live tracks qualify.
            case GROUP_ADD_TO_QUEUE: {
                if (currentPlaylist != null) {
                    final AudioItem track = currentPlaylist.getItem(index);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        // A fresh request code per PendingIntent stops the system from returning
                        // an earlier one whose intent matches but carries different extras, since
                        // extras are not compared.
                        int requestId = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String localTitle = track.title;

                        Intent downloadIntent = new Intent(
                                "com.zalvania.lgunafflma.audio.action.PLAY", null, this,
                                AudioService.class);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
                        }
                        downloadIntent.putExtra(
                                "com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio271202_PlaylistManager.getActionPrefix());
                        if (localTitle != null && !localTitle.isEmpty()) {
                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE",
                                    localTitle);
                        }
                        Intent loadIntent = Audio271202_PlaylistManager.createLoadIntent(this,
                                "Audio271202_playlist.json");
                        PendingIntent loadIntentPending = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                loadIntentPending);
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, requestId, downloadIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service when there is one; otherwise the same
                        // request goes out as a DOWNLOAD intent with the URI, the autoplay flag
                        // and the pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false,
                                    true, autoplayIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Downloads without autoplay; tracks that are not downloadable or are live streams are
            // skipped.
            case GROUP_SAVE_FOR_LATER: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track == null || !track.isDownloadable()
                            || track.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(track.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                track.uri);
                        intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case GROUP_PLAY_TRACK:
            case GROUP_START_TRACK: {
                // Start playback at this track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds, so a menu opened on another row does not pause or stop the playing
            // track.
            case GROUP_PAUSE: {
                // Pause playback
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_STOP_NOW: {
                // Stop playback immediately
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // If the service has this row loaded, it seeks to 0 and the cached progress is cleared
            // too; otherwise only the cached progress is cleared, and only with a bound cache
            // service. Rows redraw only when something was reset.
            case GROUP_RESET_POSITION: {
                // Reset position
                if (audioService != null && currentPlaylist != null) {
                    boolean refresh = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        // Track is loaded in service, reset position there
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        // Reset position in cache directly
                        audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound cache service, or with a DELETE intent
            // carrying the URI.
            case GROUP_DELETE_FILE: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalvania.lgunafflma.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // fetch that fits pendingItem.
            case GROUP_TRACK_INFO: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and title state, then gets the playlist. If
     * the manager is idle, an expandable playlist is loaded from its saved file, while a
     * non-expandable one is built here from resource arrays and shown at once. If the manager is
     * busy, only the refresh action is prepared and the list waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271202_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout file instead of
            // replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Register button clicks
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
        ImageButton ib;
        ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        // Configure list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that its own size does not change with the adapter's
        // contents; content changes still go through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean needInitialCloudLoad = false;
        // Restores what onSaveInstanceState wrote; the title view gets the saved status text right
        // away.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(KEY_LAST_BAD_HTML);
            // A saved pendingItem means a fetch was running, and it makes the playlist load below
            // use a zero age.
            pendingItem = icicle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needInitialCloudLoad = true;
            }
            trackInfoTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = icicle
                    .getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity does not
        // start it again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra(
                    KEY_AUTO_PLAY_TRACK,
                    -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        if (!Audio271202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271202_track_types,
                    R.array.Audio271202_track_files);
            if (playlistExpandable) {
                // Check for saved playlist, only if expandable
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while a track info dialog or fetch is being
                // restored.
                loadPlaylist(!showingTrackInfo && !needInitialCloudLoad
                        ? 86400000L : 0L);
            } else {
                // Non-expandable, expand into currentPlaylist in activity
                // (not service)
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // Same key, modes and playlist id as expandPlaylist, so a list built here and one
                // expanded by the manager carry the same identity data.
                expander.key = "Audio271202/playlist_754182_544913_271202";
                expander = expander.fromResources(this,
                        R.array.Audio271202_track_files,
                        R.array.Audio271202_track_titles,
                        R.array.Audio271202_track_descriptions,
                        R.array.Audio271202_track_types);
                expander.expandMode = (Playlist.ExpandMode.AUTOMATIC);
                expander.shuffleMode = (getShuffleMode());
                expander.repeatMode = (getRepeatMode());
                expander.playlistId = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // Configure menu for animated or show refresh action
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio271202_track_types,
                        R.array.Audio271202_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand already under way shows the refresh animation again; a running load
            // does not.
            if (Audio271202_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Configure volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load contentAdLayout with ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // Remember display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady calls again with the real text colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once: a cancellable progress dialog for the fetch, and the info
     * dialog. The info dialog inflates a fresh view, kept in trackInfoView, which onPrepareDialog
     * fills every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog drops the stored dialog after a cancelled fetch, so the
                        // next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                b.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = b.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu and drops switched-off items. The share item is forced into the
     * toolbar with its icon. If an expand started before the menu existed, refreshAnimating makes
     * updateRefreshAction run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The refresh item is kept and cached only when needRefreshAction is set, which onCreate
        // does for expandable playlists.
        if (needRefreshAction) {
            // Cache refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running fetch and drops the item and service references; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options actions and passes anything unhandled to super. The shuffle entries leave
     * handled false, so after changing the mode they also reach super; the repeat entries act only
     * when a playlist exists. Refresh saves the list position and starts a new expand.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // Example: a downloadable track whose service text is "Song (LP)" gives
                // listening_to("Song (LP)"), a space and its URI. A no-track service text adds
                // nothing, so only the URI or the app-name fallback remains.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isDownloadable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist
                            .getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback index whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save playback state
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog just before it is shown. For track info, each of artist, album, year,
     * stream and description shows its heading, divider and text only when its value is non-empty,
     * and the title falls back to a no-title string. For the fetch dialog it starts the lookup
     * that fits pendingItem: stream info, asset tags or file metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while the dialog is meant to be showing and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after layout has
                        // measured the new text; scrolling right away would find nothing to
                        // scroll.
                        final ScrollView scroller = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingItem;
            // With no item the dialog is closed and a no-track toast shown; both run from a posted
            // runnable rather than inside this prepare call.
            if (track == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio271202.this,
                                    R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            if (track.type.isLiveStream()) {
                // A stream whose URL equals lastBadHtml skips the network lookup and shows the
                // dialog with an empty result.
                if (isDifferentFromLastBad(track.uri)) {
                    pendingItem = track;
                    String url = track.uri;
                    StreamInfoTask task = new StreamInfoTask(
                            new StreamInfoTask.TrackCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(track, result, null);
                                    pendingTask = null;
                                    pendingItem = null;
                                }
                            });
                    pendingTask = task;
                    task.execute(url);
                } else {
                    showTrackInfo(track, TrackInfo2.empty(), null);
                }
            } else {
                pendingItem = track;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        showTrackInfo(track, TrackInfo2.empty(), info);
                    }
                };
                // Asset paths are relative to the playlist folder when there is one: folder
                // "music" and URI "a.mp3" open "music/a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(
                            metadataListener);
                    pendingTask = task;
                    try {
                        String assetPath = track.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd works only for assets stored uncompressed; others throw, which
                        // lands in the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(afd);
                    } catch (IOException e) {
                        // Unable to open asset file
                        e.printStackTrace();
                        // Dissociate the task from this Activity
                        pendingTask = null;
                        pendingItem = null;
                        // Handle in UI thread
                        if (mainHandler != null) {
                            // On failure the info fields are filled without tags and only the
                            // progress dialog is removed.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfoState(track,
                                            TrackInfo2.empty(), null);
                                }
                            });
                        }
                    }
                } else {
                    FileMetadataTask task = new FileMetadataTask(
                            metadataListener);
                    pendingTask = task;
                    task.execute(track.uri);
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int selectedItemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request. A grant sets the stored track as the matching kind of sound; a
     * denial, or the empty arrays of a cancelled request, does nothing. The stored type and index
     * are cleared in every case, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, FILE_SAVE_TYPE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, NOTIFICATION_SAVE_TYPE);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, ALARM_SAVE_TYPE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // Clear pending continuation
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. If the manager's recorded status is EXPANDED the
     * playlist is expanded again, and if SAVED it is reloaded with the 24-hour limit; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdLoader.refresh();
        PlaylistStatus status = Audio271202_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
     * Set when the activity is kept across a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back: the pending fetch item, the info dialog texts and
     * scroll, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing; otherwise the key
        // is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
                refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is done or under way, and registers
     * the three local receivers. Each is registered once per start, since onStop unregisters it
     * and nulls its field. refreshPlaybackUi then shows what the current service state allows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        currentPlayerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                    "com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.zalvania.lgunafflma.Audio271202.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter2);
            }
        }
        // Update UI visibility
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, and unregisters the receivers. Cached views are forgotten so
     * onStart looks them up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Commit playlist state to PlaylistManager
        if (playlistExpandable
                && !Audio271202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the control bar background alone, while the tints still follow
     * the swatch text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main has to contain R.id.recycler, which onCreate uses without a null check; the other
     * views this class looks up are optional.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Support methods
    private void expandPlaylist() {
        // Starts a full expand in Audio271202_PlaylistManager. A playlist built from the key,
        // modes and id is set as the manager's current playlist, and the intent names the resource
        // arrays to fill it from and the file to save it to afterward. The refresh animation
        // starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio271202_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271202/playlist_754182_544913_271202";
        expander.expandMode = (Playlist.ExpandMode.AUTOMATIC);
        expander.shuffleMode = (getShuffleMode());
        expander.repeatMode = (getRepeatMode());
        expander.playlistId = getClass().getName();
        Audio271202_PlaylistManager.setCurrentPlaylist(expander.build());
        // Include expander data
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271202_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271202_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271202_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271202_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271202_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter the first time, and scrolls to the
     * position savePlaybackState stored. It then serves a pending auto-play once the service is
     * there.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio271202));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
        }
        // Same per-activity preferences as savePlaybackState, not the named file from
        // getPreferences().
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // The track plays only if the service is stopped, or paused on another playlist, so active
        // playback and a paused track of this list are not interrupted. The request is cleared
        // either way.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentlyPlaying = currentPlaylist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentlyPlaying = currentPlaylist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named file for the repeat and shuffle modes, separate from the per-activity file that
     * getPreferences(int) returns.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(
                "com.zalvania.lgunafflma.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                    KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, which refreshList
     * scrolls back to. With a playlist it also stores the player state name and the current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleIndex);
                    if (currentPlaylist != null) {
                        editor.putString(KEY_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Index to play once both playlist and service are ready, from the launching intent's
     * KEY_AUTO_PLAY_TRACK extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the service holds a playlist the same as the one shown, whether or not it is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The set-sound request carried across permission prompts: request code and track index, both
     * -1 when nothing is pending. onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone, so the ringtone entry stays; otherwise any
     * phone type other than NONE counts.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Without the item it sets refreshAnimating instead,
     * so onCreateOptionsMenu starts the animation later; once expanded, the flag is false.
     */
    private void updateRefreshAction() {
        boolean animating;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animating = false;
        } else {
            // Menu item not ready yet, start once it is
            animating = true;
        }
        refreshAnimating = animating;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending flag, so a menu
     * built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Resyncs the controls from the service. When the service is missing or holds another
     * playlist, the seek bar is disabled and the controls show no track. Otherwise the bar maximum
     * is the track duration, the title comes from the service only if it is unset or shows no
     * track, and times show 0:00 for -1. Without a seek bar in the layout the method changes
     * nothing.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Init state of player UI widgets
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by code, which also fires this
                        // listener, is ignored. The service seeks only while it holds this
                        // screen's playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands currentPlaylist to the manager through its static current playlist, then starts a SAVE
     * to the playlist file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271202.PlaylistManager.action.SAVE", null, this,
                Audio271202_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271202_playlist.json");
        Audio271202_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Acts only once the time view has been looked up, and leaves it visible whichever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set when a bind is requested, so onStart does not bind again before onServiceConnected;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Background pass that reconciles the cache service's records for each item of currentPlaylist
     * with files on disk and with the service's playback. Downloaded items whose files exist are
     * marked saved, and missing files clear the saved mark or reset the state to NONE. Queued
     * items are downloaded again when allowed, and the current track's state follows the player.
     * The result says whether a record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; doInBackground dereferences it, so it has
         * to be set before execute.
         */
        Audio271202 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean revised = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist == null || activity.audioCacheService == null) {
                return new Boolean(revised);
            }
            boolean prefetchEnabled = NetworkUtils.isWifiConnected();
            boolean downloadEnabled = NetworkUtils
                    .canDownload();
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.currentPlaylist
                        .isSameAs(activity.audioService
                                .getPlaylist());
                // When the service plays another playlist, items are compared with
                // AudioItem.empty() instead of the service's current item.
                AudioItem track = isCurrentPlaylist ? activity.audioService
                        .getCurrentItem() : AudioItem.empty();
                // isCancelled is checked on every step, so onStop's cancel ends the loop early.
                for (int i = 0, n = activity.currentPlaylist
                        .size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(track);
                        // Update cache state
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(uri);
                            if (cacheItem.saved) {
                                // The file check runs only when NetworkUtils.isWifiConnected() was
                                // true at the start; otherwise fileExists is false for every item.
                                boolean fileExists = prefetchEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(
                                        activity.audioCacheService
                                                .getCachePath(cacheItem.fileName)))
                                        .exists();
                                if (!fileExists) {
                                    activity.audioCacheService
                                            .setItemSaved(uri, false);
                                    revised = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = prefetchEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(
                                        activity.audioCacheService
                                                .getCachePath(cacheItem.fileName)))
                                        .exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(
                                            uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                                revised = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A QUEUED item is downloaded again only when downloads are allowed
                            // and the track is downloadable and not live. A PLAYING or STREAMING
                            // record for anything but the service's current track of this list is
                            // set to STOPPED.
                            if (downloadEnabled
                                    && status == CacheItem.CacheState.QUEUED) {
                                // Item was queued, restart download now
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(
                                        uri,
                                        CacheItem.CacheState.STOPPED);
                                revised = true;
                            }
                        }
                        // Update status, if applicable
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; otherwise continue skips the
                            // write.
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri,
                                    status);
                            revised = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the file state is reconciled; playback states are
                // left as they are.
                for (int i = 0, n = activity.currentPlaylist
                        .size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        // Update cache state
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean fileExists = prefetchEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(
                                        activity.audioCacheService
                                                .getCachePath(cacheItem.fileName)))
                                        .exists();
                                if (!fileExists) {
                                    activity.audioCacheService
                                            .setItemSaved(uri, false);
                                    revised = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = prefetchEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService
                                        .getCachePath(cacheItem.fileName)))
                                        .exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(
                                            uri, true);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                }
                                revised = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(revised);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }
            Boolean revised = (Boolean) result;
            if (revised && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The sync task in flight, if any; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask = null;
}
