/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * sends play, pause, seek, skip, shuffle and repeat actions to a bound AudioService, and mirrors
 * the service's state in the transport controls. Playlists come either straight from resource
 * arrays or from Audio271160_PlaylistManager, whose load, expand and save results arrive as local
 * broadcasts that replace the playlist field and hand it to the service. onStart binds the player
 * and registers the three receivers, and onStop saves, unbinds and unregisters them. Context-menu
 * actions set a track as a ringtone, notification or alarm through a chain of permission requests,
 * share it, fetch its metadata into a dialog, or drive cache downloads, while shuffle and repeat
 * modes persist in shared preferences.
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
 * Row taps and row context menus from PlaylistAdapter arrive here through the two listener
 * interfaces, and the transport buttons report to onClick.
 */
public class Audio271160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_TRACK_PROGRESS starts a metadata fetch, and its result opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Context-menu group ids. Each menu item's own id is the row's playlist index, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Request codes shared by requestPermissions and onRequestPermissionsResult, also kept in
     * pendingPermissionType. They differ from the SOUND_TYPE values (alarm is 3 here but 4 there),
     * so every path maps one to the other through a switch instead of passing it through.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Ringtone types understood by SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
     * other.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult resumes the pending sound request when that screen returns.
     */
    private static final int PICK_WRITE_SETTINGS_RESULT = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It is replaced whole when the playlist manager broadcasts a
     * load or an expansion, or by the service's own instance when onServiceConnected finds that
     * the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds. serviceBound is the flag that tracks the live connection.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call in flight so onStart does not bind twice. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * True while the track-info dialog should be showing. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private Toast toast = null;

    /**
     * String resource id of the app name, looked up once in onCreate and used in the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * These remember which sound type and which row a permission flow is for while it waits on a
     * dialog, the settings screen or the system prompt. A value of -1 means nothing is pending,
     * and the paths that end the flow reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Last toolbar swatch colour applied to the music controls bar, set in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the activity's
     * main thread. Metadata callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenReady records that the refresh animation was asked for before that item existed.
     * Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Refresh action item kept by onCreateOptionsMenu. It is null when there is no menu yet or no
     * refresh action; startRefreshAnimation and stopRefreshAnimation expand and collapse it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Gates for the context-menu entries. Each flag hides its entry in onCreateContextMenu and is
     * checked again in onContextItemSelected. shareVisible controls the share action in the
     * options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * When true, the next service connection or list refresh starts track 0. onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * True when the playlist is loaded and expanded through the playlist manager rather than built
     * directly from resources. It also makes onStop save the playlist and onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog uses it
     * to fill the fields and onSaveInstanceState uses it to read the scroll position.
     */
    private View trackInfoView;

    /**
     * Connection to the player service. On connect it syncs the controls and then reconciles
     * playlists. If the service already holds an equal playlist, this activity adopts the
     * service's instance so both share one cursor. If the service has no playlist or an empty one,
     * it gets this activity's playlist. A different non-empty service playlist is left in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound turns true here rather than when bindService is called, so code that
            // needs a live connection checks this flag.
            serviceBound = true;

            updateControls();
            // Restarts the pause blink, which onStop turned off, when the service is still paused
            // on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Runs only with both a playlist and a service. A playlist that arrives later is
            // handed over through syncServicePlaylist from the playlist receiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already plays this playlist; adopt its instance
                        playlist = servicePlaylist;
                        // Each hand-over in this class resets startIndex to 0 and turns autoplay
                        // off before any play intent is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending AutoPlayTrack index wins over refreshPending, and both are cleared so
                // the start happens once. Example: launched with AutoPlayTrack 2, the first
                // connection that has a playlist plays track 2 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending == true) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons come from the stored preference modes, not from the service, so they match
            // what getShuffleMode and getRepeatMode report.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheBound and cacheBinding follow the cache service connection, and a disconnect clears
     * both.
     */
    private boolean cacheBound;

    private ServiceHolder cacheBinding;

    /**
     * Connection to the cache service. It switches the service to one cache file and then preloads
     * a second file named for this screen, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271160_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Set on connect and used directly for download, progress, cancel and delete actions. When it
     * is null, the download and delete actions fall back to service intents, while cancel and
     * progress resets for rows other than the current one do nothing.
     */
    private AudioCacheService audioCacheService;

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    private class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Back reference used by both doInBackground and onPostExecute. Both dereference it, so it
         * has to be set before execute.
         */
        Audio271160 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Turns true whenever a cache item is changed, so onPostExecute redraws the list only
            // after a real change.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // netAvailable gates the on-disk file checks below. While it is false, no file is
                // checked and saved or downloaded items are treated as having no file.
                // allowDownload gates starting queued downloads.
                boolean netAvailable = NetworkUtils.isWifiConnected();
                boolean allowDownload = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    // With a service present, the loop also aligns each row's playing state. A row
                    // counts as current only when the service plays this same playlist; otherwise
                    // the comparison is made against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked once per item, so the cancel(true) in onStop
                        // stops the loop between items.
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        // The item's uri is the cache key for every lookup and update below.
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A saved item keeps its flag only when its cache file exists. A
                            // missing file, or a failed Wi-Fi check, clears the saved flag.
                            if (cacheItem.saved) {
                                boolean hasSavedFile = false;

                                if (netAvailable) {
                                    hasSavedFile = cacheItem != null && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                }

                                if (hasSavedFile == false) {
                                    activity.audioCacheService.setItemSaved(url, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasOfflineFile = false;

                                if (netAvailable) {
                                    hasOfflineFile = cacheItem != null && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                }

                                if (hasOfflineFile) {
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Example: a QUEUED item that is downloadable and not a live stream
                            // starts downloading when canDownload is true. A PLAYING or STREAMING
                            // item that is not the service's current track of this playlist moves
                            // to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's cache state follows the player. It becomes STREAMING
                        // or PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused. A stopped player leaves it unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the saved and
                    // downloaded file checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.saved) {
                                boolean hasSavedFile = false;

                                if (netAvailable) {
                                    hasSavedFile = cacheItem != null && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                }

                                if (hasSavedFile == false) {
                                    activity.audioCacheService.setItemSaved(url, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasOfflineFile = false;

                                if (netAvailable) {
                                    hasOfflineFile = cacheItem != null && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                }

                                if (hasOfflineFile) {
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled() == false && changed == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handle kept so onStop can cancel a running refresh pass.
     */
    private CacheRefreshTask cacheTask;

    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it about the key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // Makes the current time flash while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn starts false, so the first tick hides the time and each later tick flips
                // it. resetBlink stops the timer and forces the time visible again.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's private preferences; refreshList later scrolls back to listIndex.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the state is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refresh progress is shown by expanding the refresh action view. If onCreateOptionsMenu has
     * not run yet, the request is parked in progressWhenReady and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu is not there yet; start once it is created
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any parked request, so a menu built later does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Second step of the set-as-sound flow. It records the pending request. If storage access is
     * not yet granted, it asks for it and returns, showing an explanatory dialog first when the
     * platform says a rationale is due; onRequestPermissionsResult finishes that path. Only when
     * the permission is already held does it call setAsSound directly and clear the pending state.
     */
    private void requestSavePermission(int resultCode, int trackIndex) {
        pendingPermissionType = resultCode;
        pendingTrackIndex = trackIndex;

        // Storage permission is checked at run time. Below API 23 it is granted at install, so
        // this check passes.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionType is reused as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio271160.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }

                                    // Declining or dismissing ends the flow, so both pending
                                    // values go back to -1.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                }
                );
                return;
            } else {
                // No rationale is due, so the request goes out directly and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
                return;
            }
        }

        // Maps request codes to sound types: 1 becomes ringtone (1), 2 becomes notification (2)
        // and 3 becomes alarm (4). Any other code falls through without setting a sound.
        switch (resultCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                setAsSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            }
        }

        // Reached only when the permission was already held, which ends the flow.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with maxAge in milliseconds
     * passed as is; this class uses 0 and 86400000 (24 hours). The result returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through playlistReceiver.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.LOAD", null, this, com.zalvania.lgunafflma.Audio271160_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271160_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved by savePlaybackState. It also consumes a
     * pending auto-play, but only when the service is stopped or paused on another playlist, so a
     * track already playing or paused here is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio271160));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same playlist, nothing restarts. With
                // it paused on a different playlist, the requested track starts here, and with it
                // stopped, the track starts too.
                if ((audioService.isStopped()) || (audioService.isPaused() == true && isCurrentPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so a later refresh does not replay the
                // launch request.
                autoPlayTrack = -1;
            }
            else if (refreshPending == true) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() == true && isCurrentPlaylist == false)) {
                    playTrack(0);
                }
            }
            // Reset only when both a playlist and a service exist, so a refresh before the service
            // connects leaves the request for onServiceConnected.
            refreshPending = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes. They are separate from the
     * per-activity file that savePlaybackState writes with getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * statusText is kept even when the view cannot be found yet, so updateControls can compare
     * against it and onSaveInstanceState can store it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * State of the track-info dialog. showTrackInfo fills it, onSaveInstanceState saves it and
     * onCreate restores it, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the context-menu request until
     * showTrackInfo, and it is saved so a recreated activity knows a fetch was running.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewErrorHtml compares stream uris against this value, which is restored from and saved to
     * the instance state. A live stream whose uri equals it skips the stream query.
     */
    volatile String lastBadHtml;

    /**
     * Last step of the set-as-sound flow. It checks that external storage is mounted, that the
     * index names an item, that the item is not a live stream and, for ringtones only, that the
     * device has a phone radio. Each failure shows a toast; success starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index, such as a stale pendingTrackIndex, yields null here and the
            // could-not-get-item toast instead of an exception.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasPhoneRadio() == false && ringtoneType == SOUND_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Context context = this;

                // The result returns as a RINGTONE_SET or ERROR broadcast, which ringtoneReceiver
                // is registered for.
                Intent intent = new Intent(context, SetRingtoneService.class);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a SOUND_TYPE value into its localized name for toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case SOUND_TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }

            case SOUND_TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }

            case SOUND_TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    /**
     * Tints for active controls and for idle indicators (shuffle off, repeat off). Both start at
     * the same value and applyToolbarColor recomputes them.
     */
    private int activeTint = 0xDFFFFFFF;
    private int idleTint = 0xDFFFFFFF;

    /**
     * Tints the transport controls to match the toolbar. A colour of -1 means the colour is
     * derived: the toolbar theme colour is read and its contrast colour becomes activeTint.
     * Otherwise the given colour is used. idleTint is then a dimmed colour computed from the
     * toolbar colour and activeTint, or equal to activeTint when there is no toolbar theme.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getContrastColor(toolbarTextColor);
                activeTint = toolbarTextColor;
            }
        } else {
            activeTint = toolbarTextColor;
        }

        idleTint = activeTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            idleTint = ThemeUtils.getInactiveColor(toolbarColor, activeTint);
        }

        // Play, pause, prev, next, the title and both time labels use activeTint. The shuffle and
        // repeat indicators start with idleTint until updateShuffleIcon and updateRepeatIcon pick
        // a tint for each mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queuing several. Null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. Enum.valueOf
     * throws for an unknown stored name rather than returning null, so the fallback chain below
     * runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedModeText);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with the key REPEAT_MODE and the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedModeText);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null counts as not new.
     */
    private boolean isNewErrorHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Final step of a metadata fetch, called from the task callbacks or the asset error path. It
     * clears the fetch state at once, then posts to the main-thread handler to close the progress
     * dialog, build the dialog fields and show DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;

        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // recreates it through onCreateDialog.
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    String shoutcast = "";
                    // A stream query result adds the song title under the item title and builds
                    // the listener and bitrate text. With no result (TrackInfo2.empty()), only the
                    // item title is used and the stream section stays empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eolString = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + eolString + eolString + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // An online value of 0 reads as offline. Any other value reads as online.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eolString;

                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eolString;

                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eolString;

                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eolString;

                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Always reassigned, so stream statistics from an earlier dialog never carry
                    // over.
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year come from a file's tags. A stream leaves them empty,
                    // so onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";

                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies these fields into trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only while the service is playing this
     * activity's playlist; play shows in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This playlist counts as the service's when the two match by isSameAs, whether or not audio
     * is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the pause blink and leaves the current time visible. It does nothing when either the
     * timer or the view is missing.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control strip from the service. When the service holds this playlist and a
     * track, the seek range is the track duration and progress and both labels come from the
     * service, with -1 shown as 0:00; a playing track starts the one-second progressUpdater.
     * Otherwise the strip is reset to a disabled no-track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track, the bar stays enabled at 0 and the labels keep their previous
                // text.
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it still says no track, so an error text set by the receiver is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second while playing, so one post
                        // here keeps the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist.
                        // Otherwise the label follows the thumb without moving playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarView) {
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

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static slot and asks it to write the
     * playlist file. playlistReceiver is registered for the PLAYLIST_SAVED and ERROR broadcasts
     * that go with it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.SAVE", null, this, com.zalvania.lgunafflma.Audio271160_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271160_playlist.json");
        // The slot is filled before startService, since the intent carries only the file name.
        Audio271160_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the label up on first use and caches it. A missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Both buttons share okClickListener, which tells them apart by its which argument. Back
     * presses and outside taps go to cancelListener.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText).setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns "audio_event", built from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row tap. A negative index is ignored; any other index starts the track through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = Audio271160.getEventName();
        String playlistTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row, with every entry using the row index as its item id.
     * Track info appears only for a real item, and the ringtone entry also needs a phone radio,
     * the same check that setAsSound repeats.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Below API 23 an app may write system settings without asking, so only newer releases check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneRadio = false;
        }

        return hasPhoneRadio;
    }

    /**
     * First step when the app cannot write system settings. It explains why, then opens the system
     * write-settings screen for this package, and onActivityResult picks the flow up again from
     * pendingPermissionType and pendingTrackIndex.
     */
    private void requestWriteSettingsPermission(final int resultCode, final int trackIndex) {
        pendingPermissionType = resultCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen takes a package: URI that names this app.
                                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                                startActivityForResult(intent, PICK_WRITE_SETTINGS_RESULT);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        }
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for the key "material".
        boolean reachable = reachabilityChecker.isReachable(this, "material");
        return reachable;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271160_activity_title);
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted, the
     * flow continues with the storage check in requestSavePermission; if not, the pending request
     * is dropped. Every request code also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and the list, restores dialog and title state, and takes AutoPlayTrack
     * from a fresh launch. It then gets the playlist: built at once from resource arrays when it
     * is not expandable, or requested from the playlist manager when it is. While the manager is
     * already loading or expanding, nothing new starts and the result arrives through
     * playlistReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271160_activity_title);

        boolean hasTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of the container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // Restores the dialog text and flags saved by onSaveInstanceState. A saved
            // GettingTrackInfo item means a fetch was under way, which sets the playlist max age
            // to 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hasTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        if (Audio271160_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // The playlist is expandable when the track type and file arrays call for the playlist
            // manager. Otherwise it is built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271160_track_types, R.array.Audio271160_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for up to one day unless restoring track info
                refreshPlaylist(showingTrackInfo || hasTrackInfo ? 0 : (long) 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same key and playlistId, so both paths build playlists
                // with the same identity fields.
                expander.key = "Audio271160/playlist_754182_544913_271160";
                expander = expander.fromResources(this, R.array.Audio271160_track_files, R.array.Audio271160_track_titles, R.array.Audio271160_track_descriptions, R.array.Audio271160_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed. After recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271160_track_types, R.array.Audio271160_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation. If the menu is not built
            // yet, onCreateOptionsMenu replays it.
            if (Audio271160_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        // onToolbarSwatchReady may call it again with a real colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Starts what onStop tears down: the player binding, guarded by serviceBound and
     * serviceBinding, and the three local broadcast receivers, each registered only if not already
     * present. It ends with a control refresh from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            String actionText = "com.zalvania.lgunafflma.audio.action.START";
            Intent intent = new Intent(actionText, null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. serviceBound turns true only in
            // onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts come through LocalBroadcastManager, so only senders inside this
            // app reach these receivers.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Runs only for manager-driven playlists. It refreshes the ad and, depending on the manager's
     * status, either starts a new expansion or reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio271160_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is 24 hours.
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state on every pause, so refreshList can scroll back
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch colour, and the controls bar keeps its background. The
     * text colour is always passed on to applyToolbarColor, which treats -1 as a colour to derive
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, it copies the stored fields
     * into the view and hides each section's heading, divider and text when its value is empty.
     * For the progress dialog, it starts the fetch that fits the item: a stream query for live
     * streams, an asset read for bundled files, or a file metadata read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to a fixed no-title string. The
                        // other sections are hidden instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, stream and description sections follow one pattern:
                    // heading, divider and text are shown only for a non-empty value.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout has been done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_TRACK_PROGRESS: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadHtml. A
                        // matching uri goes straight to an info dialog with no stream section.
                        if (isNewErrorHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo, null);
                                }
                            };

                            StreamInfoTask trackInfoStreamTask = new StreamInfoTask(callback);
                            // Stored so that cancelling the progress dialog, or destroying the
                            // activity, can cancel the query.
                            trackInfoTask = trackInfoStreamTask;

                            trackInfoStreamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        gettingTrackInfoItem = item;

                        // Files and assets are read for their tags, and the callback passes those
                        // tags to showTrackInfo with empty stream info.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                            }
                        };

                        // Bundled assets need a file descriptor opened here. Other uris go to
                        // FileMetadataTask as plain strings.
                        if (item.isAsset()) {
                            AssetInfoTask trackInfoAssetTask = new AssetInfoTask(callback);
                            trackInfoTask = trackInfoAssetTask;

                            try {
                                String uri = item.uri;
                                // Asset tracks sit under the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (!(folder == null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                trackInfoAssetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask trackInfoFileTask = new FileMetadataTask(callback);
                            trackInfoTask = trackInfoFileTask;

                            trackInfoFileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later turn of the
                    // main loop rather than inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Creates each managed dialog once, and onPrepareDialog refreshes it on every show.
     * removeDialog discards a created dialog, so the next showDialog comes through here again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag that onPrepareDialog and
                        // onSaveInstanceState check.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a fetch is running. It cancels the fetch, clears
                        // its state and discards the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                dialog = pd;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores: the fetch item, the stream uri marker, the track-info text and
     * scroll offset, the refresh flags and the title text. The scroll offset is saved only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share action always visible when shareVisible is set and removes it otherwise. The
     * refresh item stays only for manager-driven playlists, and a refresh animation requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes each time the menu
     * opens, so it reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem item = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? shuffleMenu.findItem(R.id.shuffle_mode_off) : shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A repeat mode not listed below keeps the off item checked.
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK: {
                        repeatID = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatID = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle items apply the mode but still report unhandled, and
     * repeat items do the same when there is no playlist, so the base class also sees those
     * selections. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager with the refresh animation running.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                String eventName = Audio271160.getEventName();
                String playlistTitle = getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                // Share text with a service track is listening-to plus the now-playing title,
                // followed by the uri for downloadable items. Without a service track it is built
                // from the playlist's current item, and with neither it stays empty.
                String str = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isDownloadable()) {
                        if (str.length() > 0) {
                            str += " ";
                        }

                        str += current.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        str = buildShareText(item);
                    } else {
                        str = "";
                    }
                } else {
                    str = "";
                }

                // Empty text falls back to listening-to with the app name.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through a service intent that carries the service's stop action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the base class, which decides the return value.
        if (handled == false) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Routes a context action by group id, using the item id as the playlist index. An item id of
     * -1 goes straight to the base class. Each handled group returns true, even when a
     * precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog. onPrepareDialog starts
        // the actual fetch.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    gettingTrackInfoItem = item;
                    showDialog(DIALOG_TRACK_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound group first needs write-settings permission. With it, the flow goes
            // straight to the storage step; without it, the settings screen comes first.
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            }

            case GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;
            }

            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                return true;
            }

            case GROUP_SHARE: {
                if (shareAllowed) {
                    // intent stays null on any failure, so only a fully built share intent is
                    // started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String str = buildShareText(item);
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 11: {
                // Download the track and start playing it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents
                        // distinct. PendingIntents with equal intents and equal request codes
                        // would otherwise be the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271160_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio271160_PlaylistManager.createLoadIntent(this, "Audio271160_playlist.json");
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When no PendingIntent is returned, a toast is shown and nothing is
                        // downloaded.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service, the download starts directly. Otherwise a
                        // DOWNLOAD intent carries the uri, the autoplay flag and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }

                        String eventName = Audio271160.getEventName();
                        String playlistTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download only, without autoplay, using the same direct-or-intent choice as the group
            // above.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                playTrack(itemId);

                String eventName = Audio271160.getEventName();
                String playlistTitle = getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop apply only to the row that is the service's current track of this
            // playlist. Other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 18: {
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track, the player seeks to 0 and the stored progress is
                    // reset. For any other row, only the stored progress is reset, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    // Rows are redrawn only when a progress value was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the row's cache entry, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Last step of the storage permission path. A grant sets the pending row as the matching sound
     * type, while a denial or an empty grantResults array does nothing. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Transport buttons. Play hands the playlist to the service and starts its current index, or 0
     * without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they move this playlist's cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(View sourceView) {
        if (sourceView != null) {
            int sourceId = sourceView.getId();

            if (sourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts from the playlist's current index, which prev and next move
                    // while no playback of this playlist is running.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);

                    String key = "com.zalvania.lgunafflma.extra.PLAYER_TYPE";
                    intent.putExtra(key, 0);
                    startService(intent);

                    String eventName = Audio271160.getEventName();
                    String playlistTitle = getActivityTitleForAnalytics();
                }
            } else if (sourceId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.prev) {
                if (isPlayingThisPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the local cursor moves, so pressing play afterwards starts the chosen
                    // track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (sourceId == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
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
            } else if (sourceId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (sourceId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode outside the three cases leaves repeat unchanged.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down what onStart set up. A manager-driven playlist is saved first unless the manager
     * is already saving or expanding. Then the cache refresh is cancelled, the player unbound, the
     * three receivers unregistered and the cached title and seek-bar views dropped so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Audio271160_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // With seekBar null, a progressUpdater run that is already posted stops without reposting.
        seekBar = null;

        // onServiceConnected starts the blink again after the next bind if the player is still
        // paused.
        resetBlink();

        stopRefreshAnimation();
    }

    /**
     * Refreshes the seek bar and time label from the service position once a second. It reposts
     * itself only while playing, so a pause or stop ends the loop, and a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cancels an unfinished metadata fetch and drops the service reference that onStop leaves in
     * place.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in idleTint. SHUFFLE keeps the current drawable and
     * switches it to activeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = idleTint;
                    break;
                }

                case SHUFFLE: {
                    tint = activeTint;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in idleTint. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in activeTint through the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = idleTint;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist, the service's playlist, the indicator and the
     * stored preference, then shows a toast if text is given. Choosing SHUFFLE reshuffles the
     * lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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

        // The service's list takes the same mode even when it is a different playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's copy too unless it is the same instance as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted so getShuffleMode, which reads the preference first, reports the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service, this playlist, the indicator and the REPEAT_MODE
     * preference in that order. No list is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Starts a rebuild of the playlist by the manager. The four resource array ids go in the
     * intent, the manager is asked to save after expanding, and the refresh animation starts; the
     * result returns through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271160.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.zalvania.lgunafflma.Audio271160_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271160/playlist_754182_544913_271160";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // A playlist built from an expander with the same key, modes and id, but no resource
        // arrays, goes into the manager's static slot before startService. The PLAYLIST_EXPANDED
        // handler later reads that slot back with getLoadedPlaylist.
        Audio271160_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271160_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271160_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271160_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271160_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271160_playlist.json");
        // Unlike the LOADED handler, the EXPANDED handler does not call savePlaylist; saving is
        // requested here instead.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Plays one row. The playlist cursor moves first. The item comes from the adapter, so an
     * adapter must be set, and the cast expects the PlaylistAdapter that refreshList installs.
     * With an item and a service, the playlist is handed over and a PLAY intent for that index is
     * sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent, and the connection
            // callback then syncs the controls.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing changes. When the service has no
        // playlist, the loaded one is handed over as it is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service plays an unrelated playlist, nothing is handed over. When its
                // stored index no longer points at its current item in the loaded playlist, the
                // index is recovered there, first by item and then by uri.
                if (servicePlaylist.matches((Object) playlist) == false) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but the loaded list has moved that track
                    // to 5. Item 3 no longer matches, indexOf finds 5, and the loaded playlist's
                    // cursor is set to 5. If neither lookup finds it, the index is -1.
                    if (currentIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Only a valid index is applied. -1 leaves the loaded playlist's own cursor.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist takes the service's player state before it is handed over.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The hand-over runs whenever the early return above was not taken.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the listening-to text for one item. With a title, it is the title, then any non-empty
     * artist, year and album joined by commas in parentheses, then the uri for downloadable items.
     * Without a title, it is the uri alone. Example: title "Song", artist "A", empty year, album
     * "B" and downloadable uri "u" give "Song (A, B) u" inside the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String withArtist = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                // Despite the variable names, the second and third parts are the item's year and
                // album fields.
                String compilationArtist = item.year;
                String albumArtist = item.album;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasCompilationArtist = compilationArtist != null && compilationArtist.length() > 0;

                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;

                withArtist = title;

                if (hasArtist || hasCompilationArtist || hasAlbumArtist) {
                    withArtist += " (";

                    if (hasArtist) {
                        withArtist += artist;

                        if (hasCompilationArtist) {
                            withArtist += ", " + compilationArtist;
                        }

                        if (hasAlbumArtist) {
                            withArtist += ", " + albumArtist;
                        }
                    } else if (hasCompilationArtist) {
                        withArtist += compilationArtist;

                        if (hasAlbumArtist) {
                            withArtist += ", " + albumArtist;
                        }
                    } else if (hasAlbumArtist) {
                        withArtist += albumArtist;
                    }

                    withArtist += ")";
                }

                if (item.isDownloadable()) {
                    String url = item.uri;

                    // withArtist always holds the non-empty title here, so the separating space is
                    // always added.
                    withArtist = withArtist.length() > 0 ? withArtist + " " + url : withArtist + url;
                }
            } else {
                String url = item.uri;
                // An untitled item with no uri leaves an empty name inside listening_to.
                if (url != null && url.length() > 0) {
                    withArtist = item.uri;
                }
            }
        }

        String str = getString(R.string.listening_to, withArtist);
        return str;
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service plays this playlist.
     * Broadcasts arriving during playback of any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                // An unknown state name makes valueOf throw. States not listed below only redraw
                // the list.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Playing rebuilds the whole strip, which also restarts the progress updater.
                    case Playing: {
                        updateControls();

                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;
                    }

                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Paused swaps to the play button and starts blinking the time. The position
                    // and title stay as they are.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // A stopped player clears the title to empty unless it already says no
                        // track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored until the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no track. A non-empty one is blanked while the
                // player is stopped and the title is not no track, matching the Stopped handling
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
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
     * Receives playlist manager results. A loaded or expanded playlist replaces this activity's
     * playlist, takes the stored shuffle and repeat modes, is synced with the service and is
     * shown. A failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap, so the stored modes win over those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio271160_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved right after loading, unlike the expanded case, where the manager was
                    // asked to save by itself.
                    savePlaylist();

                    // When the service was on the old version of this playlist or had none, it
                    // switches to the new instance even if syncServicePlaylist returned early.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio271160_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.Audio271160.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only an expansion error needs action here; load and save errors leave the
                    // screen as it is. valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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
}
