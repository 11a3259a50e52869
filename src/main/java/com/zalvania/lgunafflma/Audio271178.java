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

import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows and plays an audio playlist.
 */
public class Audio271178 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each context menu item carries its action as the group id and the track index as the item
     * id, so onContextItemSelected switches on the group and reads the track from the id.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * onContextItemSelected handles groups 11 to 19, while onCreateContextMenu here adds only
     * groups 1, 2, 3, 4 and 6.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOADS_GROUP = 13;
    /**
     * BUFFER_GROUP and STREAM_GROUP share one case in onContextItemSelected, and both simply call
     * playTrack.
     */
    private static final int BUFFER_GROUP = 14;
    private static final int STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    // permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * A request code does three jobs: it is the code sent with ActivityCompat.requestPermissions,
     * it is kept in permissionRequestCode while the user answers, and it chooses the
     * RingtoneManager type later (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     * GET_TRACK_INFO_DIALOG is the spinner shown while metadata loads, and TRACK_INFO_DIALOG shows
     * the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    // activity request code for the write settings screen
    private static final int WRITE_SETTINGS_PERMISSION_DIALOG = 50;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    public Audio271178()
    {
    }

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameId, and the share paths
     * use it for the fallback text when no track text can be built.
     */
    int appNameId = -1;

    // set ringtone permission helpers
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this holds one pending sound request while the user
     * passes through the settings screen, a rationale dialog or the runtime permission prompt. -1
     * in either field means nothing is pending. Each decline or cancel path, and the end of
     * onRequestPermissionsResult, resets both fields to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Local playlist shown in the list. It is null until it is built in onCreate or delivered by
     * the playlist manager, and onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getPlayerType each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceHolder binderHolder;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Between the unbind
     * in onStop and the next bind it still refers to the earlier service, so every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. Where it is null, the download, autoplay and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding marks a bind in flight so that onStart does not bind twice. serviceBound
     * becomes true in onServiceConnected. onStop clears both fields, but only when the service is
     * bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0, under the same
     * conditions that apply to autoPlayTrack; both places reset it to false once they have acted.
     * onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * false again in onPause.
     */
    private boolean pausedForRetain;
    /**
     * True when the track resource arrays must go through the playlist manager's expand step. It
     * chooses between building the playlist in place and loading or expanding it, and it decides
     * whether onStop saves the playlist and onRestart reloads it. It survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * isNewHtml compares stream uris against this value. It is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * State of the track info dialogs. showingTrackInfo tells onPrepareDialog to fill the result
     * dialog, pendingTrackItem is the item whose metadata is being fetched, and the trackInfo
     * strings hold the text that is shown. All of it goes into the saved instance state, so after
     * rotation the dialogs can be rebuilt or the fetch rerun.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated for TRACK_INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads its ScrollView position from it.
     */
    View trackInfoView;
    /**
     * Scroll offset of the description's ScrollView. onSaveInstanceState saves it while the dialog
     * shows, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it to 0
     * for new info.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    MetadataTask trackInfoTask;

    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records a refresh animation that was requested before the options menu
     * existed; onCreateOptionsMenu replays it once refreshMenuItem has been found. The value is
     * saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu. It follows playlistExpandable:
     * it is set true on both the loading and the expandable paths of onCreate.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate which context and options menu entries are added, and which selections are
     * acted on; all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Reconciliation task for cache records. onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, kept even while no title view exists. It is restored
     * after recreation under "StatusText", and compared against the no_track string to decide
     * whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so that rapid mode changes replace the text on screen instead
     * of queueing further toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start from the same fixed value and are replaced in applyThemeColors.
     * activeColor tints the transport buttons and the time texts; inactiveColor tints the shuffle
     * and repeat indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Phase of the blinking time display, flipped on every blink tick.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * runnables posted from metadata callbacks therefore update dialogs and views on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once both the playlist and the service are available. It is read from
     * the "AutoPlayTrack" extra on first creation only, -1 means none, and refreshPlaylistView or
     * onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between shown and hidden. AudioServiceReceiver
            // starts the timer on Paused, and so does the service connection when the service is
            // already paused; showTimeCounter stops it and forces the time visible again.
            if (currentTimeView != null) {
                int visibility;
                // timeVisible describes the current tick: when it is true this tick shows the
                // text, and the flip below makes the next tick hide it.
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271178_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE names. It is separate
     * from getPreferences, which holds the list position and the playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
    	String className = "Audio";
    	return className.toLowerCase() + "_event";
    }

    /**
     * Called on return from the write settings screen opened by requestWriteSettingsPermission. If
     * the setting is now granted, the stored request resumes through setRingtoneWithPermission,
     * which may still ask for storage permission; otherwise the pending pair is dropped. Every
     * request code, this one included, is also passed on to the base class.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_DIALOG) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or at 0 without a playlist. The action goes through startService, so the service
        // runs as a started service and does not depend on the binding alone.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop go to the service without checking which playlist it holds, and do
            // nothing when no service reference exists.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service holds this playlist, prev and next are sent to the service, which
            // changes the track. Otherwise only the local current index moves and the list
            // redraws, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Any mode other than SEQUENTIAL counts as on,
            // so the next tap turns it off.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode== ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode each time.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateContextMenu stored the track index as the item id, so -1 means the item did not
        // come from that menu and the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm follow one path. With write settings access, the
            // request goes on to the storage permission check; without it, a rationale dialog
            // leads to the system settings screen and onActivityResult resumes the request. A
            // disabled flag breaks out, and the method still returns true.
            case RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            }
            case NOTIFICATION_GROUP: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            }
            case ALARM_GROUP: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            }
            // Shares plain text built by buildNowPlayingText, with the app name text as fallback.
            // A missing playlist or item shows a toast instead and still consumes the selection.
            case SHARE_GROUP: {
                if (shareContextEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sharedText = buildNowPlayingText(audioItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain"); // MIME type
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case STREAM_GROUP:
            // Buffering and streaming both start normal playback of the chosen row.
            case BUFFER_GROUP: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Downloads the track and has the cache service start playback when the download is
            // done. Live streams and tracks that cannot be downloaded fall through to the break
            // and do nothing.
            case DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntent.getService
                        // with flags 0 returns an existing PendingIntent whose intent and request
                        // code match, extras ignored, so reusing a code would keep the extras of
                        // an earlier download.
                        int intentRequestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;

                        String playIntentTitle = audioItem.title;

                        // play intent sent by the cache service once the download is done
                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        // The play intent carries everything the service needs to run without this
                        // activity: the track index, the playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the saved playlist JSON.
                        String playlistManagerPrefix = Audio271178_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                playlistManagerPrefix);
                        if (playIntentTitle != null && !playIntentTitle.isEmpty()) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", playIntentTitle);
                        }
                        Intent loadIntent = Audio271178_PlaylistManager.createLoadIntent(this,
                                "Audio271178_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                intentRequestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                String uri = audioItem.uri;
                                audioCacheService.startDownload(uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                String uri = audioItem.uri;
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", uri);
                                // auto-play after downloading
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Plain download with AUTOPLAY false, sent either directly or as an intent, depending
            // on whether the cache service is bound.
            case DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one there is no intent fallback, and
            // the selection still returns true.
            case CANCEL_DOWNLOADS_GROUP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        audioCacheService.cancelDownload(uri);
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached file of the track, either through the bound cache service or with
            // a DELETE intent to AudioCacheService.
            case DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; any other row breaks out and nothing is sent.
            case PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    // playlist has to match, and track has to be playable
                    boolean pause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (pause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean stop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Rewinds a track's saved progress. If the row is the service's current track, the
            // service also seeks to 0; otherwise progress is reset only through a bound cache
            // service. For example, with the service bound, the cache service unbound and another
            // row chosen, delete stays false and nothing changes.
            case RESET_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean delete = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (delete) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        delete = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        delete = true;
                    }
                    // The list redraws only when a reset happened, so rows show the new progress.
                    if (delete) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingTrackItem.
            case TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached after any break, so the selection counts as handled even when its case did
        // nothing.
        return true;
    }

    /**
     * Sets up the play bar and the list, restores dialog and title state after recreation, and
     * obtains the playlist in one of three ways described below. Binding the service and
     * registering receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271178_activity_title);
        // The play bar lives in a ViewStub and is inflated here. NO_ID keeps the id that the
        // inflated layout's root declares instead of replacing it.
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            mediaControlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsLayout = mediaControlsStub.inflate();
            if (controlsLayout == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after inflation, because they belong to the inflated
        // controls layout and findViewById would not find them earlier.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView's own size does not change when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null parcelable under "GettingTrackInfo" means a metadata fetch was running, and
        // gettingTrackInfo records that so the playlist load below uses an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, so a recreated activity does not show an empty title
            // before the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The "AutoPlayTrack" extra is read only on first creation, so a rotation does not start
        // the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager service is already loading, this waits for its broadcast and resumes
        // the refresh animation if an expand is under way. Otherwise expandable resources are
        // loaded from the saved JSON, and plain ones are built into a playlist at once.
        if (Audio271178_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271178_track_types,
                        R.array.Audio271178_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271178_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else { // (re)load or recreate playlist
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio271178_track_types,
                            R.array.Audio271178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 while a track info dialog is showing or pending; otherwise it
                // is 86,400,000 ms, which is 24 hours. A PLAYLIST_NOT_LOADED reply makes the
                // receiver expand a new playlist.
                long maxAge = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else { // playlist isn't expandable
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, with the same key and id as expandPlaylist and with the modes from
                // preferences.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio271178/playlist_754182_544913_271178";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio271178_track_files,
                        R.array.Audio271178_track_titles,
                        R.array.Audio271178_track_descriptions,
                        R.array.Audio271178_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The result dialog keeps its inflated view in trackInfoView so that onPrepareDialog
            // and onSaveInstanceState can reach its fields. OK and cancel both clear
            // showingTrackInfo, so a later recreation does not bring the dialog back.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate spinner shown while metadata loads. Cancelling it stops the task and
            // removes the dialog, so the next showDialog builds a new one; if no task is running,
            // the cancel leaves pendingTrackItem as it was.
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown as a toolbar action with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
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
        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Fills the content ad layout again whenever the base class triggers a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch, so no callback tries to open a dialog on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemFound = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                itemFound = true;
                break;
            }
            // Saves the list position first, then asks the manager service to expand the playlist
            // again, which also starts the refresh animation.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemFound = true;
                break;
            }
            // Prefers the service's now playing text, followed by the uri for a downloadable
            // track, and otherwise builds text from the local current item; the app name text is
            // the last fallback. For example, a service title "Song" with a downloadable uri "u"
            // becomes listening_to("Song") followed by " u".
            case R.id.share: {
                String sharedText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // MIME type
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                itemFound = true;
                break;
            }
            // The shuffle cases leave itemFound false, so the base class also receives these items
            // and its answer is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items count as handled only while a playlist exists; otherwise they reach the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemFound = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemFound = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemFound = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                itemFound = true;
                break;
            }
        }
        if (!itemFound) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the list position and the playback state each time the activity leaves the
     * foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        pausedForRetain = false;
    }

    /**
     * GET_TRACK_INFO_DIALOG starts the right metadata fetch for pendingTrackItem, and
     * TRACK_INFO_DIALOG copies the fetched strings into the result view. Both run each time
     * showDialog is called for their id.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream fetches stream info only when isNewHtml reports a uri
                    // different from lastHtml; otherwise the dialog opens with empty stream info
                    // at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The task calls back when it finishes, and showTrackInfo moves the
                            // dialog work onto the handler.
                            StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback() {
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info, null);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty(), info);
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor; any other uri
                        // goes to FileMetadataTask as a string.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = item.uri;
                                // The playlist's folder, if any, prefixes the asset name. Folder
                                // "music" with uri "a.mp3" gives "music/a.mp3". A null playlist or
                                // a null or empty folder leaves the uri as it is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then clears the task and falls back to an
                                // info dialog without tags.
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The removal is posted
                    // because onPrepareDialog runs inside showDialog, so the dialog goes away only
                    // after that call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Each section (artist, album, year, the trackInfoShoutcast text and the
                // description) is shown with its heading and rule only when its text is non-empty;
                // otherwise all three views are GONE and take no space. The title falls back to
                // the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (trackInfoTitleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog lays out the
                            // new text, restoring trackInfoScrollY from before recreation, or 0
                            // for fresh info.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // sets shuffle and repeat radio buttons
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the answer to the storage permission request from setRingtoneWithPermission. A grant
     * sets the stored track for the type that matches the code. An empty grantResults array, which
     * an interrupted request gives, counts as a denial. The pending pair is cleared afterwards in
     * every case, also for codes the base class handles.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's recorded status decides what happens on return:
     * EXPANDED expands again, SAVED reloads with a 24-hour limit, and any other status does
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271178_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackItem is written only when it is non-null, so onCreate can tell from a null read
     * that no fetch was running. The scroll offset is read live from the dialog only while it is
     * showing; otherwise the key is left out and 0 is restored.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates the service if it is not running,
     * and registers the three local receivers. The null checks keep a repeated onStart from
     * registering a receiver twice, and onStop sets them back to null.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // receivers for broadcasts from the player, ringtone and playlist manager services
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, through the
            // same manager.
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the bind completes, so it works from whatever audioService already
        // holds; onServiceConnected calls it again once the service is known.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds, and unregisters every receiver.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio271178_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service, because that check treats a null view as stale; the seek bar is looked up again
        // the same way.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the next bind if still paused.
        showTimeCounter();
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the theme color
     * still goes to applyThemeColors, where -1 means resolve it from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the context menu for a track of the list.
     * @param menu the context menu to create
     * @param trackIndex the index of the track whose action menu is to be displayed
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty. The track info entry is
        // added only when the item exists; it and every other entry use the track index as the
        // item id.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_GROUP, trackIndex,
                    Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio; notification and alarm
        // sounds do not need one.
        if (ringtoneEnabled && hasCellularNetwork()) {
            menu.add(RINGTONE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(SHARE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * With -1, activeColor comes from the primary color of the toolbar theme; otherwise it is the
     * color passed in. inactiveColor starts equal to activeColor and is replaced by the theme's
     * secondary color when the toolbar theme attribute resolves.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Stores the request so the permission callbacks can resume it, then checks storage write
     * permission. If it is missing, a rationale dialog comes first when the system asks for one,
     * and then the runtime prompt; if it is granted, the sound is set at once and the pending pair
     * is cleared.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;

        int externalStoragePermissionStatus =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != externalStoragePermissionStatus) { // permission hasn't been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // need to display explanation
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio271178.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio271178.this.permissionRequestCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                Audio271178.this.permissionRequestCode = -1;
                                Audio271178.this.permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio271178.this.permissionRequestCode = -1;
                        Audio271178.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else { // permission has been granted, can continue
            switch (permissionRequestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Keeps the play bar in step with the player. Every broadcast is ignored unless the service
     * holds this playlist, so playback of another list does not alter this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // broadcast isn't about this playlist
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlayerState name: Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a steady time reset to 0:00, and takes
                    // the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCounter();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title is emptied unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeCounter();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeCounter();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null){
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, that is after onStop until
                // updatePlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Once the service has stopped, new text is replaced
                // by "" unless the title shows no_track; for example, after Stopped has set "", a
                // later "Song" still shows as "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        // keep the title cleared once playback has stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded or expanded playlists replace the local one,
     * keep the stored modes, take over the service's position and state, and, when the service was
     * on the old version, are handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsSame is worked out before the swap: it is true when the service has no
                // playlist or holds one that isSameAs the old local playlist. It can be true only
                // with a service, so audioService is non-null where it is used below.
                boolean playlistIsSame = false;
                if (audioService != null) {
                    playlistIsSame = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271178_PlaylistManager.getCurrentPlaylist();
                boolean refreshPlaylist = (newPlaylist != null);
                if (refreshPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyServiceState(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load, the playlist is also written back through the manager with the
                    // modes just applied.
                    savePlaylist();

                    // service played the previous version of this playlist, hand it the new one
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A service already paused on this list gets the blinking time display back
                    // after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist isn't saved or it's too old, expand a new one
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsSame = false;
                if (audioService != null) {
                    playlistIsSame = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271178_PlaylistManager.getCurrentPlaylist();
                boolean refreshPlaylist = (newPlaylist != null);
                if (refreshPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyServiceState(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // service played the previous version of this playlist, hand it the new one
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.zalvania.lgunafflma.Audio271178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus. Only ERROR_EXPANDING needs handling
                // here, since it has to end the refresh animation.
                String statusStr = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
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

    /**
     * Reconciles the cache service's records for each track with the files on disk and with the
     * player's state, off the main thread. The activity field must be set before execute, because
     * doInBackground reads playlist and services through it. The result is a Boolean that tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio271178 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return Boolean.valueOf(changed);
            }
            boolean wifi = NetworkUtils.isWifiConnected();
            boolean autoDownloadAllowed = NetworkUtils.canDownload();
            if (activity.audioService != null) {
                boolean isCurrentTrackList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is compared against the
                // rows instead of the service's current item.
                AudioItem currentItem = (isCurrentTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    boolean trackIsNowPlaying = audioItem.isSameAs(currentItem);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A saved record loses its saved flag when the file check fails. A
                        // DOWNLOADED record becomes saved when the file is found, or goes back to
                        // NONE when it is not, and counts as a change either way.
                        if (cacheItem.saved) {
                            // saved file has to exist, else unset saved status
                            boolean fileExists = (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                            if (!fileExists) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                            if (fileExists) {
                                // set saved status
                                activity.audioCacheService.setItemSaved(uri, true);
                            } else {
                                // unset status
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when NetworkUtils allows it and the
                        // item is downloadable and not live. Rows marked PLAYING or STREAMING that
                        // are not the track now playing in this list go back to STOPPED.
                        if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            // if item is queued for download, start it
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.download(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                                && (!isCurrentTrackList || !trackIsNowPlaying)) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The track now playing in this list gets STREAMING, PLAYING or PAUSED from
                    // the service; a stopped service leaves the record as it is.
                    if (isCurrentTrackList) {
                        if (trackIsNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player, only the file checks run and no play states change.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            // saved file has to exist, else unset saved status
                            boolean fileExists = (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                            if (!fileExists) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                            if (fileExists) {
                                // set saved status
                                activity.audioCacheService.setItemSaved(uri, true);
                            } else {
                                // unset status
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task, or a pass that changed nothing, leaves the list alone.
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative indexes, such as NO_POSITION, are ignored; any other row starts playing.
     */
    @Override
    public void onItemClick(int aTrackIndex) {
        int selectedItem = aTrackIndex;
        if (selectedItem < 0) {
            return;
        }
        playTrack(selectedItem);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then starts the service on that track when both an adapter
     * item and a service exist; otherwise only the index changes. If the service is not bound yet,
     * the play intent is also bound so that onServiceConnected refreshes the UI; otherwise the UI
     * is refreshed here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            // set playlist before starting service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as the row click and context menu
     * listener, and swaps in the current playlist afterwards. It then scrolls back to the saved
     * position and handles a pending autoplay or refresh.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio271178);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll list view to last position
        SharedPreferences prefs =
                this.getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row that savePlaybackState wrote to the activity's
        // own preferences; it defaults to 0.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            // no playlist or service, nothing to play
        } else if (autoPlayTrack >= 0) {
            boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());

                    // && binds before ||, so a track starts when the service is stopped, or when
                    // it is paused on another playlist. A service paused on this same list is left
                    // paused. The request is consumed either way.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !sameTrackList) {
                        playTrack(autoPlayTrack);
                    }

            autoPlayTrack = -1;
            refreshPending = false;
        } else if (refreshPending) {
            boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            audioService.isPaused() && !sameTrackList) {
                        playTrack(0);
                    }

            refreshPending = false;
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for the toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; setRingtoneFromItem passes
     * only those three.
     */
    private String getRingtoneTypeName(int type) {
        int name = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState and the title
     * checks still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The current time view is looked up on first use. Until then currentTimeView is null, and the
     * blink timer and showTimeCounter skip their work.
     */
    private void setCurrentTimeText(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * A null or empty message shows nothing. Otherwise the single reused toast changes its text
     * and shows again.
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
     * Asks the manager service to load "Audio271178_playlist.json" within the given age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxTime) {
        Intent loadIntent = new Intent("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.LOAD", null,
                this, Audio271178_PlaylistManager.class);
        loadIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271178_playlist.json");
        loadIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTime);
        startService(loadIntent);
    }

    /**
     * Places a playlist built with the shared key, id and stored modes, but without the resource
     * arrays, into the manager's current slot. It then sends the four array ids and the file name
     * with SAVE_AFTER_EXPANDING set, and starts the refresh animation until PLAYLIST_EXPANDED or
     * an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271178_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.key = "Audio271178/playlist_754182_544913_271178";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        Audio271178_PlaylistManager.setCurrentPlaylist(playlist);
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271178_track_files);
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271178_track_titles);
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271178_track_descriptions);
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271178_track_types);
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271178_playlist.json");
        expanderIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist, which may be null, is put into the manager's current slot before the SAVE
     * intent is sent, so the manager can find it when it handles the save.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalvania.lgunafflma.Audio271178.PlaylistManager.action.SAVE", null,
                this, Audio271178_PlaylistManager.class);
        saveIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271178_playlist.json");
        Audio271178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // copies the play position and state of the service playlist to a newly loaded playlist
    private void copyServiceState(Playlist newPlaylist) {
        // If the service's playlist does not match the old local playlist, it must be isSameAs the
        // new one, or the method returns without handing anything over. The current index is then
        // reconciled: the service's index is kept if the new list has the same item there;
        // otherwise the service's item is searched for by item and then by uri. For example, with
        // service index 3 and one track inserted at the front, indexOf finds the item at 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, matching or not, so the new list shows
                // the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in the activity's own preferences. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // if empty, set to 0
                index = 0;
            }
            SharedPreferences prefs =
                    this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs the local one, whether that
     * playlist is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService service = audioService;
        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * Bind callbacks for AudioService. On connect, the play bar refreshes and the service's
     * playlist and the local one are reconciled; then a pending autoplay or refresh runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder =
                    (ServiceBinder) service;
            // The binder gives the service through serviceReference.get(), which may yield null;
            // the checks below handle that case.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null){
                    blinkTimer.start();
                }
            }


            if (playlist == null || audioService == null) {
                // do nothing
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes the local playlist. A service on the same list
                // gives its own instance to the activity and the adapter, so both see one current
                // index. A service on another list keeps its list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist yet, give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Unlike refreshPlaylistView, this plays the pending track whatever state the
                // service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference, and the null checks
        // elsewhere do not catch it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect, the cache switches to "audio_cache.dat"
     * before this activity's "Audio271178_cache.dat" is preloaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder =
                    (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.preloadCache("Audio271178_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            binderHolder = null;
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on each call because onStop clears it. Without a service on this playlist
     * everything resets to 0:00 and no_track; with one, values come from the service and a seek
     * listener is attached.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeText = "0:00";
                setCurrentTimeText(timeText);
                timeText = "0:00";
                setTotalTimeText(timeText);
                timeText = getString(R.string.no_track);
                setTrackTitle(timeText);
                showTimeCounter();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view was dropped,
                    // nothing was recorded, or the no_track text shows, so texts set by broadcasts
                    // such as errors stay.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown, and 0:00 is shown instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if ((duration != -1)) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // seek to point on drag
                        String timeText;
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text still follows the drag otherwise.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, a phone radio exists. Each
     * failure shows its own toast; success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Moves the seek bar and the current time once a second and posts itself again only while the
     * service plays. It stops when the service or the seek bar is null, for example after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }
            String message = null;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    message = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    message = "0:00";
                }
                setCurrentTimeText(message);
            } else {
                return;
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * OFF shows the plain repeat icon tinted inactiveColor and returns early. ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS keeps the plain icon. ALL_TRACKS first sets a
     * colorPrimary filter, which the shared call after the switch replaces with activeColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            int color = inactiveColor;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = activeColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    int baseColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(baseColor);
                    break;
                }
                case ONE_TRACK: {
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    break;
                }
                case OFF:
                default: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only retints to activeColor and keeps the current drawable; SEQUENTIAL and any other
     * mode reset the drawable and tint it inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int resId = R.drawable.ic_shuffle_black_24dp;
            int color = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    resId = R.drawable.ic_shuffle_black_24dp;
                    color = inactiveColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(resId));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blink and leaves the time visible. Before currentTimeView has been looked up it
     * does nothing, so the timer keeps its state.
     */
    private void showTimeCounter() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enum.valueOf never returns null; it throws instead, for example on a stored name that no
     * longer exists. The fallback chain therefore runs only when getPrefs gives null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) { // fallback
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        if (repeatMode == null) { // fallback
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turning shuffle on, and on the
     * service's playlist. Then it updates the indicator, stores the mode name under PLAYLIST_MODE
     * and shows the message if there is one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Skipped when matches holds against the local list, which was already shuffled
                // above. With no local list the service list is always shuffled.
                boolean shuffleFiles = (playlist == null ? true : !servicePlaylist.matches(playlist));
                if (shuffleFiles) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", mode);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the local playlist's field is set
     * directly. The mode is stored under REPEAT_MODE, so getRepeatMode and the menu radio buttons
     * pick it up.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Joins the title with whichever of artist, album and year are present, appends the uri for
     * downloadable items, and wraps the result in listening_to. For example, title "T", artist "A"
     * and year "Y" give "T (A, Y)"; title "T" with only album "B" gives "T (B)". Without a title
     * only the uri is used, and a null item wraps "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else { // just title (no other data)
                    nowPlaying = title;
                }
                if (audioItem.isDownloadable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Below API 23 no special access is needed, so the answer is true; from 23 on,
     * Settings.System.canWrite reports whether the user granted it.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) { // user gives explicit permission from settings
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request, then explains why access is needed. OK opens the system write
     * settings screen for this package with request code 50, and onActivityResult continues from
     * there; Cancel or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.zalvania.lgunafflma"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_DIALOG);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Expands the refresh item's action view as the busy animation. If the menu does not exist
     * yet, refreshAnimating remembers the request so that onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {

            if (refreshMenuItem != null) {
                MenuItem animatingItem = refreshMenuItem;
                MenuItemCompat.expandActionView(animatingItem);
                refreshAnimating = false;
            } else {
                refreshAnimating = true;
            }
        }

    /**
     * Collapses the refresh item when it exists and clears refreshAnimating in any case, so a
     * later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {

            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            refreshAnimating = false; // do no matter what
        }

    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // without a telephony manager the device is treated as having a cellular network
        boolean hasCellularNetwork = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasCellularNetwork;
    }

    /**
     * Task fields are cleared at once, and the dialog work is posted to the handler. Empty info is
     * detected by identity with TrackInfo2.empty(). Artist, album and year come from a file's
     * tags; without them those rows stay hidden. A title "T" with stream title "S" becomes T, two
     * line breaks, then S.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    final String newLine = System.getProperty("line.separator");
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Empty info is recognised by identity, so only the shared TrackInfo2.empty()
                    // instance or null skips the stream section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String infoString = "";
                        String statusString;
                        // Builds five lines joined by the line separator, with no separator after
                        // the last: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        if (trackInfo.online!= 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        infoString += statusString + newLine;
                        statusString = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        infoString += statusString + newLine;
                        statusString = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        infoString += statusString + newLine;
                        statusString = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        infoString += statusString + newLine;
                        statusString = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        infoString += statusString;
                        trackInfoShoutcast = infoString;
                    }
                    // Tags come only from file and asset fetches; stream results pass null, so
                    // artist, album and year stay empty for streams.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastHtml; a null url gives false. For
     * example, with lastHtml null, "x" is new.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            if (!url.equals(lastHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * The same listener serves OK and Cancel, and the which argument tells the two apart. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * At most one of the two buttons is visible: pause shows only while playing and the service
     * holds this playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause){
                // Playing current playlist, so we show the pause button
                playButton.setVisibility(View.GONE);
            } else {
                // Stopped playing the current playlist, so show Play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
