/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService through start intents and follow it
 * through local broadcasts. The playlist is either built inline from four resource arrays or, when
 * expandable, loaded or expanded by Audio271182_PlaylistManager, which hands the result back
 * through its static current playlist and a broadcast handled by PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, the connection callback reconciles the activity's
 * playlist with the service's and runs any pending autoplay, and onStop saves, unbinds and
 * unregisters. Long-pressing a row offers track info, ringtone, notification and alarm sounds,
 * sharing and cache actions, with permission prompts and managed dialogs carrying state across
 * recreation.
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
 * Acts as the click listener for every control button and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu(ContextMenu, int) with a row position.
 */
public class Audio271182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created in onCreate and read by savePlaybackState and refreshList to save and restore the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Resource id of the app name, used when a share has no track text and falls back to
     * "listening to" plus the app name.
     */
    int appNameId;
    /**
     * Colour for the play, pause, previous and next icons, the title and both time labels, and for
     * shuffle or repeat icons when they are on; set by applyThemeColors.
     */
    private int activeTint;
    /**
     * Colour for the shuffle and repeat icons while those modes are off; applyThemeColors derives
     * it from activeTint and the toolbar theme.
     */
    private int inactiveTint;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
     * saved in onSaveInstanceState so the info dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by context group 6 before dialog 3 is shown, read by
     * onPrepareDialog, cleared by showTrackInfo, a cancel of dialog 3 or onDestroy, and saved in
     * the bundle.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState and applied when
     * the description section is shown again.
     */
    int trackInfoScrollY;
    /**
     * The metadata task currently running, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri against this value; a live stream whose uri equals it gets
     * empty info without a network query. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;
    /**
     * Shared helper behind isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Set as soon as a bind is started so a second onStart before the connection arrives does not
     * bind again; cleared with audioBound when onStop unbinds.
     */
    private boolean bindRequested;
    /**
     * True between onServiceConnected and onServiceDisconnected or the unbind in onStop; playTrack
     * uses it to decide between binding and refreshing the controls.
     */
    private boolean audioBound;
    /**
     * The three receivers are non-null only while registered with localBroadcastManager; onStart
     * creates and registers them, onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Service instance taken from the binder; may be null, so every use in this class is guarded
     * or follows a guard.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The cache service reference and cacheBound are set only through cacheServiceConnection;
     * context actions that find it null fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records with files and playback; onStop cancels it and
     * drops the reference.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Menu feature switches set true in the constructor; each gates both adding a context menu
     * entry and acting on it in onContextItemSelected.
     */
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean alarmMenuEnabled;
    /**
     * Whether the playlist comes from the playlist manager rather than being built inline; decides
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private int autoPlayTrack; // used to autoPlay the indicated track when audioService gets hooked up
    /**
     * Requests that track 0 be played once the service and playlist are both ready; consumed by
     * the connection callback or refreshList.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity is retained across a configuration change and reset by onPause.
     */
    private boolean retainingConfig;
    /**
     * Dropped when the cache service disconnects.
     */
    private ServiceHolder pendingTask;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;

    /**
     * Context menu code (1 ringtone, 2 notification, 3 alarm) of a sound change waiting on a
     * permission; -1 means none pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of that pending sound change; -1 means none.
     */
    private int pendingTrackPosition = -1;
    /**
     * The refresh action item, present only when needRefreshAction kept it in the options menu;
     * expanding its action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter; after a load it may be the same instance the service holds,
     * so index changes are then shared.
     */
    private Playlist playlist;
    /**
     * The view fields below are looked up lazily and cached; onStop and playTrack null some of
     * them so they are looked up again.
     */
    private TextView titleView;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation;

    /**
     * True while the track info dialog is meant to be shown; cleared by its OK and cancel handlers
     * and restored from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible;

    private PlayerType playerType;
    /**
     * One Toast reused by showToast so repeated messages replace its text instead of creating new
     * toasts.
     */
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service position every second while playing; see its body in the constructor.
     */
    private Runnable progressRunnable;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Toggles the current-time label while playback is paused on this playlist.
     */
    private BlinkTimer blinkController;

    /**
     * Sets defaults and builds the two service connections and the two runnables; both tints start
     * at the same value until applyThemeColors replaces them.
     */
    public Audio271182() {
        this.appNameId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection to AudioService: stores the instance, refreshes the controls, reconciles
        // playlists and runs any autoplay that was waiting for the service.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder; the reference it holds can yield
                // null, which the null checks below allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                audioBound = true;
                // Runs before playlist reconciliation so the seek bar, times and buttons reflect
                // whatever the service is already doing.
                updateControls();
                // A service paused on this playlist makes the elapsed-time label blink as the
                // pause cue.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                // Reconciles lists: when the service holds a non-empty list that isSameAs this
                // one, the service's instance is adopted so both share index and state; a
                // different non-empty list is left alone; a null or empty list is replaced by this
                // activity's.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service list counts as no list and falls to the branch that hands
                    // over this activity's playlist.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance means later index changes made here are
                        // seen by the service, and the adapter is repointed to show it.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex 0 and autoplay off keep the service from starting
                            // playback on its own after receiving or sharing the list.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service had no usable list, so it receives this activity's, again
                        // without autoplay.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Autoplay waits for the service. Example: an intent extra AutoPlayTrack of 3
                    // plays track 3 here, then both requests are reset so a reconnect does not
                    // replay it.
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
                // The icons follow the stored modes, which may differ from the service's until the
                // user toggles them.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                audioBound = false;
            }
        };
        // Connection to AudioCacheService; on connect it switches to the shared cache file and
        // then preloads this activity's own cache file, in that order.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.preloadCache("Audio271182_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // A disconnect also drops pendingTask.
                pendingTask = null;
            }
        };
        // Each tick swaps the label between visible (0) and invisible (4); invisible keeps its
        // space so the layout does not shift. Timing comes from BlinkTimer.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    // blinkVisible names the state to apply on this tick and is flipped after, so
                    // ticks alternate.
                    if (blinkVisible) {
                        textView = currentTimeView;
                        visibility = 0;
                    }
                    else {
                        textView = currentTimeView;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position into the seek bar and elapsed label, then reposts itself one
        // second later only while the service is playing, so pause or stop ends the loop.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means no position is known; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Entry point for setting a track as a sound. Pending type and position are stored first
     * because the permission dialog, the permission result and onActivityResult read them later.
     * Without storage permission it shows a rationale or requests it with the menu code as request
     * code; with permission it starts the change at once and clears the pending values.
     */
    private void setTrackAsSound(final int n, final int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackPosition = n2;
        // A result other than 0 (PERMISSION_GRANTED) means storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale dialog first when the platform says one should be shown; otherwise the
            // request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one; only
                        // positive keeps the pending values for the permission result.
                        switch (which) {
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                return;
                            }
                            case -1: {
                                // The request code is the menu code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio271182.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                return;
                            }
                            case -2: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // Request code n (1, 2 or 3) routes the grant to the matching case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            }
        }
        else {
            // Menu codes map to ringtone types: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4.
            // Example: alarm on row 5 calls startSetRingtone(5, 4), whose errors name alarm_sound.
            switch (this.pendingRingtoneType) {
                case 1: {
                    this.startSetRingtone(this.pendingTrackPosition, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(this.pendingTrackPosition, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(this.pendingTrackPosition, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared here because the change has been started and nothing is waiting on a
            // permission.
            this.pendingRingtoneType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Builds the share text: title with artist, album and year in parentheses, then the uri for
     * downloadable items, all passed through the listening_to format. Examples: "Song", artist
     * "A", year "1999" gives "Song (A, 1999)"; title only gives "Song"; no title gives the uri
     * alone; a null item formats an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String c = audioItem.title;
            if (c != null && c.length() > 0) {
                final String f = audioItem.artist;
                final String g = audioItem.album;
                final String h = audioItem.year;
                final boolean b = f != null && f.length() > 0;
                final boolean b2 = g != null && g.length() > 0;
                final boolean b3 = h != null && h.length() > 0;
                // Parentheses are opened only when at least one of artist, album or year is
                // present; otherwise the bare title is used.
                if (b || b2 || b3) {
                    String s2;
                    if (b) {
                        s2 = c + " (" + f;
                        if (b2) {
                            s2 = s2 + ", " + g;
                        }
                        if (b3) {
                            s2 = s2 + ", " + h;
                        }
                    }
                    else if (b2) {
                        s2 = c + " (" + g;
                        if (b3) {
                            s2 = s2 + ", " + h;
                        }
                    }
                    else {
                        // With no artist or album this branch is reached only when year is set, so
                        // it yields e.g. "Song (1999)".
                        s2 = c;
                        if (b3) {
                            s2 = c + " (" + h;
                        }
                    }
                    s = s2 + ")";
                }
                else {
                    s = c;
                }
                // Downloadable items get their uri appended after a space, e.g. "Song (A)
                // file.mp3".
                if (audioItem.isDownloadable()) {
                    String s3 = s;
                    if (s.length() > 0) {
                        s3 = s + " ";
                    }
                    s = s3 + audioItem.uri;
                }
            }
            else {
                // With no title the uri alone is used, and it is not appended a second time.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // Every path returns through the listening_to format.
        return this.getString(R.string.listening_to, new Object[] { s });
    }

    /**
     * Asks the playlist manager to load the saved JSON list, accepting a copy no older than n
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.LOAD", null, this, Audio271182_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271182_playlist.json");
        // onCreate passes 0 while a track info dialog is being restored and 86400000 (one day)
        // otherwise; onRestart also passes one day.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Final step of every track info fetch. Task and item are cleared at once so the progress
     * dialog's cancel no longer touches them; the rest is posted to the main thread, where dialog
     * 3 is replaced by dialog 2 after the fields are filled.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 loadResult, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        // The task callbacks may not run on the UI thread, so the dialog and field updates are
        // posted.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio271182.this.removeDialog(3);
                    // A null result or the object returned by TrackInfo2.empty(), compared by
                    // reference, leaves only the item title and no stream section.
                    if (loadResult == null || loadResult == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A stream song title goes below the item title after a blank line, e.g.
                        // "Radio" and "Song X" give "Radio", empty line, "Song X".
                        final String property = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + loadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String string;
                        // online != 0 selects the online status string; current, unique, peak and
                        // max listeners and bitrate then follow, one per line.
                        if (loadResult.online != 0) {
                            string = Audio271182.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            string = Audio271182.this.getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = string + property + Audio271182.this.getString(R.string.metadata_current_listeners, new Object[] { loadResult.currentListeners, loadResult.uniqueListeners }) + property + Audio271182.this.getString(R.string.metadata_peak_listeners, new Object[] { loadResult.peakListeners }) + property + Audio271182.this.getString(R.string.metadata_max_listeners, new Object[] { loadResult.maxListeners }) + property + Audio271182.this.getString(R.string.metadata_bitrate, new Object[] { loadResult.bitrate });
                    }
                    // Artist, album and year come from a file's tags. Stream info leaves them
                    // blank, so those sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    Audio271182.this.trackInfoScrollY = 0;
                    Audio271182.this.showingTrackInfo = true;
                    Audio271182.this.showDialog(2);
                    Audio271182.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and the service's, redraws the icon,
     * persists the mode name under PLAYLIST_MODE, and toasts when a message is given; menu paths
     * pass null and get no toast.
     */
    private void applyPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        // The service's list is shuffled separately only when it does not match this activity's,
        // which was already shuffled above.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.matches(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored in the shared audio preferences file, where getShuffleMode reads it back with
        // valueOf.
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; SEQUENTIAL and any
     * other value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ALL_TRACKS shows it
     * in the active tint; ONE_TRACK switches to the repeat-one icon in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The second setColorFilter replaces the first, so the icon ends in activeTint.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this activity's playlist, redraws the icon,
     * stores the name under REPEAT_MODE and toasts when a message is given.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        // getRepeatMode reads this value back, so the stored mode wins over the playlist's or
        // service's own mode.
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back or outside dismissal.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service is
     * on this playlist. Example: service playing another list's track with b true still shows
     * play.
     */
    private void updatePlayPauseVisibility(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri yields false.
     */
    private boolean isNewHtml(final String anotherString) {
        return anotherString != null && !anotherString.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending sound change and explains why system settings access is needed; OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there.
     */
    private void requestWriteSettings(final int n, final int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackPosition = n2;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // Only the positive button (-1) keeps the pending values; negative (-2), other
                // buttons and cancel clear them.
                switch (which) {
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        // Request code 50 is the one onActivityResult checks before resuming
                        // setTrackAsSound.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new list nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no list skips the index matching and receives the new list directly.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list that matches this.playlist skips index matching; one that matches
                // neither this.playlist nor newPlaylist is left alone and nothing is handed over.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played in the new list. Otherwise the item is looked up there, first as
                    // an object and then by uri. Example: if the reload reordered tracks and the
                    // service is on "b.mp3", the new list's position of "b.mp3" becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows and controls show the
                // right paused or playing state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no list or its list matched; startIndex 0 keeps it from
            // jumping to a start track.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeTint and inactiveTint and tints every control. -1 means derive the active colour
     * from the toolbar theme's primary colour; any other value is used directly, as when
     * onToolbarSwatchReady passes a swatch colour.
     */
    private void applyThemeColors(int activeTint) {
        // With -1 and no toolbar theme attribute, activeTint keeps its previous value.
        if (activeTint == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeTint = activeTint;
            }
        }
        else {
            this.activeTint = activeTint;
        }
        // inactiveTint defaults to the active colour and is replaced by the theme's secondary
        // colour when a toolbar theme exists.
        this.inactiveTint = this.activeTint;
        final int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme2), this.activeTint);
        }
        // Play, pause, previous, next and both time labels use activeTint; shuffle and repeat
        // start with inactiveTint until their update methods run.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeTint);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeTint);
        }
    }

    /**
     * From API 23 writing system settings needs a runtime check; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts SetRingtoneService for position n as sound type n2 (1, 2 or 4) after checking
     * storage, playlist, index, live stream and, for ringtones, telephony. Each failed check shows
     * a long toast instead.
     */
    private void startSetRingtone(final int n, final int n2) {
        // External storage must be mounted; getTypeName throws for any type other than 1, 2 or 4
        // when building this message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds; the message names the type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeName(n2) }), 1).show();
                        return;
                    }
                    // A ringtone (type 1) needs telephony; notification and alarm sounds do not.
                    if (!this.hasCellService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the type as extras.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeName(n2) }), 1).show();
        }
    }

    /**
     * Treats a missing TelephonyManager as having service; only a phone type of 0
     * (PHONE_TYPE_NONE) counts as no cell service, which also hides the ringtone context entry.
     */
    private boolean hasCellService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The time and title setters look their view up on first use and do nothing if it is absent
     * from the layout.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // Stored before the view lookup so the text survives even when the view is missing.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. When the service is not on
     * this playlist it resets them to the idle state and refreshes the rows.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the cached field.
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but left at 0.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is known or it shows no_track, so text
                    // from NOW_PLAYING_TEXT_CHANGED is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 and 0:00; a duration of -1 likewise shows 0:00.
                    final int position = this.audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    this.setCurrentTime(currentText);
                    final int duration = this.audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    this.setTotalTime(totalText);
                    // Starts the once-per-second progress loop when playback is running.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek only while the service plays this playlist; otherwise only the
                // label follows the thumb. Programmatic progress changes are ignored via the
                // fromUser flag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio271182.this.audioService != null) {
                            if (Audio271182.this.isPlayingCurrentPlaylist()) {
                                Audio271182.this.audioService.seekTo(n);
                            }
                            Audio271182.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar, zeroed times, no_track title, play shown, blink
                // stopped.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when unbound or without a playlist; compares lists with isSameAs rather than identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stops the blink only when a label exists.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            // The blink may have left the label invisible, so it is forced visible.
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Used after a playlist reload so the icons match the stored modes.
     */
    private void updateShuffleAndRepeatIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeName(final int n) {
        int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences with OFF as default. valueOf throws on
     * an unrecognised stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getPreferences2();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        // The fallback chain (playlist, then service, then OFF) is reached only when the
        // preferences object is null.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getPreferences2();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row and the playlist's player state and current track in this
     * activity's own preferences (getPreferences), separate from the shared modes file;
     * refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 (no row fully visible) is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The state is stored by enum name, e.g. "Paused".
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write this playlist to the JSON file; the list travels through
     * the manager's static field, which must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.SAVE", null, this, Audio271182_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271182_playlist.json");
        Audio271182_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    // Re-enters setTrackAsSound with the stored values, which may still prompt for
                    // storage permission.
                    this.setTrackAsSound(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id; the player controls act on the service only through
     * start intents, while shuffle and repeat change local state directly.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service, then asks it to play the playlist's
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise they only move the local selection and redraw rows without playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes using the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Item ids are track positions and group ids select the action; an id of -1 goes straight to
     * super. Groups 1 to 4 come from onCreateContextMenu, while groups 6 and 11 to 19 are
     * handled in the inner switch. A known group whose preconditions fail still returns true,
     * because its break leads to the final return. Only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    switch (menuItem.getGroupId()) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        // Track info: marks the item and shows progress dialog 3; onPrepareDialog
                        // for 3 starts the fetch.
                        case 6: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    item.type.isLiveStream();
                                    this.gettingTrackInfoItem = item;
                                    this.showDialog(3);
                                }
                            }
                            return true;
                        }
                        // Pause applies only to the row that is current in the list the service is
                        // playing.
                        case 16: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break;
                        }
                        // Restart: for the current playing row the service seeks to 0 and stored
                        // progress is reset; for other rows only stored progress is reset, and
                        // only when the cache service is bound.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    changed = true;
                                }
                                if (!changed) {
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                }
                                else {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                return true;
                            }
                            break;
                        }
                        // Delete cache: direct call when bound, otherwise a DELETE intent to
                        // AudioCacheService.
                        case 19: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(item.uri);
                                }
                                else {
                                    final Intent intent2 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                                    this.startService(intent2);
                                }
                                return true;
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Download then play: builds a PendingIntent to AudioService's PLAY action
                        // with index, playlist id, manager prefix, title and a nested load
                        // PendingIntent, and gives it to the cache service to fire after download.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable()) {
                                    if (item.type.isLiveStream()) {
                                        break;
                                    }
                                    // Fresh request codes from IdGenerator keep these
                                    // PendingIntents from being matched to and reused for earlier
                                    // ones.
                                    final int requestCode = IdGenerator.next();
                                    final Playlist playlist = this.playlist;
                                    final String title = item.title;
                                    final Intent intent3 = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                                    intent3.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271182_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent3.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                                    }
                                    // The nested load intent lets the service reload this playlist
                                    // from its JSON file when it starts.
                                    final Intent loadIntent = Audio271182_PlaylistManager.createLoadIntent(this, "Audio271182_playlist.json");
                                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                                    if (service != null) {
                                        // Bound cache service gets the call; otherwise a DOWNLOAD
                                        // intent with AUTOPLAY true carries the same
                                        // PendingIntent.
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(item.uri, false, true, service);
                                        }
                                        else {
                                            final Intent intent4 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent4.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                                            intent4.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                            intent4.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", service);
                                            this.startService(intent4);
                                        }
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                        return true;
                                    }
                                    // A null PendingIntent still consumes the menu item, with an
                                    // error toast.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    return true;
                                }
                            }
                            break;
                        }
                        // Cancel download needs a bound cache service; otherwise nothing happens.
                        case 13:
                            if (this.playlist == null) {
                                break;
                            }
                            if (this.cacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                    return true;
                                }
                                break;
                            }
                            break;
                        // Plain download with no autoplay; live streams and non-downloadable items
                        // fall through.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable()) {
                                    if (item.type.isLiveStream()) {
                                        break;
                                    }
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri);
                                    }
                                    else {
                                        final Intent intent5 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent5.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                                        intent5.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                        this.startService(intent5);
                                    }
                                    return true;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Groups 1 to 3 go straight to setTrackAsSound when settings are writable,
                // otherwise through requestWriteSettings; a disabled menu breaks to the final
                // return.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setTrackAsSound(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (!this.notificationMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                case 3: {
                    if (!this.alarmMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                // Share builds text with buildNowPlayingText and opens a plain text SEND chooser
                // target.
                case 4: {
                    if (!this.shareMenuEnabled) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem element = this.playlist.getItem(itemId);
                        if (element != null) {
                            String stringExtra = this.buildNowPlayingText(element);
                            // An empty text falls back to "listening to" with the app name.
                            if (stringExtra.length() == 0) {
                                stringExtra = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appNameId) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", stringExtra);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    break;
                }
            }
        }
        else {
            // Item id -1 carries no track position.
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, reads autoplay from the launch intent,
     * then builds the playlist inline or asks the manager for it, and finally applies theme
     * colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio271182_activity_title);
        // The controls layout is inflated into its stub; with inflated id -1 (View.NO_ID) the
        // inflated view keeps its own id from the layout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Each control listener is attached only when the view exists in the layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        // appNameId stays at -1 from the constructor until it is resolved here.
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        boolean showingTrackInfo = false;
        // Restores everything onSaveInstanceState stored, using the same keys.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An item still being fetched counts as showing info, so the playlist load below
            // accepts no cached copy.
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service reconnects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Autoplay is read only on a fresh start, so recreation does not replay the track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false, so only the AutoPlayTrack extra can trigger autoplay from
        // here.
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // broadcast delivers the list.
        if (Audio271182_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271182_track_types, R.array.Audio271182_track_files));
            }
            // Shows the refresh spinner only for an expansion in progress.
            if (Audio271182_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        else {
            // Expandable lists come from the manager: loaded from JSON, and expanded on
            // PLAYLIST_NOT_LOADED.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271182_track_types, R.array.Audio271182_track_files);
            if (this.playlistExpandable) {
                long n;
                // Max age 0 while restoring track info, one day (86400000 ms) otherwise.
                if (this.showingTrackInfo || showingTrackInfo) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.needRefreshAction = true;
                this.loadPlaylist(n);
            }
            else {
                // Fixed lists are built inline from the four resource arrays. key and playlistId are the
                // same values expandPlaylist uses for this list.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271182/playlist_754182_544913_271182";
                final Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio271182_track_files, R.array.Audio271182_track_titles, R.array.Audio271182_track_descriptions, R.array.Audio271182_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.playlistId = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Stores the current display rotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's primary colour.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info alert, 3 the indeterminate fetch progress; the system
     * re-shows managed dialogs after recreation and calls onPrepareDialog, which is why their
     * state is saved.
     */
    @Override
    protected Dialog onCreateDialog(final int i) {
        switch (i) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and cancel both clear showingTrackInfo so it is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            // Cancelling the progress dialog cancels the fetch, clears the item and removes the
            // dialog so the next showDialog(3) builds a fresh one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // After showTrackInfo has nulled the task, a cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(i);
            }
        }
    }

    /**
     * Share is shown as a toolbar action when enabled; refresh stays only for playlists that need
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is shown now that the item is available.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        }
        else {
            // Without a refresh item, updateRefreshItem can only remember the request.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the row menu: item ids carry the position and group ids select the action handled in
     * onContextItemSelected. An invalid position or missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // A null item gets a generic header and no track info entry.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (this.ringtoneMenuEnabled && this.hasCellService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; unhandled ones go to super. The shuffle items apply their
     * mode but report false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a track, else from the playlist's
                // current item, else the app name.
                String s = "";
                // The service's now-playing text is used unless it is empty or equals no_track;
                // downloadable tracks get their uri appended.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps the text in the listening_to format.
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String string;
                if (s.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appNameId) });
                }
                else {
                    string = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Refresh saves the scroll position, then re-expands the playlist from resources.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
        }
        // Items not handled here are offered to super.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 3 starts the right metadata task for the item; dialog 2 fills its sections from the
     * trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n != 3) {
                return;
            }
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            // With no item the progress dialog cannot fetch anything, so an error toast is posted.
            if (gettingTrackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio271182.this, R.string.error_getting_track_info, 1).show();
                        }
                    });
                }
                return;
            }
            // Live streams query stream info unless the uri equals lastBadHtml, in which case
            // empty info is shown at once.
            if (gettingTrackInfoItem.type.isLiveStream()) {
                if (this.isNewHtml(gettingTrackInfoItem.uri)) {
                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    final StreamInfoTask.TrackCallback streamHandler = new StreamInfoTask.TrackCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo2 loadResult) {
                            showTrackInfo(gettingTrackInfoItem, loadResult, null);
                        }
                    };
                    // The task is kept in trackInfoTask so cancel and onDestroy can stop it; its
                    // callback passes no file tags.
                    final StreamInfoTask task = new StreamInfoTask(streamHandler);
                    this.trackInfoTask = task;
                    task.execute(new String[] { gettingTrackInfoItem.uri });
                }
                else {
                    this.showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty(), null);
                }
            }
            else {
                // Files and assets read tags; their callback passes empty stream info plus the
                // tags.
                this.gettingTrackInfoItem = gettingTrackInfoItem;
                final TrackInfoCallback streamHandler = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty(), info);
                    }
                };
                // Assets are opened as file descriptors; other uris go to FileMetadataTask by
                // string.
                if (gettingTrackInfoItem.isAsset()) {
                    final AssetInfoTask task2 = new AssetInfoTask(streamHandler);
                    this.trackInfoTask = task2;
                    try {
                        // The playlist folder prefixes asset paths, e.g. folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3".
                        String path = gettingTrackInfoItem.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            path = audioFolder + "/" + path;
                        }
                        task2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // A missing asset clears the fetch state and posts dialog removal with an
                        // error toast.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio271182.this, R.string.error_getting_track_info, 1).show();
                                }
                            });
                        }
                    }
                }
                else {
                    final FileMetadataTask trackInfoTask = new FileMetadataTask(streamHandler);
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(new String[] { gettingTrackInfoItem.uri });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Fills dialog 2 only while it is meant to be showing; an empty title shows
            // track_has_no_title.
            final TextView viewById = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (viewById != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                }
                else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                viewById.setText(trackInfoTitle);
            }
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById3 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider, text) is visible (0) only with non-empty text and
            // gone (8) otherwise; album, year, stream and description below follow the same rule.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            }
            else {
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById5 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoAlbum);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById7 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoYear);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById9 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoShoutcast);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById11 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (viewById11 != null) {
                    viewById11.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoDescription);
                    textView5.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out the new text.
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
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (viewById11 != null) {
                    viewById11.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any unlisted mode check the "off" item.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setTrackAsSound; 3 (alarm) maps to sound type 4.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                // A grant result of 0 is PERMISSION_GRANTED; an empty array means the request was
                // interrupted.
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtone(this.pendingTrackPosition, 4);
                }
                break;
            }
        }
        // Pending values are cleared after any request code, granted or not.
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Expandable lists are refreshed on return: an EXPANDED status re-expands from resources, a
     * SAVED status reloads the JSON with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio271182_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores track info, refresh flags and title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An item still being fetched is saved so onCreate can treat the info dialog as showing.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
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
     * Binds the audio service, registers the three local receivers and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding once per start/stop cycle; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts stay inside the app process; AudioService state, position, title, track
        // and error events arrive here.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Shows stored state before the connection arrives; the connection callback redraws again.
        this.updateControls();
    }

    /**
     * Saves the playlist, cancels background sync, unbinds, unregisters receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio271182_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding happens only after a connection; bindRequested is reset so the next onStart
        // binds again.
        if (this.audioBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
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
        // Dropping these makes setTrackTitle and updateControls look the views up again after
        // restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopBlink();
        this.hideRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the tint colour n is applied
     * either way, and -1 there means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Swatch colours override the theme-derived tints.
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Rebuilds the playlist from the four resource arrays in the manager and saves it afterwards
     * (SAVE_AFTER_EXPANDING). The skeleton with key, modes and playlistId is passed statically before the
     * service starts. Refresh progress stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalvania.lgunafflma.Audio271182.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271182_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271182/playlist_754182_544913_271182";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio271182_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271182_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271182_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271182_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271182_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271182_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Collapsing the refresh action view ends the progress display and clears any deferred
     * request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Shows progress by expanding the refresh action view; when the menu does not exist yet the
     * request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean startProgress;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
        this.startProgressWhenReady = startProgress;
    }

    /**
     * Binds the playlist to the adapter, restores the saved scroll row and runs pending autoplay
     * when the service is connected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271182));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from savePlaybackState in the same per-activity preferences.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay here does not interrupt: it plays only when the service is stopped or paused on
        // a different list.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing pending leaves the method early.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Makes n current, hands the playlist to the service and sends a play intent for n. The item
     * is looked up through the adapter, so nothing is sent when the adapter or service is missing
     * or the index has no item.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Forces updateControls to look the title view up again.
            this.titleView = null;
            // Not yet bound: binds with the same intent and lets the connection callback refresh;
            // bound: refreshes now.
            if (!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes, unlike getPreferences, which is tied to
     * this activity class.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271182_activity_title);
    }

    /**
     * Parent class names for up navigation come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio271182.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Tracks AudioService broadcasts, but only while the service is on this playlist; anything
     * else is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio271182.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so a missing or unknown name throws.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Stopped: {
                        if (Audio271182.this.seekBar == null) {
                            Audio271182.this.seekBar = (SeekBar) Audio271182.this.findViewById(R.id.seekbar);
                        }
                        if (Audio271182.this.seekBar != null) {
                            Audio271182.this.seekBar.setProgress(0);
                        }
                        Audio271182.this.setCurrentTime("0:00");
                        Audio271182.this.updatePlayPauseVisibility(false);
                        Audio271182.this.stopBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (Audio271182.this.statusText != null && !Audio271182.this.statusText.equals(Audio271182.this.getString(R.string.no_track))) {
                            Audio271182.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the now-playing text and pause button with the timer reset.
                    case Preparing: {
                        if (Audio271182.this.audioService != null) {
                            Audio271182.this.setTrackTitle(Audio271182.this.audioService.getNowPlayingText());
                        }
                        Audio271182.this.updatePlayPauseVisibility(true);
                        Audio271182.this.stopBlink();
                        if (Audio271182.this.seekBar != null) {
                            Audio271182.this.seekBar.setProgress(0);
                        }
                        Audio271182.this.setCurrentTime("0:00");
                        break;
                    }
                    // Playing redraws everything, which also restarts the progress loop.
                    case Playing: {
                        Audio271182.this.updateControls();
                        Audio271182.this.updatePlayPauseVisibility(true);
                        Audio271182.this.stopBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        Audio271182.this.updatePlayPauseVisibility(false);
                        if (Audio271182.this.blinkController != null) {
                            Audio271182.this.blinkController.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after any state change so the playing marker follows.
                final RecyclerView.Adapter adapter = Audio271182.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only once the bar is known.
                if (Audio271182.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    Audio271182.this.seekBar.setProgress(intExtra2);
                    Audio271182.this.setCurrentTime(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track; while stopped, a non-empty text is
                // blanked unless no_track is already shown.
                String s = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio271182.this.getString(R.string.no_track);
                }
                else if (Audio271182.this.audioService != null && Audio271182.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio271182.this.statusText != null && !Audio271182.this.statusText.equals(Audio271182.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio271182.this.setTrackTitle(s);
            }
            else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action) && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; TRACK_CHANGED gets no handling here.
                final String stringExtra2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio271182.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded lists replace the current one, a
     * missing saved list triggers expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list
                // afterwards when it has none or holds the list shown so far. Example: a null
                // service gives false, a service with no list gives true.
                boolean b = true;
                if (Audio271182.this.audioService == null || (Audio271182.this.audioService.getPlaylist() != null && !Audio271182.this.audioService.getPlaylist().isSameAs(Audio271182.this.playlist))) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio271182.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio271182.this.getShuffleMode();
                // The list comes through the manager's static field; the stored shuffle and repeat
                // modes are applied on top.
                final Playlist currentPlaylist = Audio271182_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    (Audio271182.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio271182.this.playlist.shuffleMode = shuffleMode;
                    Audio271182.this.syncServicePlaylist(Audio271182.this.playlist);
                    Audio271182.this.refreshList();
                    Audio271182.this.updateShuffleAndRepeatIcons();
                    // A loaded list is written back so the saved copy carries the applied modes.
                    Audio271182.this.savePlaylist();
                    if (b) {
                        Audio271182.this.audioService.setPlaylist(Audio271182.this.playlist);
                        Audio271182.this.audioService.startIndex = 0;
                    }
                    Audio271182.this.updateControls();
                    if (Audio271182.this.audioService != null && Audio271182.this.isPlayingCurrentPlaylist() && Audio271182.this.audioService.getState() == AudioService.PlayerState.Paused && Audio271182.this.blinkController != null) {
                        Audio271182.this.blinkController.start();
                    }
                }
            }
            else {
                // No saved copy within the age limit: rebuild from resources.
                if ("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio271182.this.expandPlaylist();
                    return;
                }
                // Same adoption as PLAYLIST_LOADED without the save, since the expand request
                // already asks the manager to save afterwards; the spinner is hidden even when no
                // list came back.
                if ("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean b2 = true;
                    if (Audio271182.this.audioService == null || (Audio271182.this.audioService.getPlaylist() != null && !Audio271182.this.audioService.getPlaylist().isSameAs(Audio271182.this.playlist))) {
                        b2 = false;
                    }
                    final Playlist.RepeatMode repeatMode2 = Audio271182.this.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode2 = Audio271182.this.getShuffleMode();
                    final Playlist currentPlaylist2 = Audio271182_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        (Audio271182.this.playlist = currentPlaylist2).repeatMode = repeatMode2;
                        Audio271182.this.playlist.shuffleMode = shuffleMode2;
                        Audio271182.this.syncServicePlaylist(Audio271182.this.playlist);
                        Audio271182.this.refreshList();
                        Audio271182.this.updateShuffleAndRepeatIcons();
                        if (b2) {
                            Audio271182.this.audioService.setPlaylist(Audio271182.this.playlist);
                            Audio271182.this.audioService.startIndex = 0;
                        }
                    }
                    Audio271182.this.hideRefreshProgress();
                    return;
                }
                if ("com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if (!"com.zalvania.lgunafflma.Audio271182.PlaylistManager.broadcast.ERROR".equals(action)) {
                    return;
                }
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING has a visible effect.
                final String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (stringExtra == null) {
                    return;
                }
                final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        Audio271182.this.hideRefreshProgress();
                        return;
                    }
                    case ERROR_LOADING:
                    case ERROR_SAVING: {
                        return;
                    }
                    default: {
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state; returns whether any record changed so the rows can be redrawn.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute; every step reads the activity through it.
         */
        Audio271182 owner;

        @Override
        protected final Object doInBackground(final Object... array) {
            boolean changed = false;
            // Requires both a playlist and a bound cache service; otherwise it reports no change.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // File presence is confirmed only when isWifiConnected() returns true; otherwise
                // saved records are treated as missing.
                final boolean storageAvailable = NetworkUtils.isWifiConnected();
                final boolean downloadAllowed = NetworkUtils.canDownload();
                // With the service bound playback states are synced too; without it only file
                // checks run.
                if (this.owner.audioService != null) {
                    final boolean playingThisPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, items are compared against an empty
                        // item instead of null.
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.owner.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A saved record whose file is gone is marked unsaved.
                                if (cacheItem.saved) {
                                    final boolean present = storageAvailable && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!present) {
                                        this.owner.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when its file exists, or
                                    // falls back to NONE when it does not.
                                    final boolean present = storageAvailable && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (present) {
                                        this.owner.cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // Items still marked playing or streaming that are no longer
                                    // current become STOPPED.
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: streaming, playing or
                            // paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // Other service states leave the record as is and skip marking
                                    // a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Unbound service: only the saved and downloaded file checks apply.
                    final int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    final boolean present = storageAvailable && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!present) {
                                        this.owner.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean present = storageAvailable && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (present) {
                                        this.owner.cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService cacheService = this.owner.cacheService;
            }
            // The Boolean is read back by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows on the UI thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
