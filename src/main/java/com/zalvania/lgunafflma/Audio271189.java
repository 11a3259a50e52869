/*
 * Runs a playlist audio screen: it builds or loads the track list, shows it in a RecyclerView,
 * drives playback through a bound AudioService, and uses AudioCacheService for downloads, directly
 * when connected and by intents otherwise. Taps on buttons, list rows and menus become intents
 * started on those services, and their local broadcasts come back to the inner receivers, which
 * refresh the seek bar, time labels, title and list. The playlist field is shared with the
 * playback service and with the playlist manager service, which loads, expands and saves it to a
 * JSON file and passes results through its current-playlist slot. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * One instance receives all user input of the screen: it is the adapter's row-click and
 * context-menu listener, and the click listener for the play, pause, previous, next, shuffle and
 * repeat buttons wired in onCreate.
 */
public class Audio271189 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Item whose track info is being fetched. It is set before the progress dialog (id 3) opens
     * and cleared by showTrackInfo, by a failed asset open and by cancelling that dialog. It is
     * kept across recreation under "GettingTrackInfo" so that onPrepareDialog can find it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. The progress dialog's cancel handler cancels it, and does
     * nothing while it is null.
     */
    MetadataTask infoTask;
    /**
     * Compared with an item's URI before live-stream info is fetched: an equal URI skips the fetch
     * and shows empty info instead. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) should show its fields; the dialog's OK and cancel
     * handlers clear it. On recreation it also makes onCreate ask for a playlist reload with age
     * limit 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources need the playlist manager to expand them. It decides between
     * loading through the manager and building the playlist in place, and whether onStop saves and
     * onRestart reloads the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist. onServiceConnected or
     * refreshList consumes it and resets it to false, whichever first sees both.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set true when a non-configuration instance is handed back during a configuration change, and
     * reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, it lets savePlaylistState save and refreshList restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item of the options menu; null before onCreateOptionsMenu runs and when the
     * menu has no refresh action. Its action view is expanded while a playlist expansion runs and
     * collapsed when the expansion ends.
     */
    private MenuItem refreshItem;
    /**
     * Parks a refresh-indicator request made before refreshItem existed; onCreateOptionsMenu
     * replays it. It survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Bound playback service; null until the first onServiceConnected, and most code that uses it
     * checks for null first.
     */
    private AudioService audioService;
    /**
     * Cache service used for downloads, progress and cache-file queries. When it is null,
     * downloads and deletions fall back to intents started on AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Playlist shown in the list. It may be replaced by the instance the service already holds (in
     * onServiceConnected) or by one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private ServiceHolder pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, looked up once in onCreate and used for the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * Context-menu choice carried across the storage permission prompt or the write-settings
     * screen. -1 in either field means nothing is pending; refused and cancelled paths reset both
     * fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from preferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors in onCreate replaces these start
     * values, from the toolbar theme or later from the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags decide which context-menu actions are offered, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Next visibility the blink runnable applies to the current-time label; it flips after each
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity. It moves track-info results onto
     * that thread before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label: each run toggles it between VISIBLE and INVISIBLE. startBlink
     * starts the timer. It is stopped by a Paused broadcast, by connecting to a service paused on
     * this playlist, and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked the label up.
            if (currentTimeView != null) {
                int visibility;
                TextView textView;
                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility = 0;
                } else {
                    textView = currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the elapsed-time label from the service position. It then
     * reschedules itself one second later for as long as the service reports playing, and ends
     * once playback stops or onStop drops seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String s;
                    // -1 stands for no known position, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connections built in the constructor, so the same object is used to bind and to unbind.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Cache reconciliation task; onStop cancels it so it stops walking the playlist.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as a bind is asked for, so onStart does not bind again while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Last title passed to setTrackTitle, kept even when the view was missing. It is saved as
     * "StatusText" and compared with the no-track placeholder to decide when a title may be
     * replaced.
     */
    private String currentTitle;
    /**
     * Receivers registered on the local broadcast manager in onStart, then unregistered and nulled
     * in onStop, so each start registers fresh ones.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    /**
     * Shared helper that answers isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver =
            new AndromoActivity.ParentChecker();
    /**
     * Content view of the track-info dialog. It is inflated when the dialog is first created and
     * filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved with the instance state and
     * reapplied after the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; a null or empty section is hidden. All of them are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Creates the two service connections. The playback connection adopts or seeds the service
     * playlist and runs any pending auto-play; the cache connection picks the cache files.
     */
    public Audio271189() {
        serviceConnection = new ServiceConnection() {
            // Runs on each connection to AudioService, and the order of steps matters. The service
            // reference is stored first and the controls refreshed, then the playlists are
            // reconciled, and only then can auto-play pick a track from the reconciled list.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder carries a reference to the service. If it yields null, audioService
                // stays null and the playlist steps below are skipped.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlayerUi();
                // Matches AudioServiceReceiver's Paused handling: a service already paused on this
                // playlist stops the blink timer.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null)
                    blinkTimer.stop();
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed ours.
                    // setAutoPlay(false) keeps that handoff from starting playback on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit track from the launch intent is played first; otherwise a
                    // pending request plays track 0. Both flags are cleared so a later reconnect
                    // does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Once connected, the indicators follow the stored preferences rather than the
                // service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it switches the service to the shared cache
        // file and then preloads this screen's own cache file.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.preloadCache("Audio271189_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                pendingTask = null;
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs the local one. Most
     * controls use it to choose between sending intents to the service and acting on the local
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when s is non-null and differs from lastBadHtml. A null URI therefore never starts a
     * stream fetch. Example: lastBadHtml null and URI "a" gives true.
     */
    private boolean isDifferentFromLastHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Asks the user for write-settings access before a sound can be set. The choice is stored
     * first so that onActivityResult can finish it when the system settings screen returns under
     * request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Both buttons share this listener, so the button id decides: the negative button,
                // or any unexpected value, drops the pending choice.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that grants write-settings access to this
                        // package; its result comes back to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by its which argument.
     * Dismissing by back press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the chosen track as a system sound once storage write access is granted. Request codes
     * map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm), matching
     * getSoundTypeName. Without the permission it either shows a rationale dialog or asks
     * directly. onRequestPermissionsResult then finishes the job with the stored track index.
     */
    private void saveTrackAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale path only shows a dialog; its OK button issues the permission request
            // with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio271189.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code travels with the permission request, so the result handler knows
            // which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: request code 3 for track 5 calls setAsSound(5, 4), the alarm type.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Clears the pending choice, which was carried out directly.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finishes a save that waited for the permission prompt. The track index comes from
     * pendingTrackIndex because the result carries only the request code. An empty grantResults
     * array, as on an interrupted prompt, sets nothing. The pending choice is cleared for every
     * request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsPermission. Its result
     * code is ignored and the grant is checked again directly. On success the stored choice
     * continues into saveTrackAsSound, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50)
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                saveTrackAsSound(pendingRequestCode, pendingTrackIndex);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body without a super call, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks a track and hands it to SetRingtoneService. The checks run in order: external storage
     * mounted, playlist present, index valid and item found, item not a live stream, and for a
     * ringtone a device with a phone radio. Each failure shows a toast and stops. The service
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                else
                    audioItem = null;
                if (audioItem != null) {
                    // Live streams are refused, with a message that names the requested sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs a phone; notification and alarm sounds are
                    // allowed on any device.
                    if (!isCellularPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", soundType);
                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws, so callers must
     * pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Null or empty text shows nothing. The toast is created lazily with empty text and reused
     * afterwards.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Starts playback of the list row at index. The playlist's current index moves first, the item
     * is read from the adapter, and the whole playlist goes to the service before a play intent
     * with TRACK_INDEX is sent. Nothing is sent when the adapter or the service is missing, or
     * when the adapter returns no item.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem;
        // recyclerView must already be set; onCreate sets it before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            // The whole playlist goes to the service each time, so the service plays from the list
            // shown here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the cached title view, so the next setTrackTitle looks it up again.
            titleView = null;
            // Not bound yet: the method binds with the play intent and returns, leaving the UI
            // refresh to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * currentTitle is updated even when the title view is missing, so saved state and placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(String s) {
        currentTitle = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * The time labels are looked up once and cached in fields; a missing view makes the call a
     * no-op.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service holds this playlist. Example: while the service plays another screen's playlist,
     * this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * SEQUENTIAL, and any other value, sets the plain shuffle icon with the inactive tint. SHUFFLE
     * only switches the tint to the active color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences. Choosing SHUFFLE reshuffles the local playlist. The service's playlist is
     * reshuffled only when it does not match the local one. The mode is stored with a synchronous
     * commit, so getShuffleMode sees it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.matches(this.playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleMode turns back with valueOf; renaming
                // a constant would make stored values fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the same icon with the
     * active tint, and ONE_TRACK the repeat-one icon with the active tint. Any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator, and
     * stores the mode under REPEAT_MODE with a synchronous commit. The toast appears only for a
     * non-empty message, so menu choices that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the full playlist to the service and resumes at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the step goes through the service.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toast describes the new state: from SEQUENTIAL it turns shuffle on, and from
                // any other current mode it turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    message = getString(R.string.audio_shuffle_is_on);
                else
                    message = getString(R.string.audio_shuffle_is_off);
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                else
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                String message;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. An unexpected mode
                // returns and leaves everything unchanged.
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, message);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, in
     * the activity's private preferences. This store is separate from the file used for shuffle
     * and repeat. refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty; 0 is stored
            // instead.
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop drops it. With the service on this playlist, the bar is enabled, sized to the
     * track, positioned and polled each second while playing. Otherwise the controls reset to
     * 0:00, the no-track title and the play button, and the time label starts blinking.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the placeholder is showing, so a title set by a broadcast is
                    // kept.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String s;
                    // -1 from the service means no position: the bar goes to 0 and the label shows
                    // 0:00. A duration of -1 likewise shows 0:00 as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    } else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);
                    // Starts the one-second polling only while playing; from there progressUpdater
                    // keeps rescheduling itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh, and it reacts only to user
                // drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag seeks only when the service holds this playlist, but the
                                // elapsed label follows the thumb either way.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // While nothing plays here, the 0:00 label blinks.
                startBlink();
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Does nothing until the time label has been looked up. The label is forced visible as the
     * blinking starts.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All shuffle and repeat preferences live in this one named file in private mode;
     * getShuffleMode, getRepeatMode and their setters must all use it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. valueOf throws for a
     * stored name that is not a ShuffleMode constant. The fallback through the playlist and the
     * service runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Same lookup for the repeat mode under REPEAT_MODE, with OFF as default. Example: nothing
     * stored yields "OFF", which valueOf turns into RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file. The
     * playlist is passed through the manager's static current-playlist slot, which is filled
     * before the intent starts. Completion comes back as the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271189.PlaylistManager.action.SAVE", null, this, Audio271189_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271189_playlist.json");
        Audio271189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full expansion of the track resources by the playlist manager. A blank playlist
     * carrying the fixed key, the stored modes and this class name as id goes into the manager's
     * slot. The intent names the four resource arrays and the file, and asks for a save after
     * expanding. PLAYLIST_EXPANDED brings the result back while the refresh indicator runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271189_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate uses the same key when it builds the playlist directly from resources.
        expander.key = "Audio271189/playlist_754182_544913_271189";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same value onCreate uses.
        expander.playlistId = getClass().getName();
        // Filled before startService, so the slot already holds this playlist when the intent is
        // handled.
        Audio271189_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271189_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271189_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271189_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271189_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271189_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers a fresh expansion. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271189.PlaylistManager.action.LOAD", null, this, Audio271189_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271189_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the saved scroll row, and starts any auto-play the
     * launch asked for. The adapter is created once and afterwards only receives the new playlist.
     * Auto-play needs both a playlist and a service; without them the method returns after the
     * list is shown.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity passes itself as the adapter's context, row-click listener and
            // context-menu listener, with this screen's own row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271189));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scroll row saved by savePlaylistState; 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||: playback starts when the service is stopped, or when it is
            // paused on a different playlist. Example: a service paused on this same playlist
            // starts nothing, and the paused track stays.
            if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                playTrack(autoPlayTrack);
            // Cleared even when nothing started, so the request is used at most once.
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise the request is parked in
     * refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears a parked request, so a menu built later starts without the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service playlist that matches the local one skips the remapping, and the new
                // playlist keeps its own current index.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches the local one nor isSameAs the new
                    // one makes the method return, and the service keeps its playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item in the new playlist. Otherwise that item is looked up there,
                    // first as an item and then by URL. -1 means no match.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service plays the item at index 3, but in the new playlist
                        // that item sits at 5. Index 3 fails areSame, indexOf returns 5, and 5
                        // becomes current.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service has a playlist, even when no
                // remapping took place.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty, and the file the
     * service maps the path to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE (0) reports a device without
     * a phone radio, which hides and refuses the ringtone action.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Write-settings access is a separate grant from API 23 on; before that it is treated as
     * always present.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back. A missing playlist or an invalid position
     * adds nothing. The track-info entry needs an item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularPhone())
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context-menu choices: the item id is the row position and the group id is the
     * action. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 download, play,
     * pause, stop, reset progress or delete cached files. An item id of -1 and unknown groups go
     * to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; the storage permission check
                        // follows inside saveTrackAsSound.
                        if (canWriteSettings()) {
                            saveTrackAsSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAsSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAsSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text is built from the item's title, details and URI.
                                // An empty result falls back to the listening-to text with the app
                                // name.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // The progress dialog starts the fetch in onPrepareDialog, which reads
                            // pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded. The play intent is
                        // wrapped in a PendingIntent and handed to the download together with the
                        // autoplay flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep these PendingIntents apart, because
                            // PendingIntents that differ only in their extras would otherwise be
                            // treated as one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Built against AudioService directly, so it works without a bound
                            // service instance.
                            Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271189_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                            // A second PendingIntent lets the receiving service trigger a load of
                            // this screen's playlist file.
                            Intent loadIntent = Audio271189_PlaylistManager.createLoadIntent(this, "Audio271189_playlist.json");
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service connected, the download starts directly.
                                // Otherwise an intent with AUTOPLAY true and the same
                                // PendingIntent starts the cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // Without a PendingIntent the user is told, and the event still
                                // counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play choices from the menu go through the same playTrack path as row taps.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the service holds this playlist and the row is its
                // current track; other rows are ignored. Stop below follows the same rule.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the listening progress of the row. For the current track of this playlist
                // the service also seeks to 0. For other rows only the cache service's stored
                // progress is reset, which needs the cache service. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The cache service keys stored progress by the track URI.
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not connected.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate fills.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Row taps play the tapped row. A negative position, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, the list and the playlist. The controls stub is inflated and listeners
     * attached before the list is created. Saved state is then restored. Finally the playlist is
     * either requested from the playlist manager (expandable resources) or built right away from
     * resource arrays. Theme colors come last, once every control exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271189_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the inflated layout's own id, so lookups into it by id keep
            // working.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            // A failed inflation hides the stub. The later lookups then return null, and each of
            // them is null-checked.
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // playTrack, onServiceConnected and the receivers dereference recyclerView without checks,
        // so the layout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as not looked up yet.
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // Restoring after recreation: dialog flags, track-info texts, the title and the menu flags
        // come back from the bundle.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as restoring track info, which later
            // picks a reload age of 0.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            currentTitle = bundle.getString("StatusText");
            if (currentTitle != null)
                setTrackTitle(currentTitle);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras apply only to a fresh start, so a recreated activity does not auto-play
        // again. A missing extra gives -1.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so only the
        // menu flags and the indicator are set up. Otherwise this screen starts the work itself.
        if (!Audio271189_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271189_track_types, R.array.Audio271189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start without track info passes 86400000 (one day); recreation
                // while track info is shown or being fetched passes 0.
                refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources are turned into a playlist here, synchronously, using
                // the same key and id as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271189/playlist_754182_544913_271189";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio271189_track_files, R.array.Audio271189_track_titles, R.array.Audio271189_track_descriptions, R.array.Audio271189_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // refreshList can run because the playlist exists now; auto-play still waits for
                // the service to connect.
                refreshList();
            }
        } else {
            if (bundle == null) {
                // A fresh start still decides whether the refresh action is needed, while a
                // recreated activity keeps its restored flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271189_track_types, R.array.Audio271189_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271189_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no swatch color yet, so the active tint comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog around trackInfoView, and 3 the
     * indeterminate progress dialog shown while info is fetched. Both OK and cancel on dialog 2
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog hosts the view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The cancel takes effect only while a task runs. The dialog is removed
                        // rather than dismissed, so the next showDialog(3) creates it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2, each section (artist,
     * album, year, stream statistics, description) is shown only when its text is non-empty, and
     * otherwise hidden with its heading and divider; the title falls back to a no-title string.
     * For dialog 3 it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the text has been laid out; it reapplies
                        // the offset saved with the instance state.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the fetch for the pending item. Live streams use StreamInfoTask unless their
            // URI equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
            // anything else uses FileMetadataTask on the URI. Each task reports back through a
            // callback built from this activity and the item.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Audio271189$16 streamCallback = new Audio271189$16(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // URI equal to lastBadHtml: the item is shown with empty info, without a
                    // fetch.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = audioItem;
                Audio271189$17 metadataCallback = new Audio271189$17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    infoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException, for example for a missing or compressed
                        // asset.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio271189$18(this, audioItem));
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataCallback);
                infoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: a runnable built from the activity is posted.
            if (handler != null)
                handler.post(new Audio271189$19(this));
        }
    }

    /**
     * Shows fetched info for an item. Callers may run off the main thread, so the dialog work is
     * posted to handler. The progress dialog is removed and the texts are rebuilt: artist, album
     * and year are blanked, and the description comes from the item. Dialog 2 then opens with the
     * scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 opens, so the two are not
                    // shown together.
                    removeDialog(3);
                    String shoutcast;
                    // info is compared by reference with the empty instance; only real info adds
                    // the song title and the stream statistics lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = new StringBuilder()
                                .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu. The share item is always shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) when enabled, and removed otherwise. The refresh item is kept only
     * when needRefreshAction is set, and a parked refresh request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles options items. Shuffle items return false so that super also sees them; repeat items
     * count as handled only when there is a playlist. Refresh saves the scroll state before
     * expanding, so the list can return to the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            default:
                handled = false;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String text = "";
                // The share text prefers the service's current track: its now-playing text, unless
                // it is the no-track placeholder, goes into the listening-to string, followed by a
                // space and the URI when the item is downloadable. Without a track the playlist's
                // current item is used. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. The repeat submenu checks the off entry for OFF and for any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Binds to AudioService once per start, registers the three local receivers afresh and
     * refreshes the controls. onStop undoes the binding and the registrations, so the two must
     * stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second onStart from binding while the first connection is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding does not pass this intent to the service's start command; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updatePlayerUi();
    }

    /**
     * Returning from stopped: for expandable playlists the ad is refreshed, and the manager's last
     * status decides the work. EXPANDED starts a new expansion, SAVED reloads the file with the
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio271189_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each pause saves the scroll row, the player state and the current track, so they are stored
     * before the screen can be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // Stopped here, not in onStop, since onServiceConnected does not start the blinking again.
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Saves dialog and title state for recreation. The track-info scroll offset is read live from
     * the dialog only while it is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", currentTitle);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * cache reconciliation, unbinds, unregisters the receivers and drops cached views.
     * bindRequested is reset together with serviceBound, so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio271189_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with the toolbar colors. A background of -1 means none and leaves the controls'
     * background alone. The foreground color, which may also be -1, becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Derives the two control tints. A color of -1 takes the primary color of the toolbar theme,
     * and any other value is used as given. The inactive tint starts equal to the active one and
     * becomes its secondary variant when the theme attribute exists. Transport buttons, title and
     * times get the active tint; shuffle and repeat get the inactive one until their indicators
     * recolor them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // Example: without the toolbar theme attribute, both tints stay equal.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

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
     * Builds the share line for an item: the title, then whichever of artist, album and year are
     * present, joined by ", " inside parentheses, then a space and the URI for downloadable items.
     * Example: title "Blue", artist "A", no album, year "2001" gives "Blue (A, 2001)". Without a
     * title only the URI is used, or empty text. The result is always wrapped in the listening-to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: only an album "Live" gives "Title (Live)"; a bare title gets no
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Downloadable items get their URI appended after a space.
                if (audioItem.isDownloadable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. doInBackground uses it without a null
         * check, so it must be set before execute.
         */
        Audio271189 activity;

        /**
         * Walks the playlist on a background thread and updates the cache service's item records.
         * Saved files stay saved only when isWifiConnected and the file exists. Downloaded files
         * are promoted to saved under the same condition, or reset to NONE. Queued items start
         * downloading when canDownload allows, and play marks follow the service's current item.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per run, not per item.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean mobileDataAllowed = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Items unknown to the cache service skip the saved and queued checks
                            // but can still receive the current-item state below.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // Example: a saved item whose file is gone, or any saved item
                                    // while isWifiConnected is false, is marked unsaved.
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued, downloadable, non-live item starts downloading.
                                // Otherwise a PLAYING or STREAMING mark on a row that is not the
                                // service's current item is reset to STOPPED.
                                if (mobileDataAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (sameAsService && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, and play marks
                    // are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the walk, and redraws the list only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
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
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it into the service and redisplay it. NOT_LOADED starts an
     * expansion. An ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before the playlist is replaced: the service keeps receiving playlists
                // only if it had none, or had one that isSameAs the old local playlist. Example: a
                // service on another screen's playlist gives false, and its playback is left
                // alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                // The modes are read from preferences and override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redisplayed, so refreshList's
                    // auto-play check sees the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file right away.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // As in onServiceConnected, a service paused on this playlist stops the blink
                    // timer.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null)
                        blinkTimer.stop();
                }
                return;
            }
            if ("com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the resources are expanded from scratch.
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED, without the extra save, since the expansion was already
            // asked to save. The refresh indicator is stopped even when the manager's slot held no
            // playlist.
            if ("com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio271189_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus,
            // and valueOf throws on an unknown name. Only ERROR_EXPANDING has an effect.
            if (!"com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalvania.lgunafflma.Audio271189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. A broadcast is ignored unless the service
     * holds this playlist, so playback of another screen's playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState; a missing extra makes valueOf throw.
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early, blinks the time label and resets it
                    // to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and the time, shows play and blinks. A real title is
                    // blanked, while the no-track placeholder is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing rebuilds everything through updatePlayerUi, which also starts the
                    // progress polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // Paused shows the play button and stops the blink timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;
                    default:
                        break;
                }
                // After any state broadcast the rows are redrawn, so the list reflects the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates are dropped while seekBar is null, for example after onStop has
            // cleared it. A missing extra gives position 0.
            if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track placeholder. A non-empty text is
                // blanked while the service is stopped and a real title is showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action; ERROR shows its message in the title line when one is
            // given.
            if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
