/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, skip and seek commands to a bound AudioService as
 * intents passed to startService. The service reports back through local broadcasts that
 * AudioServiceReceiver turns into title, seek bar, time and play/pause button updates.
 * PlaylistManagerReceiver takes playlists that Audio271159_PlaylistManager has loaded or expanded
 * and hands them to the service through syncServicePlaylist. Shuffle and repeat modes are written
 * to the activity's playlist, the service's playlist and shared preferences together. Context-menu
 * actions set tones after a two-step permission chain, fetch track metadata into a dialog, and
 * manage downloads through AudioCacheService.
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

public class Audio271159 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * tone request that was waiting for the user to grant settings access.
     */
    private static final int SET_WRITE_SETTINGS_REQ = 50;
    /**
     * Ids passed to the legacy showDialog API. onCreateDialog builds the dialog for each id once,
     * and onPrepareDialog fills or starts it before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledFlag = true;

    /**
     * Static, so all instances share one checker. isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
     * share prompts use it when a track gives no usable text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Last text put in the track title view. It is kept even when the view is missing, written to
     * the saved state, and compared against the no_track string by the receivers and
     * updatePlayerUi.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background pass never outlives the visible activity.
     */
    private SyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog, and it is reset to 0 each time fresh info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are saved as strings in onSaveInstanceState so that
     * onPrepareDialog can refill a dialog re-created after rotation without fetching the metadata
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog is up and is
     * saved as a Parcelable, so after recreation onCreate treats the info as still pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. Each completion path sets it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * URL that isNewHtml compares against. A live stream whose URI equals it gets empty info
     * without a metadata request. As a volatile field, a write on one thread is visible to reads
     * on any other thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand.
     * This flag chooses between manager loading and building the list directly, and it decides
     * whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service exist. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the options menu existed. onCreateOptionsMenu
     * then expands the refresh action as soon as it has found refreshItem.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the Refresh menu item is kept. It is true for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder playerSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in either field means no tone request is pending. The type uses the context-menu group
     * numbers 1 for ringtone, 2 for notification and 3 for alarm. Both fields carry the request
     * across the settings screen and the permission dialogs, and every exit path resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast. Reusing one Toast lets each new message replace the text on the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Default ARGB colors for the control icons. applyThemeColors replaces them with colors taken
     * from the toolbar theme or the swatch.
     */
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * binding is set when bindService is called and bound when onServiceConnected runs. onStart
     * checks both, so no second bind is requested while one is pending. onStop clears both after
     * unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blinker tick applies to the current-time view. Each tick inverts
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it can therefore safely remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, where -1 means none.
     * refreshList or onServiceConnected consumes it, whichever first finds both a playlist and a
     * service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271159_activity_title);
    }

    /**
     * Continues a tone request after the user returns from the write-settings screen. If access is
     * now granted and a request is still pending, it moves on to the storage permission step with
     * the same type and row. If access is still denied, the request is dropped. Other request
     * codes fall through to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_WRITE_SETTINGS_REQ) {
            if (this.canWriteSettings()) {
                // We now can write settings - continue.
                if (this.pendingRingtoneType != -1 && this.pendingItemPosition != -1) {
                    this.requestRingtonePermission(this.pendingRingtoneType, this.pendingItemPosition);
                }
            } else {
                // Permission not granted
                this.pendingRingtoneType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Start playing this playlist at its current track.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The index comes from the playlist's current index, or 0 when there is no
                // playlist. Player type 0 matches the value onStart sends when it binds.
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause service.
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                // Stop service.
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                // Send previous track command.
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                // Send next track command.
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                // Skip to next track in the not-playing playlist.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Set shuffle mode.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Set repeat mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        String errorMessage;

        switch (item.getGroupId()) {
            case 1: { // Set as ringtone.
                // Groups 1 to 3 share one path. With write-settings access the request goes
                // straight to the storage permission step; without it a confirm dialog offers the
                // system settings screen. The group number travels on as the pending type.
                if (this.ringtoneEnabled) {
                    // On newer versions of Android, make sure we have the required permissions.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        // We do not have permission - show a confirm dialog.
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: { // Set as notification.
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: { // Set as alarm tone.
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares a text description of the chosen row through ACTION_SEND. When the item
            // cannot be found, or there is no playlist, a toast reports it and no intent is
            // started.
            case 4: { // Share this item.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(itemId);
                        if (audio != null) {
                            String prompt = this.getListeningText(audio);
                            if (prompt.length() == 0) {
                                prompt = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, prompt);
                        } else {
                            errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // Get track info
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        audio.type.isLiveStream();
                        // Records the item for onPrepareDialog, which starts the matching metadata
                        // fetch while the progress dialog is being shown.
                        this.gettingTrackInfo = audio;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a PLAY intent for AudioService with the row index, playlist id, manager
            // prefix and title, wrapped in a PendingIntent that the cache service fires after the
            // download. A second PendingIntent, which asks the manager to load the saved playlist
            // file, is carried as an extra of that play intent. Each PendingIntent gets its own
            // IdGenerator request code, so it stays distinct from earlier ones built from matching
            // intents.
            case 11: { // Download to cache and play when finished.
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    // Live streams and items that are not downloadable fall through silently, with
                    // no message.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        int reqCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audio.title;
                        // Intent used to play the track when the download is finished.
                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271159_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                        }

                        // Intent that loads the playlist before the track is played.
                        Intent loadSingleIntent = Audio271159_PlaylistManager.createLoadIntent(this, "Audio271159_playlist.json");
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadSingleIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audio.uri, false, true, pendingIntent);
                            } else {
                                // Let the cache service download the file and then autoplay it.
                                Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: { // Download to cache.
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Download file to cache service, do not play when download is finished.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download.
                // Unlike download and delete, cancel has no intent fallback, so it does nothing
                // unless the cache service is bound.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        this.audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15: { // Play this track.
                playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: { // Pause.
                // Acts only when the service holds this playlist and the chosen row is its current
                // track, so pausing any other row does nothing.
                if (this.audioService != null && this.playlist != null) {
                    // Check whether this playlist is playing.
                    boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (playing && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            case 17: { // Stop.
                // Uses the same check as pause: only the service's current track of this playlist
                // can be stopped from its row.
                if (this.audioService != null && this.playlist != null) {
                    // Check whether this playlist is playing.
                    boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (playing && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            case 18: { // Restart.
                // For the playing current track, this seeks to 0 and clears its saved cache
                // progress. For any other row it only clears the saved progress, which needs the
                // cache service. The list is redrawn only when one of these actually happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    // Check whether this playlist is playing.
                    boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (playing && this.playlist.isCurrentIndex(itemId)) {
                        // Restart this track.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete.
                // Removes the cached copy of the row's file, either through the bound cache
                // service or with a DELETE intent when the service is not bound.
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        // Delete from cache service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audio.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        this.setToolbarTitle(R.string.Audio271159_activity_title);

        // Inflate the music controls.
        ViewStub placeholder = (ViewStub) this.findViewById(R.id.music_controls);
        // With the inflated id set to -1 (View.NO_ID), the inflated root keeps the id from its own
        // layout instead of taking the stub's. If inflation returns nothing, the placeholder is
        // hidden.
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(-1);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Set up the playback controls.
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
        ImageButton temp = (ImageButton) this.findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) this.findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        // Create the item list.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        // The list is declared fixed-size, so content changes do not trigger a relayout of the
        // RecyclerView itself.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // Looked up only once, because the field keeps its value for the life of this instance.
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }

        // Set when track info was showing or being fetched before the activity was re-created.
        boolean showingTrackInfo;

        // See if state needs to be restored.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState, including the exact
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            // Restore the last track's extended data.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Show which track is playing.
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the view at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // If we were given a track to play when the UI showed, get it here.
        Intent intent = this.getIntent();
        // The launching intent is read only on a fresh start, so a recreated activity does not
        // replay an earlier autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        if (!Audio271159_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271159_track_types, R.array.Audio271159_track_files);

            if (this.playlistExpandable) {
                // Playlist is loaded by the playlist manager.
                this.needRefreshAction = true;

                // Max age 0 forces the manager to reload when track info was showing or pending.
                // Otherwise a saved list younger than a day is reused: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxAge;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                } else {
                    // Don't refresh if a saved version is less than 24 hours old.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key, expand mode and playlist id, so playlists
                // built on either path share one identity.
                expander.key = "Audio271159/playlist_754182_544913_271159";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio271159_track_files,
                        R.array.Audio271159_track_titles, R.array.Audio271159_track_descriptions, R.array.Audio271159_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the saved preferences through getShuffleMode and
                // getRepeatMode, so the user's last choice applies to the new list.
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();

                // Attaches the adapter. If the service is not bound yet, autoplay waits for
                // onServiceConnected.
                this.refreshList();
            }
        } else {
            // The playlist is loading or expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio271159_track_types,
                        R.array.Audio271159_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows progress only while the manager is expanding. A plain load finishes without
            // the indicator.
            if (Audio271159_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in the rotation field.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon color from the toolbar theme, because no
        // swatch color is known yet.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create the dialog to show the track information. Its contents are set in onPrepareDialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so a recreated activity does
                                // not bring it back.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next request builds
                // a fresh one. If no task is set, cancelling does nothing here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kill the task because the user cancelled it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the Share action.
        if (this.shareActionEnabled) {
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

        // Show the Refresh action only if the playlist can be refreshed.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                result = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                result = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                result = false;
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                result = false;
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                result = false;
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                result = true;
                // Share the currently-playing item.
                String prompt = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // There is a current track. See if it has a title.
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        prompt = this.getString(R.string.listening_to, trackTitle);
                    }

                    // If the current track is a remote item, add its URI.
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isDownloadable()) {
                        if (prompt.length() > 0) {
                            prompt = prompt + " ";
                        }
                        prompt = prompt + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    prompt = this.getListeningText(item2);
                }
                if (prompt.length() == 0) {
                    prompt = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, prompt);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                result = true;
                if (this.audioService != null) {
                    // Stop playing.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                result = true;
                // The scroll row and track state are stored before the expand replaces the
                // playlist.
                this.savePlaybackState();
                // Expand or reload the playlist.
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            default:
                result = false;
                break;
        }
        if (result) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Update the dialog with track info if it's being shown.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                TextView textControl = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textControl != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    textControl.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                // Artist.
                View control = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textControl = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (control != null) {
                        control.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(this.trackInfoArtist);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (control != null) {
                        control.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
                // Album.
                control = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textControl = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (control != null) {
                        control.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(this.trackInfoAlbum);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (control != null) {
                        control.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
                // Year.
                control = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textControl = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (control != null) {
                        control.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(this.trackInfoYear);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (control != null) {
                        control.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
                // Shoutcast status.
                control = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textControl = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (control != null) {
                        control.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(this.trackInfoShoutcast);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (control != null) {
                        control.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
                // Description.
                control = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textControl = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (control != null) {
                        control.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(this.trackInfoDescription);
                        textControl.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the scroll view is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's pending layout
                            // pass, when the description text has a measured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (control != null) {
                        control.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Start a task to fetch the track info; the dialog is replaced when it is done.
                final AudioItem audio = this.gettingTrackInfo;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml, or a null URI, gets empty info
                        // without a network request.
                        if (!this.isNewHtml(audio.uri)) {
                            this.showTrackInfo(audio, TrackInfo2.empty());
                        } else {
                            // Get the stream's metadata.
                            this.gettingTrackInfo = audio;
                            StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(audio, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audio.uri});
                        }
                    } else {
                        this.gettingTrackInfo = audio;
                        // Runs when a file fetch ends. It removes the progress dialog and clears
                        // the task fields, then fills the info fields: the playlist title is used
                        // when the tag title is missing or empty, a null result gives empty album,
                        // artist and year, and Shoutcast status is always cleared for files.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audio.title;
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audio.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audio.isAsset()) {
                            // Local files. Try to get metadata from tags.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                // Files in a playlist folder get the folder as a prefix.
                                String path = audio.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog swap is posted to
                                // the handler, so it runs after onPrepareDialog has returned. The
                                // playlist's own title and description are then shown.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show what the playlist knows about the track.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(audio, TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // This is a web audio file.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audio.uri});
                        }
                    }
                } else {
                    // Info can't be updated, so just remove the popup.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry, which also covers OFF itself.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We have permission to save the file. Re-run the original action.
                    this.setAsRingtone(this.pendingItemPosition, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingItemPosition, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingItemPosition, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear any saved data.
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is running. On restore, a non-null value marks the
        // info as pending.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        // Save the visible state of the track info dialog and its scroll position.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save track info in case the dialog is re-created.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound or binding.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not already running.
            // onServiceConnected then fills audioService.
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to get messages about audio state changes.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register a broadcast receiver to get messages when a ringtone is set.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver to get messages from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If audioService is still null at this point, this draws the stopped state.
        // onServiceConnected calls it again once the service arrives.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is saving or expanding it.
        if (this.playlistExpandable && !Audio271159_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Both flags are cleared so that the next onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // Clear the broadcast receivers.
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

        // Dropping the cached views makes the setters and updatePlayerUi look them up afresh after
        // a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // onServiceConnected starts the blinking again after the next bind if still paused.
        this.stopBlinking();

        // Make sure a progress item isn't left in the app bar.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColorIn, int textColorToUse) {
        if (rgbColorIn != -1) {
            this.toolbarColor = rgbColorIn;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColorToUse);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audio = this.playlist.getItem(position);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Starts to play the selected track if it is valid.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With -1, the icon color becomes the toolbar theme's primary color when the theme attribute
     * resolves; otherwise the given color is used. The indicator color starts as the icon color
     * and is replaced by the theme's secondary color, derived from it. The transport icons and
     * time and title texts take the icon color, and the shuffle and repeat indicators take the
     * indicator color.
     */
    private void applyThemeColors(int rgbColorIn) {
        if (rgbColorIn == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                rgbColorIn = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                // When the theme attribute is missing, iconColor keeps its earlier value, which on
                // the first call is the ARGB default.
                this.iconColor = rgbColorIn;
            }
        } else {
            this.iconColor = rgbColorIn;
        }

        this.indicatorColor = this.iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), this.iconColor);
        }

        // Apply colors to all the controls.
        ImageView temp = (ImageView) this.findViewById(R.id.play);
        if (temp != null) {
            temp.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView) this.findViewById(R.id.pause);
        if (temp != null) {
            temp.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        temp = (ImageView) this.findViewById(R.id.prev);
        if (temp != null) {
            temp.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView) this.findViewById(R.id.next);
        if (temp != null) {
            temp.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        temp = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * Registers a playlist with the same key, modes and id as onCreate's as the manager's current
     * playlist. It then asks the manager to expand the four resource arrays into it and save the
     * result as the JSON file. PlaylistManagerReceiver picks the result up from getCurrentPlaylist
     * when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271159_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio271159/playlist_754182_544913_271159";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio271159_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Tell the playlist manager which resources to expand and where to save the result.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271159_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271159_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271159_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271159_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271159_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress indicator stays up until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        this.showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON file, accepting it only if it is younger than the
     * given age. PlaylistManagerReceiver takes PLAYLIST_LOADED, and answers PLAYLIST_NOT_LOADED by
     * starting an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.LOAD", null, this, Audio271159_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271159_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. A null or empty result gives just the item title.
     * Otherwise the song title is added after a blank line, and the status lines list online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. Example: item
     * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune". Artist, album and
     * year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 loadResult) {
        String shoutcastInfo;
        // This is reference equality, so it matches only the exact object that empty() returns.
        if (loadResult == null || loadResult == TrackInfo2.empty()) {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        } else {
            // Build a single string from the stream status.
            String break2 = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + break2 + break2 + loadResult.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            shoutcastInfo = "";
            shoutcastInfo += getString(loadResult.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcastInfo += break2 + getString(R.string.metadata_current_listeners,
                    loadResult.currentListeners, loadResult.uniqueListeners);
            shoutcastInfo += break2 + getString(R.string.metadata_peak_listeners,
                    loadResult.peakListeners);
            shoutcastInfo += break2 + getString(R.string.metadata_max_listeners,
                    loadResult.maxListeners);
            shoutcastInfo += break2 + getString(R.string.metadata_bitrate,
                    loadResult.bitrate);
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch fields at once, then posts the dialog swap to the main-thread handler. The
     * progress dialog is removed before the info dialog is filled and shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 loadResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        // Dismiss the progress dialog and show the info on the UI thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks whether a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Sets the local index, then sends PLAY for that row when the adapter holds an item there and
     * a service reference exists. If the activity is no longer bound, it rebinds with the same
     * intent and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audio != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Force the title view to be looked up again so the new title is shown.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Attaches the adapter the first time and swaps its playlist on later calls, then scrolls to
     * the saved row. It then handles autoplay: a requested track plays when the service is
     * stopped, or paused on a different list, and the request is used up in either case.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio271159));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Start the requested track unless another playlist is already playing.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so the condition reads "stopped, or paused on another
                // list". Example: when the service is paused on this same list, the pause is kept
                // and nothing restarts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Row -1 from findFirstCompletelyVisibleItemPosition means no row is fully visible and is
     * stored as 0. The player state name and current index are saved too when a playlist exists.
     * commit writes synchronously on the calling thread.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist into the manager's static current-playlist slot before starting
     * SAVE, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271159.PlaylistManager.action.SAVE", null, this, Audio271159_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271159_playlist.json");
        Audio271159_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Like the other text setters, it caches the view after the first successful lookup and
     * ignores the call while the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Shows the playing state only when the service holds this playlist as well as playing.
     * Exactly one of the play and pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist, it enables the
     * seek bar, sets its max to the duration, shows the position and both times, and starts the
     * one-second progress loop while playing. Otherwise it resets everything to 0:00 and the
     * no_track title. Nothing happens when the seek bar is missing from the layout.
     */
    private void updatePlayerUi() {
        // Update the seek bar and the time and title texts.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when it is unknown or still no_track, so a
                    // title or error set by a broadcast is not replaced.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(
                            this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    String currentTimeText;
                    // -1 means the service has no position yet, and the display shows 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);

                    int totalDuration = this.audioService.getDuration();
                    this.setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (this.audioService.isPlaying()) {
                        // Starts the refresh loop. progressRunnable re-posts itself only while the
                        // service keeps playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false and are ignored. Dragging while another playlist plays
                        // only changes the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                // Update adapter so the play icon doesn't linger.
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only after the time view has been looked up. It ends with the view visible, so stopping
     * in the middle of a blink never leaves the time hidden.
     */
    private void stopBlinking() {
        // Stop blinking the current time and leave it visible.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item exists, it expands at once and the flag is cleared. Otherwise the flag
     * stays set until onCreateOptionsMenu can act on it.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        // The menu may not be ready yet; if so, start the indicator when it is.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        this.startProgressWhenActionReady = startWhenReady;
    }

    /**
     * Clears the flag even without a menu item, so a later menu creation does not start a stale
     * indicator.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * ringtoneType here is 1 for ringtone, 2 for notification or 4 for alarm, the values
     * getRingtoneTypeName accepts. The request needs mounted external storage, a valid row that is
     * not a live stream, and a phone for type 1. The work goes to SetRingtoneService with the
     * item, playlist folder and type.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // There is no external storage, so the ringtone can't be set.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audio = null;
            if (this.playlist.isValidIndex(itemPosition)) {
                audio = this.playlist.getItem(itemPosition);
            }

            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    // This is a stream. Warn the user and do nothing.
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm tones are allowed on devices without telephony. Only type
                // 1 needs a phone.
                if (this.hasPhoneService() || ringtoneType != 1) {
                    // Set the ringtone using a service, which may take a while.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    // Device does not have a voice service, so it can't have ringtones.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = this.getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their names. Any other value, including the alarm group number 3, throws
     * IllegalArgumentException, so callers convert 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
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
     * On connect, this takes the service from the binder, redraws the controls, restarts blinking
     * if paused on this playlist, reconciles the playlists and runs any pending autoplay. If the
     * service already holds a non-empty copy of this playlist, the activity adopts the service's
     * object so both share position and state. If the service's list is null or empty, it is given
     * the activity's own.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() may give null. The code below checks audioService before use, and
            // updatePlayerUi handles a null service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure the service and this activity use the same playlist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // A non-empty service list with a different identity is left in place, and the
                    // activity keeps its own list.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // This playlist is already in the service. Use the service's copy.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs here as well as in refreshList, because either the playlist or the
                // service can arrive last. The explicit track wins over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure the shuffle and repeat indicators are correct.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes here, and the audioService reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, this takes the cache service from the binder, marks it bound, switches it to the
     * shared cache file and preloads this screen's cache file. On disconnect, it clears the bound
     * flag and playerSession.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271159_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playerSession = null;
        }
    };

    // Toggles the current time's visibility while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shuffle on is drawn in the icon color. Off and any other mode reset the shuffle drawable and
     * use the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color. ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the plain icon, both in the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This means the service holds this playlist, not that audio is sounding. It is false when
     * either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            return this.playlist.isSameAs(this.audioService.getPlaylist());
        } else {
            return false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from the activity's but has the same identity as the new
        // list, the service's current item is located in the new list. A service list with a
        // different identity makes this return early and leaves the service alone. In every other
        // case the new list takes the service's player state and is installed with startIndex 0.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried over by position. If that position is
                    // -1 or no longer holds the item the service is on in the new list, the item is
                    // looked up there, first as an item, then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 3 and the new list holds that item at 5.
                    // Position 3 fails areSame, indexOf finds 5, and 5 becomes current. If nothing
                    // is found, -1 fails isValidIndex and the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A named preferences file for the modes, separate from getPreferences, which holds the scroll
     * row and track state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins, and a missing key defaults to SEQUENTIAL. valueOf throws on a name that
     * is not a constant and never returns null, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First check saved preferences.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // Otherwise use the playlist's mode, then the service's, then sequential.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode: a missing REPEAT_MODE key gives OFF, an unknown name makes
     * valueOf throw, and the fallback chain runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First check saved preferences.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        // Otherwise use the playlist's mode, then the service's, then off.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the activity's list, reshuffling it on SHUFFLE. It then sets the mode on
     * the service's list, which is reshuffled only when matches does not report it as matching the
     * activity's list, or when the activity has no list. Finally it redraws the indicator, saves
     * PLAYLIST_MODE and toasts any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the activity playlist's shuffle mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Set the audio service playlist's shuffle mode.
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!audioServicePlaylist.matches(this.playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);

        // Save mode for subsequent playlists.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu path passes null, so those changes are saved silently.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, redraws the indicator and saves
     * REPEAT_MODE, so later playlists start in the same mode. Unlike shuffle, no reordering
     * happens.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        // Save mode for subsequent playlists.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE. A missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager temp = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (temp != null) {
            int phoneType = temp.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * There is no runtime check below API 23, so the result is true there. From API 23 it asks
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // On newer versions of Android, make sure we have the required permissions.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Stores the pending request, then explains why settings access is needed. OK opens the system
     * screen for this package with SET_WRITE_SETTINGS_REQ, and onActivityResult continues from
     * there. The negative button, back, or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        int msgId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask the user to allow this app to change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        startActivityForResult(intent, SET_WRITE_SETTINGS_REQ);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        };
        // These are stored before the dialog appears, because the listeners only ever clear them.
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemPosition = position;
        String message = this.getString(msgId);
        this.showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Second step of the tone chain, which needs WRITE_EXTERNAL_STORAGE. Without it, the rationale
     * dialog may come first, and the request code is the tone type so onRequestPermissionsResult
     * knows which tone to set. With it, the tone is set now, alarm type 3 becoming 4, and the
     * pending data is cleared. Pending data survives only while a permission answer is still
     * awaited.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemPosition = position;
        int msgId = R.string.file_save_permission_request;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds this
                                // call's type unless a cancel path has already reset it.
                                ActivityCompat.requestPermissions(Audio271159.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                };
                String message = this.getString(msgId);
                this.showConfirmDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is granted; set the tone.
            switch (ringtoneType) {
                case 1: {
                    this.setAsRingtone(position, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(position, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(position, 4);
                    break;
                }
            }
            // Clear any saved data.
            this.pendingRingtoneType = -1;
            this.pendingItemPosition = -1;
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the single reused toast shows the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the title followed by the present artist, album and year in parentheses, adds the URI
     * for downloadable items, falls back to the URI alone when there is no title, and wraps the
     * result in listening_to. Example: title "Song", artist "A", year "1999", no album and
     * downloadable uri "u" give "Song (A, 1999) u". A null item still yields listening_to with an
     * empty argument.
     */
    private String getListeningText(AudioItem trackInfo) {
        String prompt = "";
        if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
            // Add artist, album and year in parentheses when present.
            String title = trackInfo.title;
            String artist = trackInfo.artist;
            String album = trackInfo.album;
            String valueText = trackInfo.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = valueText != null && valueText.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                prompt = title + " (";
                if (hasArtist) {
                    prompt += artist;
                    if (hasAlbum) {
                        prompt += ", " + album;
                    }
                    if (hasYear) {
                        prompt += ", " + valueText;
                    }
                } else if (hasAlbum) {
                    prompt += album;
                    if (hasYear) {
                        prompt += ", " + valueText;
                    }
                } else if (hasYear) {
                    prompt += valueText;
                }
                prompt += ")";
            } else {
                prompt = title;
            }
            if (trackInfo.isDownloadable()) {
                if (prompt.length() > 0) {
                    prompt += " ";
                }
                prompt += trackInfo.uri;
            }
        } else if (trackInfo != null && trackInfo.uri != null && trackInfo.uri.length() > 0) {
            // Use the URI since there's no title.
            prompt = trackInfo.uri;
        }
        prompt = this.getString(R.string.listening_to, prompt);
        return prompt;
    }

    /**
     * Re-posts itself every second while the service plays, and the loop ends once playback stops
     * until updatePlayerUi starts it again. A position of -1 is passed to the seek bar unchanged,
     * which ProgressBar clamps to 0, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED maps the
     * player state onto the buttons, title, seek bar and blinking, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // No need to get track changes if we aren't playing.
                return;
            }
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name. A null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button, so the controls respond before
                    // audio starts.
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
                    // The seek bar may have been dropped in onStop, so it is looked up again here.
                    // A real title is replaced by an empty string, while no_track stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio271159.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Only while paused does the current time blink. Every other state stops the
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0, so a broadcast without it rewinds the display to 0:00.
                if (seekBar != null) {
                    int temp = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(temp);
                    setCurrentTimeText(TimeFormatter.format(temp));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title is
                // already showing, the new text is blanked, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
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
     * Takes the manager's results. LOADED and EXPANDED both replace the activity's playlist with
     * the manager's current one, keep the saved modes, sync it into the service and redraw. LOADED
     * also saves the list back and restarts blinking when paused, and EXPANDED hides the refresh
     * progress. NOT_LOADED starts an expand, and an expanding error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the audio service playing this playlist (or nothing)?
                isPlaying = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271159_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field, so the field is written through Audio271159.this.
                Playlist playlist = Audio271159_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio271159.this.playlist = playlist;
                    // Preserve shuffle and repeat modes.
                    Audio271159.this.playlist.repeatMode = repeatMode;
                    Audio271159.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio271159.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(Audio271159.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.Audio271159.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class SyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio271159 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean canDownload = NetworkUtils.isWifiConnected();
                boolean canStartDownloads = NetworkUtils.canDownload();

                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem trackItem = this.activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String mediaUri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(mediaUri);
                                if (item.saved) {
                                    // Example: a saved item on mobile data has canDownload false,
                                    // so it is unmarked even when its file is present.
                                    if (!(canDownload && this.activity.isCachedFilePresent(item.fileName))) {
                                        // The cached file is gone.
                                        this.activity.audioCacheService.setItemSaved(mediaUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canDownload && this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(mediaUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (canStartDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // With the service on this playlist, the current item is set to
                            // STREAMING, PLAYING or PAUSED from the service's state. A stopped
                            // current item is skipped with continue.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(mediaUri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded checks run. No download
                    // starts and no play state changes.
                    int trackCount = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem trackInfo = this.activity.playlist.getItem(index);
                        if (trackInfo != null) {
                            String address = trackInfo.uri;
                            if (this.activity.audioCacheService.hasItem(address)) {
                                CacheItem file = this.activity.audioCacheService.getCacheItem(address);
                                if (file.saved) {
                                    if (canDownload && this.activity.isCachedFilePresent(file.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(address, false);
                                } else {
                                    if (file.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canDownload && this.activity.isCachedFilePresent(file.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(address, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        // Refresh the list if any cache state changed.
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter can be redrawn here. A
            // cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
