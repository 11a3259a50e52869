/*
 * Runs an audio player screen: a list of tracks, transport controls and a seek bar, with playback
 * carried out by a bound AudioService and state changes arriving back as local broadcasts. The
 * track list is built straight from resource arrays, or, when those arrays need expansion, loaded
 * or expanded by a separate playlist manager service that reports through broadcasts; the receiver
 * then swaps in the new Playlist and reconciles it with the one the player holds. The `playlist`
 * and `audioService` fields are the shared state most methods read, and controls act on the player
 * only while its list is the same as this screen's. Row context menus set ringtones after settings
 * and storage permission steps, share track text, and show track metadata fetched by background
 * tasks into dialogs. onStart binds the player and registers receivers, onServiceConnected
 * reconciles lists and runs any queued autoplay, and onStop saves, unbinds and unregisters in
 * turn.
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
 * Listens for clicks on the transport buttons itself, and takes row taps and row context menus
 * from the PlaylistAdapter through its two callback interfaces.
 */
public class Audio271208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog: DLG_PREPARE_STREAM is the progress dialog shown while metadata is
     * fetched, and onPrepareDialog starts that fetch; DLG_TRACK_INFO then shows the result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PREPARE_STREAM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * queued ringtone action.
     */
    static final int REQ_SHOW_WRITE_SETTINGS = 50;

    /**
     * Sound type values sent to SetRingtoneService and read by getRingtoneTypeName, which throws
     * for any value other than these three.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION_SOUND = 2;
    static final int ALARM_SOUND = 4;

    /**
     * Context menu group ids: the group id names the action and the item id carries the list
     * position. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    final static int ITEM_RINGTONE = 1;
    final static int ITEM_NOTIFICATION = 2;
    final static int ITEM_ALARM = 3;
    final static int ITEM_SHARE = 4;
    final static int ITEM_TRACK_INFO = 6;
    /**
     * Groups for stream and cache actions; onContextItemSelected handles each of them by group id
     * in the same way as the groups above.
     */
    final static int ITEM_PLAY_STREAM = 11;
    final static int ITEM_STREAM_TO_CACHE = 12;
    final static int ITEM_CANCEL_DOWNLOAD = 13;
    final static int ITEM_PLAY_CACHE = 14;
    final static int ITEM_PLAY_CACHE_AT = 15;
    final static int ITEM_PAUSE_CACHE = 16;
    final static int ITEM_STOP_CACHE = 17;
    final static int ITEM_REPLAY_CACHE = 18;
    final static int ITEM_DELETE_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
     * track info dialog and the refresh action state survive recreation.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to the track title view. It is compared with the no_track string to decide
     * whether a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder when the player connects and cleared in onDestroy; callers test it for
     * null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection; while it is null, the cache actions send command intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it so its loop stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and refilled by onPrepareDialog each time the track info
     * dialog is shown.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. Metadata callbacks fill them before showDialog,
     * onPrepareDialog shows only the non-empty ones, and they are saved for recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched. While it is non-null a fetch is in progress, and
     * saving it lets onCreate restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Stream URL that isNewHtml treats as not worth fetching metadata for; volatile because it is
     * read from task callbacks as well as the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the list and the player are ready;
     * onServiceConnected and refreshPlaylistAdapter act on it and then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when refresh is not offered.
     * refreshProgressPending records a show request made while it was null so onCreateOptionsMenu
     * can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; onPrepareDialog fills the dialog only
     * when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder cacheConnectionSnapshot;
    /**
     * Views looked up lazily and cached; onStop clears seekBar and trackTitleView so the next
     * refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the application name resource used in share text fallbacks.
     */
    int appNameId = -1;
    /**
     * Queued context menu action (ITEM_RINGTONE, ITEM_NOTIFICATION or ITEM_ALARM) and its list
     * position, kept across permission dialogs and the settings screen; -1 in both means nothing
     * is queued.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused for every message, so a new text replaces the one on screen rather than queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints; applyThemeColors replaces both, with activeIconColor used for the shuffle
     * and repeat indicators.
     */
    private int iconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * bindPending stops onStart from binding a second time while a bind is already in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for which context menu entries and which share action the screen offers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * owns the views.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1 for none; it is consumed
     * once by whichever of onServiceConnected or refreshPlaylistAdapter acts first.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the reference carried in the binder; the checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the paused check so that blinking starts on top of
            // the up-to-date time text.
            refreshPlaybackUi();

            if (audioService != null && isServicePlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // If the player already has a non-empty list that isSameAs ours, its copy replaces
            // ours; if it has none, or an empty one, it takes ours. If it holds a different
            // non-empty list, neither list changes, so another screen's playback is not disturbed.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the Service's copy, which holds the current playback position.
                        playlist = servicePlaylist;
                        // Start index 0 and autoplay off, so handing the list over by itself does
                        // not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launch intent wins over the first-track request. Both
                // are cleared so playback starts only once; for example, AutoPlayTrack 3 plays row
                // 3 and resets the index to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, which may differ from the
            // modes of the list just adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache is switched to the shared file before the per-screen file is preloaded
            // into it, and this order is kept.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271208_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The snapshot belongs to the connection that just dropped.
            cacheConnectionSnapshot = null;
        }
    };

    // Blinks the time when a song is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the stored visibility and flips it, so starting from false the
            // first tick hides the time and the next one shows it again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the player once a second. It reposts itself only while the player reports playing,
        // so a pause or stop ends the polling until refreshPlaybackUi posts it again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the player has none; the text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Restart progress tracking if still playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio271208.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as a title "Song" with artist "A" and year "1999" giving "Song (A,
     * 1999)", followed by the URI for a downloadable item. An item without a title falls back to
     * its URI alone, and a null item leaves the body empty. The result is wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        String title = "", artist = "", album = "", year = "";
        boolean hasTitle, hasArtist, hasAlbum, hasYear;

        if (item != null)
        {
            title = item.title != null ? item.title : "";
            artist = item.artist != null ? item.artist : "";
            album = item.album != null ? item.album : "";
            year = item.year != null ? item.year : "";

            hasTitle = title.length() > 0;
            hasArtist = artist.length() > 0;
            hasAlbum = album.length() > 0;
            hasYear = year.length() > 0;

            // With no title, the URI stands in for the whole body, and the downloadable branch
            // below is skipped because it sits in the titled path.
            if (!hasTitle)
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    sb.append(item.uri);
                }
            }
            else
            {
                sb.append(title);

                // The parentheses appear only when at least one of artist, album or year is
                // present; artist leads, then album, then year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");

                    if (hasArtist)
                    {
                        sb.append(artist);

                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }

                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            sb.append(album);

                            if (hasYear)
                            {
                                sb.append(", ");
                                sb.append(year);
                            }
                        }
                        else if (hasYear)
                        {
                            sb.append(year);
                        }
                    }

                    sb.append(")");
                }

                // A separating space is added only when text precedes the URI.
                if (item.isDownloadable())
                {
                    if (sb.length() > 0)
                    {
                        sb.append(" ");
                    }

                    sb.append(item.uri);
                }
            }
        }

        // An empty body is still formatted, so the returned string carries at least the fixed part
        // of the listening_to resource.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Takes an action id (ITEM_RINGTONE, ITEM_NOTIFICATION or ITEM_ALARM) and a list position and
     * stores both so the request can resume later. With storage permission already granted it sets
     * the sound at once; otherwise it asks for permission, using the action id as the request
     * code, and onRequestPermissionsResult finishes the work.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We do not have permission; explain to user why we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio271208.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                }
                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
                return;
            }

            // We can request permission without comment.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Action ids map to sound types: ITEM_RINGTONE 1 to RINGTONE 1, ITEM_NOTIFICATION 2 to
        // NOTIFICATION_SOUND 2, and ITEM_ALARM 3 to ALARM_SOUND 4. Any other value sets nothing.
        switch (type)
        {
            case ITEM_RINGTONE:
            {
                setRingtone(position, RINGTONE);
                break;
            }
            case ITEM_NOTIFICATION:
            {
                setRingtone(position, NOTIFICATION_SOUND);
                break;
            }
            case ITEM_ALARM:
            {
                setRingtone(position, ALARM_SOUND);
                break;
            }
            default:
            {
                break;
            }
        }

        // The queue is cleared only on this direct path; the permission paths clear it in their
        // own result handlers.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age in
     * milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long ms)
    {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271208.PlaylistManager.action.LOAD",
            null, this, Audio271208_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271208_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    // Shows Shoutcast metadata in the track info dialog.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The pending fields are cleared first, so a state save from now on does not restart the
        // fetch.
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            // The callback may arrive off the main thread, so the dialog work is posted to
            // uiHandler.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog closes and discards the progress dialog so the next showDialog
                    // builds a fresh one.
                    removeDialog(DLG_PREPARE_STREAM);

                    String stats;

                    // The empty instance is tested by identity and treated like null. Otherwise
                    // the current song is added below the item title after a blank line, and five
                    // lines of listener and bitrate statistics follow.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        stats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        stats = "";
                    }

                    // Artist, album and year are cleared so the dialog hides sections left over
                    // from an earlier file track.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with activeIconColor; SHUFFLE keeps
     * the current drawable and switches to iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = iconColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the player's list separately, shuffling each
     * when the mode is SHUFFLE. The player's list is reshuffled only when it does not match ours,
     * since a matching list was covered by the shuffle just above. The mode is then stored and
     * optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.matches(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEdit;

        if (prefs != null)
        {
            prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // constant would make the stored value throw on read.
                prefsEdit.putString("PLAYLIST_MODE", mode.name());

                prefsEdit.commit();
            }
        }

        // Menu callers pass null, so those changes happen without a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable in activeIconColor, ONE_TRACK shows the repeat-one drawable in
     * iconColor, and ALL_TRACKS shows the repeat drawable; each of these three ends with the
     * chosen color applied in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                }
                case ONE_TRACK:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }
                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the player first, then to this screen's list, the indicator and the
     * REPEAT_MODE preference that getRepeatMode reads back by name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEdit;

        if (prefs != null)
        {
            prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());

                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog
    (
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
    )
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the player is playing this screen's list; in every other case play
     * shows. Exactly one of the two buttons is visible after this runs.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isServicePlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached file with the given name exists on disk.
    private boolean cachedFileExists(String fileName)
    {
        // The check needs a bound cache service to resolve the path, and it returns false when the
        // service is unbound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        boolean isNew = true;

        if (url == null || url.equals(lastBadHtml))
        {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Queues the action and position, asks for confirmation, then opens the system write-settings
     * screen for this package. When that screen returns, onActivityResult checks again and resumes
     * through setRingtoneWithPermission, which still has to pass the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings entry for this application rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                            startActivityForResult(intent, REQ_SHOW_WRITE_SETTINGS);

                            break;
                        }
                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }

    // Hands the newly loaded Playlist to the Service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both the player and a new list are needed; without a player, the list reaches the player
        // later in onServiceConnected.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.checkState();

                // By the time this runs, `playlist` already refers to the new list. A player list
                // that neither matches it nor isSameAs it belongs to other playback and is left
                // alone.
                if (!audioPlaylist.matches((Object) playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Example: the player is on item X at index 2 and the new list moved X to 5;
                    // index 2 then holds a different item, indexOf finds 5, and the new list's
                    // cursor is set there. If neither lookup finds X, the new list keeps its own
                    // cursor.
                    int index = audioPlaylist.getCurrentIndex();

                    // An index of -1, or one whose item in the new list differs from what the
                    // service plays, can't be carried over by number. The current item is looked up
                    // in the new list instead, first as an item, then by URI, so a reordered list
                    // still points at the same track.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // The current index is missing or mismatched;
                        // look up the Service's current item in the new Playlist.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player's state is copied so the list shows the state of what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }

            // Replace the service's Playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored, so callers may pass an unset message.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch, and the toolbar theme's primary color is used instead; if the
     * theme attribute is unset, iconColor keeps its previous value. activeIconColor is the theme's
     * secondary color relative to iconColor, or iconColor itself when there is no theme. Transport
     * buttons and time and title texts get iconColor, while the shuffle and repeat indicators get
     * activeIconColor.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // There is no swatch, so use the toolbar theme's colors.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));

                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        activeIconColor = iconColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(iconColor);
        }
    }

    private void setRingtone(int position, int type)
    {
        // Checks run in order: external storage mounted, a list present, a valid row holding an
        // item, not a live stream, and telephony when a ringtone is asked for. Each failure shows
        // a long toast and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem playlistItem = null;

                if (playlist.isValidIndex(position))
                {
                    playlistItem = playlist.getItem(position);
                }

                if (playlistItem != null)
                {
                    if (playlistItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs telephony; notification and alarm sounds can be set
                    // on devices without a phone.
                    if (!hasTelephony() && type == RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService with the item, the list's folder and the
                    // sound type; the type here must be 1, 2 or 4, the values getRingtoneTypeName
                    // accepts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", playlistItem);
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

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    // Plays the track at the given position of the list.
    private void playTrack(int position)
    {
        // The cursor moves before playback, so the list and the play intent agree on the index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes through the adapter, so playlistView must be set, as it is in onCreate.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            // The player is given this screen's list each time, which makes later checks of
            // isServicePlayingCurrentPlaylist succeed.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
            // startService delivers the play command even when no binding exists yet.
            startService(intent);

            // Clearing the cached view makes refreshPlaybackUi take the title from the player
            // rather than keep the old one.
            trackTitleView = null;

            // When not yet bound, the UI refresh is left to onServiceConnected, which runs once
            // the bind completes.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String current)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(current);
        }
    }

    private static String analyticsEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts sound type values only; an action id such as ITEM_ALARM (3) matches no case and
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int name;

        switch (type)
        {
            case RINGTONE:
                name = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                name = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even if the view is not found, so the text is still saved and
        // compared later.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // The manager is given a list built from the expander settings alone (key, modes, id), and
        // the service then expands it from the four resource arrays and saves it to the JSON file.
        // The PLAYLIST_EXPANDED broadcast hands the result back, and the refresh progress shown
        // here is hidden there, on ERROR_EXPANDING, or in onStop.
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271208.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio271208_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271208/playlist_754182_544913_271208";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271208_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271208_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271208_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271208_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271208_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271208_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        // The adapter is created on the first call; later calls only hand it the new list, which
        // keeps the view's scroll state.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271208));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // "listIndex" is the first fully visible row that savePlaybackState stored, so the
            // list reopens at the same place.
            int listIndex = prefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        // A queued autoplay runs only when the service is stopped, or is paused on a different
        // list. A service already playing, or paused on this list, is not interrupted.
        if (playlist != null && audioService != null)
        {
            // Example: with AutoPlayTrack 2 and the player paused on a different list, row 2
            // plays; if the player is already playing anything, nothing starts.
            if (autoPlayTrackIndex >= 0)
            {
                boolean wasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !wasSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed even when it did not play, so a later list reload does not
                // start it.
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean wasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !wasSamePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // One preference file holds the modes for this kind of screen, separate from
        // getPreferences, which stores scroll and track per activity.
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so the list and player fallbacks are reached only when
     * getSharedPreferences gives null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                               Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Like getRepeatMode, with SEQUENTIAL as the stored default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (playlistLayoutManager != null)
        {
            // When no row is fully visible the call gives -1, which is stored as 0.
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    // The state name and cursor are stored only when a list exists; the scroll row
                    // is stored regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingCurrentPlaylist()
    {
        // True when the player's list isSameAs this screen's, whether or not it is playing; false
        // when either side is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no special grant exists, so writing settings is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables the ringtone entry.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        // Expanding the action view shows the refresh progress; before the menu exists the request
        // is held in refreshProgressPending, which is also saved across recreation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            // Don't miss a start.
            refreshProgressPending = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Two outcomes: with the player on this list the controls track it; otherwise
            // everything is reset to the no-track state.
            if (audioService != null && isServicePlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, so positions and progress share the
                    // same units.
                    seekBar.setMax(audioService.getDuration());

                    // The player's title is taken when no view is cached, no title is set, or the
                    // placeholder is showing; a title set by a broadcast or error is otherwise
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String sDuration = "0:00";

                    // A duration of -1 means unknown and shows as 0:00.
                    if (duration != -1)
                    {
                        sDuration = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(sDuration);

                    // Restart progress tracking if still playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the player only while it is on this list, but the time label
                // follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disabled and zeroed so the bar cannot seek a track belonging to another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Rows redraw so they reflect that this list is not the one playing.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // The list travels through the manager's static slot rather than the intent; a
        // PLAYLIST_SAVED broadcast follows, and the receiver takes no step for it.
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271208.PlaylistManager.action.SAVE", null, this, Audio271208_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271208_playlist.json");

        Audio271208_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also makes the time visible again, so a stop mid-blink does not leave it
        // hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators come from the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as the group id and the row position as the item id, which is
        // how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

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

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs on return from the write-settings screen: if the grant is now present and an action
        // is queued, it resumes; otherwise the queue is cleared.
        if (requestCode == REQ_SHOW_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Play hands this screen's list to the player and starts at the list's cursor, or
                // 0 when there is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go through the player only when it is on this list; otherwise
                // they move this list's cursor and redraw rows without playing.
                if (isServicePlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isServicePlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id holds the row position; -1 means the item did not come from a row menu and
        // goes to super.
        int position = item.getItemId();
        int type;
        AudioItem playlistItem = null;

        if (position != -1)
        {
            type = item.getGroupId();

            switch (type)
            {
                case ITEM_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null)
                        {
                            playlistItem.type.isLiveStream();
                            // Only the item is queued here; the fetch starts in onPrepareDialog
                            // for the progress dialog.
                            pendingItem = playlistItem;
                            showDialog(DLG_PREPARE_STREAM);
                        }
                    }

                    break;
                }
                case ITEM_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        // Without the system settings grant, the settings screen comes first; with
                        // it, the storage permission check follows directly.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(ITEM_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ITEM_RINGTONE, position);
                        }
                    }

                    break;
                }
                case ITEM_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(ITEM_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ITEM_NOTIFICATION, position);
                        }
                    }

                    break;
                }
                case ITEM_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(ITEM_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ITEM_ALARM, position);
                        }
                    }

                    break;
                }
                case ITEM_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(position);

                            if (item2 != null)
                            {
                                // Share text is built from the chosen row, not from the track the
                                // player is on.
                                String nowPlayingText = buildNowPlayingText(item2);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case ITEM_PLAY_STREAM:
                {
                    // Downloads the item to the cache, then plays it.
                    if (playlist != null)
                    {
                        // Only downloadable, non-live items can be downloaded to the cache and
                        // played from there.
                        playlistItem = playlist.getItem(position);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the system does not merge it with another PendingIntent built from
                            // an equal intent.
                            int autoplayIntentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;

                            Intent audioIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio271208_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                audioIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                            }

                            // Restore the playlist if needed.
                            Intent loadPlaylistIntent = Audio271208_PlaylistManager.createLoadIntent(this, "Audio271208_playlist.json");
                            audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    autoplayIntentId, audioIntent, 0);

                            // The cache service fires the autoplay intent once the download
                            // finishes; it is called directly when bound, or started with a
                            // download command otherwise.
                            if (autoplayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(playlistItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent cacheAutoplayIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheAutoplayIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", playlistItem.uri);
                                    cacheAutoplayIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                    cacheAutoplayIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheAutoplayIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case ITEM_STREAM_TO_CACHE:
                {
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(position);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            // A plain download, with autoplay off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playlistItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case ITEM_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }

                    break;
                }
                case ITEM_PLAY_CACHE:
                case ITEM_PLAY_CACHE_AT:
                {
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ITEM_PAUSE_CACHE:
                {
                    // Pause and stop act only when this row is the player's current item on this
                    // list.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }
                case ITEM_STOP_CACHE:
                {
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }
                case ITEM_REPLAY_CACHE:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean restart = false;

                        // On the current item, replay seeks to 0 and resets the stored progress;
                        // on any other row only the stored progress is reset, which needs the
                        // cache service. Rows redraw only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            restart = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            restart = true;
                        }

                        if (restart)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case ITEM_DELETE_CACHE:
                {
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            // Deletion goes to the cache service directly when bound, or as a
                            // delete command otherwise.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(playlistItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271208_activity_title);

        // The control bar is inflated from its stub, and a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button reports to this activity's onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents.
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean needTrackInfo;

        // A saved pendingItem means a metadata fetch was interrupted, so needTrackInfo forces a
        // fresh load of the list before it resumes.
        if (savedInstanceState != null)
        {
            needTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = needTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_CAN_EXPAND);
        }
        else
        {
            needTrackInfo = false;
        }

        Intent showIntent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreating after a rotation does
        // not start playback again.
        if (showIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = showIntent.getIntExtra("AutoPlayTrack", -1);
            showIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and arrives by
        // broadcast; otherwise the list is built at once from the four resource arrays. When the
        // manager is busy, the screen waits for its broadcast, and it recomputes the flags only on
        // a fresh start.
        if (!Audio271208_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271208_track_types, R.array.Audio271208_track_files);

            if (playlistExpandable)
            {
                // The refresh action is offered for expandable lists; the age passed below is 0 or
                // 86400000 milliseconds, which is 24 hours.
                needRefreshAction = true;

                // Force a reload when showing track info; otherwise reload only a stale list.
                loadPlaylistIfStale(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-dynamic playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271208/playlist_754182_544913_271208";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio271208_track_files, R.array.Audio271208_track_titles, R.array.Audio271208_track_descriptions, R.array.Audio271208_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271208_track_types, R.array.Audio271208_track_files);
            }

            if (Audio271208_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // This controls MUSIC volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                // The view is kept in trackInfoView, so onPrepareDialog can refill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton
                        (
                            android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // Closing the dialog clears the flag, so it is not restored
                                    // after recreation.
                                    showingTrackInfo = false;
                                }
                            }
                        ).setOnCancelListener
                        (
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        ).create();
            }
            case DLG_PREPARE_STREAM:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and discards the dialog, so the next
                        // request builds a new one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PREPARE_STREAM);
                        }
                    }
                });

                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown with its icon; otherwise it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refresh is offered, and any progress requested
        // earlier is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call receives the inflater and the menu this method has already
        // filled.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and the player reference dropped; unbinding already happened in
        // onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        switch (id)
        {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh:
            {
                // The scroll row is saved before expansion, so refreshPlaylistAdapter can restore
                // it when the new list arrives.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
            // The shuffle entries leave handled false, so super also receives them and its result
            // becomes the return value.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // The repeat entries act only when a list exists; without one they fall through to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                AudioItem currentItem = null;

                // Example: a player title "Song (A)" becomes the listening_to text followed by the
                // URI of a downloadable item; without a player track, the text comes from the
                // list's current item, and the application name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceNowPlayingText = audioService.getNowPlayingText();

                    if (serviceNowPlayingText != null && serviceNowPlayingText.length() > 0 &&
                        !serviceNowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, serviceNowPlayingText);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                                               AppUtils.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll and cursor are saved on each pause, and the retain flag set in
        // onRetainCustomNonConfigurationInstance is reset.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, rule and text only when its value is non-empty, so leftovers from an
                // earlier track never appear.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView dialogText;
                    String displayText;

                    View heading, line;

                    dialogText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            displayText = trackInfoTitle;
                        }
                        else
                        {
                            displayText = getString(R.string.track_has_no_title);
                        }

                        dialogText.setText(displayText);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setText(trackInfoArtist);
                            dialogText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setText(trackInfoAlbum);
                            dialogText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setText(trackInfoYear);
                            dialogText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setText(trackInfoShoutcast);
                            dialogText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setText(trackInfoDescription);
                            dialogText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling sooner would be clamped to an unmeasured
                                // height.
                                scrollView.post
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (dialogText != null)
                        {
                            dialogText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DLG_PREPARE_STREAM:
            {
                // The fetch depends on the item: a live stream uses StreamInfoTask unless its URL
                // is the known bad one, an asset uses AssetInfoTask, and anything else uses
                // FileMetadataTask by URI.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // If we have not already seen that this stream is
                        // incompatible with Shoutcast metadata processing,
                        // process it; otherwise don't bother.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                        {
                            // A known bad stream skips the fetch and shows the item's own title
                            // and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        break;
                    }

                    // Show the file metadata
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PREPARE_STREAM);

                            // The item's title is used when the metadata is null or has an empty
                            // title; the other fields become empty strings when there is no
                            // metadata.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try
                        {
                            String assetPath = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + assetPath : assetPath;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // We cannot get metadata for the file.
                            e.printStackTrace();
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    }
                                );
                            }
                        }

                        break;
                    }

                    FileMetadataTask task = new FileMetadataTask(callback);
                    pendingTask = task;
                    task.execute(new String[] {item.uri});
                }
                else if (uiHandler != null)
                {
                    // With no item queued, the progress dialog is removed in a posted runnable,
                    // after preparation has finished.
                    uiHandler.post
                    (
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DLG_PREPARE_STREAM);
                            }
                        }
                    );
                }

                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entries follow the stored modes each time the menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (mode)
                {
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
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the action id from setRingtoneWithPermission and picks the sound
        // type; the stored position says which row. A denial sets nothing, and the queue is
        // cleared in every case.
        switch (requestCode)
        {
            case ITEM_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, RINGTONE);
                }

                break;
            }
            case ITEM_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, NOTIFICATION_SOUND);
                }

                break;
            }
            case ITEM_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, ALARM_SOUND);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, an EXPANDED status runs expansion again and a SAVED status reloads
        // the list if it is older than 24 hours; other statuses change nothing.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio271208_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the system retains the instance across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is running, and its presence is what restarts
        // the fetch in onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the track info scroll position, if needed.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);

        // Save the flags needed to activate the Refresh menu item; see onCreateOptionsMenu().
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_CAN_EXPAND, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START intent with player type 0; onServiceConnected finishes setup once
        // it connects.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);

            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already, and onStop unregisters and clears
        // all three, so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the player connects, this shows the no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A save or expand already in progress will store the playlist itself.
        if (playlistExpandable && !Audio271208_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking stops while stopped; onServiceConnected starts it again for a paused track.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Progress is hidden, and the pending flag cleared, so a stopped screen does not replay
        // it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch; the control bar keeps its background, and applyThemeColors still
        // receives the text color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set, nothing to do.
            }
            else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action))
            {
                // An error was reported, no step to take.
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * list, keep the user's current modes, reconcile it with the player and redraw. LOADED also
     * saves the list and refreshes playback controls, EXPANDED hides the refresh progress,
     * NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasSamePlaylist = true;

                // Worked out before the list is replaced. It is false when there is no player or
                // the player's list differs from the old one, and true when the player holds no
                // list at all.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    wasSamePlaylist = false;
                }

                // Save current Repeat and Shuffle mode settings,
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio271208_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // ...and apply them to the new Playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Save new list with changed repeat and shuffle modes.
                    savePlaylist();

                    // The flag is false whenever audioService is null, so the player is present
                    // here.
                    if (wasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServicePlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasSamePlaylist = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    wasSamePlaylist = false;
                }

                // Save current Repeat and Shuffle mode settings,
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio271208_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // ...and apply them to the new Playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (wasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.zalvania.lgunafflma.Audio271208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // A status name outside PlaylistStatus makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts onto the controls, ignoring all of them while the player's list is
     * not this screen's, which includes the time before it connects.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action))
            {
                String states = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(states))
                {
                    // Preparing shows the player's title and the pause button and resets the time
                    // to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    // Stopped resets the bar and blanks the title, unless the title is already the
                    // no-track placeholder.
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing refreshes the whole control set, which also restarts the
                    // once-per-second position polling.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    // Paused shows play and starts the time blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Rows redraw after every state change so they show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int streamPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                }
            }
            else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder, and a real title arriving while the player
                // is stopped is blanked, so the stopped screen keeps no old text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
                && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message when one is given.
                String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask
    {
        Audio271208 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a background thread and reports through its Boolean result whether any cache
            // state changed, so onPostExecute knows whether to redraw.
            Playlist ownerPlaylist = owner.playlist;
            boolean dirty = false;

            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Cached files count only while Wi-Fi is connected; downloads need
                // NetworkUtils.canDownload.
                boolean cacheAllowed = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.canDownload();

                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the player is on another list, an empty item stands in for its current
                    // one.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // isCancelled is checked on each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A saved entry whose file is missing, or seen while off Wi-Fi,
                                // loses its saved flag; a DOWNLOADED entry becomes saved if its
                                // file exists on Wi-Fi, and otherwise is reset to NONE.
                                if (cacheItem.saved)
                                {
                                    if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when downloads are allowed, and
                                // PLAYING or STREAMING marks move to STOPPED on items the player
                                // is not on.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isPlaying))
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while it plays,
                            // and PAUSED when paused; in any other state it is skipped and nothing
                            // is marked changed.
                            if (samePlaylist && isPlaying)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the saved and downloaded states are reconciled; the
                    // playing marks are left as they are.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved)
                                {
                                    if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Runs on the main thread; rows redraw only when the task was not cancelled and
            // something changed.
            Boolean dirty = (Boolean) o;

            if (!isCancelled() && dirty && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
