/*
 * An Android activity that lists a fixed set of audio tracks and drives a bound playback service
 * through play, pause, previous, next, seek, shuffle and repeat controls. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded, expanded and saved by a
 * separate playlist manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, time texts, title and rows in
 * step with the service, but only while the service plays this screen's playlist. onStart binds
 * the service and registers the receivers, onStop saves, unbinds and unregisters, and audioService
 * stays null until onServiceConnected runs. Shuffle and repeat choices live in shared preferences
 * and are copied onto each playlist the activity builds or receives, while a long-press menu
 * offers ringtone, sharing, track-info and cache actions.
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
import android.content.res.Resources;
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

import com.zalvania.lgunafflma.AudioService.PlayerState;
import com.zalvania.lgunafflma.CacheItem.CacheState;
import com.zalvania.lgunafflma.Playlist.AdvanceReason;
import com.zalvania.lgunafflma.Playlist.ExpandMode;
import com.zalvania.lgunafflma.Playlist.PlaylistExpander;
import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio271179 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Intent actions
    public static final String ACTION_AUDIO_SERVICE_STATE_CHANGED = "com.zalvania.lgunafflma.broadcast.STATE_CHANGED";
    /**
     * The service broadcasts that onStart subscribes AudioServiceReceiver to; the receiver
     * compares the action string with these constants, so a sender has to use exactly these
     * values.
     */
    public static final String ACTION_AUDIO_SERVICE_POSITION_CHANGED = "com.zalvania.lgunafflma.broadcast.POSITION_CHANGED";
    public static final String ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ACTION_AUDIO_SERVICE_TRACK_CHANGED = "com.zalvania.lgunafflma.broadcast.TRACK_CHANGED";
    public static final String ACTION_AUDIO_SERVICE_ERROR = "com.zalvania.lgunafflma.broadcast.ERROR";

    // Cellular check convenience method
    private boolean isCellularDevice()
    {
        // A missing telephony service counts as cellular. Only a device that reports
        // PHONE_TYPE_NONE is treated as non-cellular, which makes onCreateContextMenu leave out
        // the ringtone entry and setRingtone refuse TYPE_RINGTONE.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // State
    // NOTE: any object that is or contains state not saved automatically
    // with an activity needs to be declared here (or it'll lose its value
    // on rotation)
    private Playlist playlist;
    private static boolean enabled = true;
    /**
     * True when the track resources need the playlist manager to expand them; decided in onCreate
     * or restored from saved state, then read by onRestart and onStop to choose between reloading
     * and saving the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Checked after autoPlayTrack by refreshList and onServiceConnected; both start track 0 and
     * clear it, refreshList only when the service is stopped or paused on a different playlist.
     */
    private boolean refreshPending;
    /**
     * The text last put into the title view. It is compared with the no_track string to decide
     * whether the service's now-playing text may replace it, and it is saved with the instance
     * state.
     */
    private String statusText;
    /**
     * The item whose metadata is wanted. onPrepareDialog starts the fetch from it, and it is saved
     * as a parcelable so a fetch under way before a restart is treated as active track info
     * afterwards.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata or stream-info task; cancelled when the wait dialog is cancelled and in
     * onDestroy, and set back to null once its result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * hasNewHtml treats a URI equal to this value as already known, so a live stream with that URI
     * gets only its title shown instead of a new stream query; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Remembers a request to expand the refresh action that arrived before the options menu
     * existed; onCreateOptionsMenu replays it, and hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, set in
     * onCreate and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, which makes its onPostExecute skip the list update.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track-info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Obtained in onCreate before any receiver is registered, since onStart and onStop use it to
     * register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Service state
    private ServiceHolder serviceHolder;

    // State for permission handling
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType (1 ringtone, 2 notification, 3 alarm, -1 none) this holds a
     * context-menu action while a permission prompt or the write-settings screen is open; the
     * result callbacks and the dialogs' negative and cancel paths reset both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The preferences file and keys where setShuffleMode and setRepeatMode store enum names;
     * getShuffleMode and getRepeatMode parse them back with valueOf, which throws on a name that
     * is not a constant of the enum.
     */
    private static final String PREFS_NAME = "com.zalvania.lgunafflma.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Refreshed from PodcastPreferences in every onStart, before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Options
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on, and whether the share item is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Controls
    private MenuItem refreshMenuItem;
    /**
     * Views cached as fields are looked up lazily with findViewById where they are first needed;
     * onStop clears titleView and seekBar so they are found again after a restart.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Track info dialog
    private View trackInfoView;
    /**
     * Text for the track-info dialog, filled by showTrackInfo or the metadata callback and written
     * into the views by onPrepareDialog; all of it is saved in onSaveInstanceState so the dialog
     * can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description; captured in onSaveInstanceState, reset
     * to 0 for each new result and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    // UI state
    private int initialRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Starting tints, replaced by applyToolbarColors. normalTint colours play, pause, previous,
     * next and the time and title text; the indicator methods give a shuffle or repeat indicator
     * normalTint when its mode is on and activeTint when it is off.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * Kept so showToast reuses one Toast and each new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * The visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;

    // Handler
    private final Handler handler = new Handler();

    // Timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible to the current-time view and then inverts it, so with
            // the initial false the first tick hides the text and the next one shows it; nothing
            // happens before the view has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Share text for a playlist item
    private String getListeningText(AudioItem mediaItem)
    {
        // Builds "title (artist, album, year)", leaving out empty parts. For example, title
        // "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable item also gets "
        // " plus its URL. With no title the URL alone is used, and with neither the listening_to
        // text gets an empty name.
        String mediaName = "";
        // A null item skips all of this and reaches the format call below with an empty name.
        if (mediaItem != null)
        {
            String title = mediaItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = mediaItem.artist;
                String album = mediaItem.album;
                String genre = mediaItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The brackets are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasGenre)
                {
                    title += " (";

                    // Parts are joined with ", " in the order artist, album, year; for example
                    // album "B" and year "2001" without an artist give " (B, 2001)" after the
                    // title.
                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }

                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre)
                    {
                        title += genre;
                    }

                    title += ")";
                }

                if (mediaItem.isDownloadable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += mediaItem.uri;
                }

                mediaName = title;
            }
            else
            {
                String url = mediaItem.uri;
                if (url != null && url.length() > 0)
                {
                    mediaName = mediaItem.uri;
                }
            }
        }

        // The name is passed as the single argument of the listening_to format string, so the
        // returned text always contains the surrounding wording even when the name is empty.
        return getString(com.zalvania.lgunafflma.R.string.listening_to, mediaName);
    }

    // Permission checks
    private void applyWithPermission(int requestType, int trackIndex)
    {
        // Cache the request for processing after permission check
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Make sure we can write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We know we need this, but don't have approval, but previously
                // asked for approval
                showConfirmDialog(getString(com.zalvania.lgunafflma.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // The pending request type doubles as the permission request
                                    // code, so onRequestPermissionsResult can map codes 1, 2 and 3
                                    // back to ringtone, notification and alarm.
                                    ActivityCompat.requestPermissions(Audio271179.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // OK is the only button that keeps the pending action alive;
                                    // the cancel button and any other value clear it.
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Back-press or touching outside the dialog fires neither button, so
                            // the pending action is dropped here as well.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // We can use permissions, but don't have approval; request
                // approval without explanation
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            // We have permission - proceed
            switch (requestType)
            {
                // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other value does nothing but still clears the pending state below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Permission request complete
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow writing system settings
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        // The action is stored so onActivityResult can replay it through applyWithPermission once
        // the settings screen returns with write access granted.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(com.zalvania.lgunafflma.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The system screen is opened for this package only; its result
                            // arrives in onActivityResult under
                            // RESULT_CODE_ASK_FOR_WRITE_SETTINGS, whatever the user chose there.
                            intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                            startActivityForResult(intent, RESULT_CODE_ASK_FOR_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it afterwards; the result comes back as a PLAYLIST_EXPANDED or error broadcast handled
     * by PlaylistManagerReceiver, and the refresh action stays expanded until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(), Audio271179_PlaylistManager.class);

        // The expander carries the key, the activity class name as id and the persisted shuffle
        // and repeat modes, and its built playlist is handed over through the static
        // setCurrentPlaylist before the service starts, since the intent itself carries only
        // resource ids and options.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = "Audio271179/playlist_754182_544913_271179";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same id as the resource-built playlist in onCreate, so both kinds of playlist
        // identify this screen in the same way.
        builder.playlistId = getClass().getName();

        Audio271179_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271179_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271179_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271179_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271179_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", Audio271179_PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu is not created yet, this only sets progressWhenReady for
        // onCreateOptionsMenu to replay.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and then acts on a
     * pending autoplay or refresh request; called after each playlist is built or received.
     */
    private void refreshList()
    {
        // Refresh list data
        if (recyclerView == null) return;
        // The adapter is created once and afterwards only given the new playlist, so the recycler
        // view keeps the same adapter across reloads and expansions.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.zalvania.lgunafflma.R.layout.audio_list_row_audio271179));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to previous position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackPosition as the first fully visible row; 0 is
            // used when nothing was saved yet.
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Do we have autoplay pending?
            if (autoPlayTrack >= 0)
            {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a service playing, or paused on this playlist, is left alone. Either
                // way the request is consumed, so it fires at most once.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                // See if this matches the playing service playlist
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    // Preferences and saved state
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored preference decides whenever a preferences object exists; the playlist's
            // or the service's mode is only a fallback without one. A missing key yields OFF, so
            // repeat starts off until the user changes it.
            String stringValue = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(stringValue);
        }

        if (result == null)
        {
            result = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF));
        }

        return result;
    }

    /**
     * Same rules as getRepeatMode: the stored name decides, a missing key yields SEQUENTIAL, and
     * the playlist or service value is read only when no preferences object is available.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringValue = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(stringValue);
        }

        if (result == null)
        {
            result = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL));
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index in the activity's own preferences; refreshList reads back
     * only listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause returns
                    // or the refresh item starts a re-expansion.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's copy, then
     * refreshes the indicator, persists the mode and shows the status toast when one is given.
     */
    private void setShuffleMode(ShuffleMode value, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = value;
            if (value == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = value;
            // Without an activity playlist the service copy is always shuffled; otherwise only
            // when matches reports a difference, so a service copy that matches the activity's
            // playlist is not shuffled a second time.
            if (value == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, value.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's setter rather than its playlist, then onto
     * the activity's playlist; the indicator, the preference and the toast follow the same path as
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode value, String status)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(value);
        }

        if (playlist != null)
        {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, value.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    // Service state
    private boolean isPlayingCurrentPlaylist()
    {
        // Most screen updates are gated on this, so broadcasts and state from a service that is
        // playing some other playlist leave this screen alone.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Settings.System.canWrite exists from API 23; on earlier releases there is no runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    // Refresh and status update
    private void showRefreshAction()
    {
        // Expanding the refresh item's action view needs the menu item; before onCreateOptionsMenu
        // has run, the request is only remembered.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu exists, so a later onCreateOptionsMenu does not expand the
        // item again.
        progressWhenReady = false;
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.indicator_shuffle);
        if (shuffleView == null) return;

        Resources resources = getResources();

        // SEQUENTIAL and any other value get the shuffle icon with activeTint; SHUFFLE keeps
        // whichever drawable is already set and only switches to normalTint.
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.indicator_repeat);
        if (repeatView == null) return;

        Resources resources = getResources();
        switch (repeatMode)
        {
            case ALL_TRACKS:
                repeatView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_repeat_black_24dp));
                // The colorPrimary filter is replaced by the next setColorFilter call at once, so
                // ALL_TRACKS shows normalTint like ONE_TRACK; OFF and any other value use
                // activeTint.
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, com.zalvania.lgunafflma.R.attr.colorPrimary));
                repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(resources.getDrawable(com.zalvania.lgunafflma.R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the two buttons is shown: pause only while the service plays this screen's
     * playlist, play otherwise, even when the service is playing something else.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean enablePause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.play);
        }

        if (playButton != null)
        {
            if (enablePause)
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
            pauseButton = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.pause);
        }

        if (pauseButton != null)
        {
            if (enablePause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it through AppUtils.getAppNameId, and the share
     * paths use it to name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * The swatch colour last given to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * tintColor -1 means no tint was supplied: the toolbar theme's primary colour is used when
     * that attribute resolves, otherwise normalTint keeps its previous value. Called from onCreate
     * with -1 and again from onToolbarSwatchReady with the swatch tint.
     */
    private void applyToolbarColors(int tintColor)
    {
        if (tintColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, com.zalvania.lgunafflma.R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                normalTint = tintColor;
            }
        }
        else
        {
            normalTint = tintColor;
        }

        // activeTint starts as normalTint and becomes the toolbar theme's secondary colour derived
        // from it when a theme is set; with no toolbar theme both tints end up equal.
        activeTint = normalTint;

        int themeId = ThemeUtils.getAttrResourceId(this, com.zalvania.lgunafflma.R.attr.toolbar_theme);
        if (themeId != 0)
        {
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), normalTint);
        }

        // Play, pause, previous, next and the time and title texts get normalTint, both indicators
        // activeTint; updateShuffleIndicator and updateRepeatIndicator retint the indicators later
        // according to the current modes.
        ImageView playView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(normalTint);
        }

        // This local shadows the cached field, so currentTimeView is only tinted here and not
        // stored.
        TextView currentTimeView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(normalTint);
        }

        ImageView prevView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(com.zalvania.lgunafflma.R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(normalTint);
        }
    }

    // Ringtone management
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order and each failure ends with a toast: mounted external storage, a
        // playlist, a valid index with an item, a non-live item and, for the ringtone type only, a
        // cellular device. Only then does SetRingtoneService receive the item, the playlist folder
        // and the type.
        boolean hasExternalStorage = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (!hasExternalStorage)
        {
            Toast.makeText(
                this,
                getString(com.zalvania.lgunafflma.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(
                        this,
                        getString(com.zalvania.lgunafflma.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed on devices without telephony;
                // only TYPE_RINGTONE is refused there.
                if (!isCellularDevice())
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, com.zalvania.lgunafflma.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The outcome is reported as a RINGTONE_SET or ERROR broadcast, which onStart
                // subscribes SetRingtoneReceiver to.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the separate
     * cancel listener covers back-press and outside-touch dismissal, which fire neither button.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasNewHtml(String html)
    {
        // Null is never new; any other string is new unless it equals lastBadHtml, which starts as
        // null, so every URI counts as new until that field holds a value.
        return (html != null && !html.equals(lastBadHtml));
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.zalvania.lgunafflma.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.zalvania.lgunafflma.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = com.zalvania.lgunafflma.R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted; any other value throws
                // IllegalArgumentException before a resource is looked up.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void showToast(String value)
    {
        if (value != null && value.length() > 0)
        {
            // One Toast is created on first use and then only given new text, so rapid status
            // changes replace each other instead of queuing up; null or empty text shows nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(value);
                toast.show();
            }
        }
    }

    /**
     * Receives the stream-info result for a live item. The task and item references are released
     * at once, and the dialog work is posted through the activity's handler so it runs on the main
     * thread's queue.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        // Release reference to item information
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem finalAudioItem = audioItem;
            final TrackInfo2 finalTrackInfo = trackInfo;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo2.empty() is compared by reference, so only that object or null
                    // takes this branch, which shows the item title and no stream details.
                    if (finalTrackInfo == null || finalTrackInfo == TrackInfo2.empty())
                    {
                        // No track info for some reason - just show what we have
                        trackInfoTitle = finalAudioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Save track info
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio X" with song title "Song" gives "Radio X", a
                        // blank line, then "Song"; an empty song title leaves just "Radio X". The
                        // details block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String infoLine1 = finalTrackInfo.getSongTitle().length() > 0 ?
                            finalAudioItem.title + newLine + newLine + finalTrackInfo.getSongTitle() :
                            finalAudioItem.title;
                        String infoLine2 = getString(finalTrackInfo.online != 0 ? com.zalvania.lgunafflma.R.string.metadata_status_online : com.zalvania.lgunafflma.R.string.metadata_status_offline);
                        String infoLine3 = getString(com.zalvania.lgunafflma.R.string.metadata_current_listeners, finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners);
                        String infoLine4 = getString(com.zalvania.lgunafflma.R.string.metadata_peak_listeners, finalTrackInfo.peakListeners);
                        String infoLine5 = getString(com.zalvania.lgunafflma.R.string.metadata_max_listeners, finalTrackInfo.maxListeners);
                        String infoLine6 = getString(com.zalvania.lgunafflma.R.string.metadata_bitrate, finalTrackInfo.bitrate);

                        trackInfoTitle = infoLine1;
                        trackInfoShoutcast = infoLine2 + newLine + infoLine3 + newLine + infoLine4 + newLine + infoLine5 + newLine + infoLine6;
                    }

                    // Stream results carry no artist, album or year, so those are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalAudioItem.description;
                    trackInfoScrollY = 0;

                    // Setup state to show dialog
                    showingTrackInfo = true;

                    // Show tracking info
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(finalAudioItem.uri);
                }
            });
        }
    }

    /**
     * Every title change passes through here, so statusText always mirrors the last title set,
     * even before the view is found.
     */
    private void setTrackTitle(String value)
    {
        // Save track title so we can tell when it isn't being viewed and
        // refresh value
        statusText = value;

        // Try to get it from the display since we may not have a service
        // binding when this is called
        if (titleView == null)
        {
            titleView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.track_title);
        }

        // Set text when found
        if (titleView != null)
        {
            titleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value)
    {
        // Try to get it from the display since we may not have a service
        // binding when this is called
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.time_current);
        }

        // Set text when found
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        // Try to get it from the display since we may not have a service
        // binding when this is called
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(com.zalvania.lgunafflma.R.id.time_total);
        }

        // Set text when found
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void refreshPlayerState()
    {
        // Looked up on every call rather than trusted from the field, since onStop clears seekBar.
        seekBar = (SeekBar)findViewById(com.zalvania.lgunafflma.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Refresh play state
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none was set yet
                    // or it still reads no_track, so a title from a broadcast or an error message
                    // is not overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.zalvania.lgunafflma.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown; the bar then gets 0 and
                    // the time text "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater loop, which reposts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Refresh seek bar state
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only while it plays this playlist;
                        // the progressUpdater and broadcast calls to setProgress pass fromUser
                        // false and so never seek back.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.zalvania.lgunafflma.R.string.no_track));
                startBlink();

                // Refresh display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn so none keeps showing a playing state once this playlist is
                // not the one the service plays.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called from onStop and after each loaded playlist, so the manager's file holds the playlist
     * as the activity last had it.
     */
    private void savePlaylist()
    {
        // Save playlist with current state
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_SAVE, null, this, Audio271179_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", Audio271179_PLAYLIST_FILENAME);
        // The SAVE intent carries only the file name. The playlist itself is passed through
        // Audio271179_PlaylistManager.setCurrentPlaylist.
        Audio271179_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Service connections
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived yet, so onStart does not bind a
     * second time; onServiceConnected leaves it set and onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // The player bar is redrawn first from the service's own state, before any playlist
            // hand-over below changes what the service holds.
            refreshPlayerState();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == PlayerState.Paused)
                {
                    // Paused - make sure text is visible
                    if (blinkTimer != null)
                    {
                        blinkTimer.stop();
                    }
                }
            }

            // Update the UI
            if (playlist != null && audioService != null)
            {
                // Check for existing playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autoplay; a service already holding
                // an equal playlist becomes the owner, and the activity and adapter switch to its
                // object so both share one current index and state. A service holding another
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Playlist not playing, so just set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Use the service's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Do we have autoplay pending?
                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshList, this path starts the requested track whatever the
                    // service is doing, then consumes the request.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // Both indicators follow the persisted modes read from preferences, not the modes the
            // service's playlist happens to carry.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared here; the audioService reference is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Null while no cache connection exists; the context-menu cache actions then fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271179_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Polls the service once a second while it plays. The chain ends by itself when isPlaying
     * turns false, when audioService is null, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling only while playing is what stops the loop after a pause or stop.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Does nothing until currentTimeView has been looked up; the text starts visible and the timer
     * ticks then toggle it.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the index on the activity's playlist, hands the playlist to the service and sends it
     * the play action with TRACK_INDEX. When the service is not bound the same intent is used to
     * bind, otherwise the player bar is refreshed at once.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so an index the adapter has no item for plays
        // nothing, as does a missing service connection.
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (audioItem != null)
        {
            // Set current playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start playing item
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes the next setTrackTitle look the title view up
                // again.
                titleView = null;

                // Bind to service
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerState();
                }
            }
        }
    }

    // Plays the track that was tapped in the list
    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Menu handling
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu encodes the list position as the item id and the action as the group
        // id, so each case below acts on playlist row id.
        int id = item.getItemId();
        if (id != RecyclerView.NO_POSITION)
        {
            int group = item.getGroupId();

            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 and 19 work on the
            // cache, 14 and 15 play, and 16 to 18 pause, stop or rewind the playing row.
            switch (group)
            {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is obtained first; only then does
                        // applyWithPermission check storage permission and start the ringtone
                        // service.
                        if (canWriteSettings())
                        {
                            applyWithPermission(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyWithPermission(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyWithPermission(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String message = getListeningText(audioItem);
                                // The app-name fallback applies only when the formatted listening
                                // text comes out empty.
                                if (message.length() == 0)
                                {
                                    String accentName = AppUtils.getAppName(this, appNameId);
                                    message = getString(com.zalvania.lgunafflma.R.string.listening_to, accentName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(
                                    this,
                                    com.zalvania.lgunafflma.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track information
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // Set state to get metadata for item
                            trackInfoItem = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the metadata or
                            // stream query for trackInfoItem and replaces the wait dialog with the
                            // result.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Play once cached
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Two PendingIntents with fresh request codes are built: one that
                            // reloads the playlist from the manager's file, and one that plays
                            // this row once the cache has it, which carries the load intent,
                            // playlist id, manager prefix and title as extras.
                            int autoplayRequestCode = IdGenerator.next();
                            PendingIntent autoplayOperation = null;

                            // Store reference to playlist
                            Playlist autoplayPlaylist = playlist;
                            int autoplayIndex = id;
                            String autoplayTitle = audioItem.title;

                            Intent playLaterIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                            playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", autoplayIndex);
                            playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                            // Save reference to playlist
                            if (autoplayPlaylist != null)
                            {
                                String playlistId = autoplayPlaylist.id;
                                playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlistId);
                            }
                            playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271179_PlaylistManager.getPrefix());

                            // Save title of item as well
                            if (autoplayTitle != null && !autoplayTitle.isEmpty())
                            {
                                playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", autoplayTitle);
                            }

                            // Intent that reloads the playlist from the
                            // playlist manager
                            Intent loadIntent = Audio271179_PlaylistManager.createLoadIntent(this, Audio271179_PLAYLIST_FILENAME);
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadOperation = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playLaterIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", loadOperation);

                            // Create operation for intent
                            autoplayOperation = PendingIntent.getService(this, autoplayRequestCode, playLaterIntent, 0);

                            if (autoplayOperation != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // The bound cache service is called directly; without it the
                                    // same request goes out as an intent with AUTOPLAY true and
                                    // the pending play intent as extra.
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayOperation);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayOperation);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Cache track
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                    // Play this track; intentional fall-thru
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and back-to-start act on the service only when it plays this
                        // playlist and the row is its current track.
                        boolean validTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (validTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean validTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (validTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    // Back to start position
                    if (audioService != null && playlist != null)
                    {
                        // The service is rewound only when it plays this row; for any other row
                        // only the stored cache progress is zeroed, which needs the cache service.
                        // In both cases the list is redrawn so the rows are rebuilt.
                        boolean reload = false;
                        boolean validTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (validTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Update cache with start position
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(id);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            reload = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(id);
                            audioCacheService.setItemProgress(uri, 0);
                            reload = true;
                        }

                        if (reload)
                        {
                            // Make sure the UI updates
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove from cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group ends here as consumed, including ones whose checks let nothing
            // happen.
            return true;
        }

        // An item without a row position is left to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is
        // present
        MenuInflater inflater = getMenuInflater();
        // With sharing enabled the share item is pinned to the toolbar with the share icon,
        // otherwise it is removed from the menu.
        inflater.inflate(com.zalvania.lgunafflma.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(com.zalvania.lgunafflma.R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(com.zalvania.lgunafflma.R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(com.zalvania.lgunafflma.R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.zalvania.lgunafflma.R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.zalvania.lgunafflma.R.id.refresh);
        }

        // Use the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = false;
        switch (item.getItemId())
        {
            // The shuffle items leave selected false, so after changing the mode they are still
            // passed to the superclass; the repeat items count as handled only when a playlist
            // exists.
            case com.zalvania.lgunafflma.R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.zalvania.lgunafflma.R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.zalvania.lgunafflma.R.id.repeat_mode_off:
            {
                selected = (playlist != null);
                if (selected)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case com.zalvania.lgunafflma.R.id.repeat_mode_single:
            {
                selected = (playlist != null);
                if (selected)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case com.zalvania.lgunafflma.R.id.repeat_mode_all:
            {
                selected = (playlist != null);
                if (selected)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case com.zalvania.lgunafflma.R.id.goto_current_track:
            {
                Toast.makeText(this, com.zalvania.lgunafflma.R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            }
            case com.zalvania.lgunafflma.R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            }
            case com.zalvania.lgunafflma.R.id.share:
            {
                // With a service track, the text comes from the now-playing text plus, for
                // downloadable items, the URL; otherwise from the playlist's current item; if both
                // give nothing, from the app name. Example: now-playing "Song" with a downloadable
                // item gives listening_to("Song"), a space and its URL.
                String shareText = "";

                // Share state is handled differently depending on whether
                // the service is running
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.zalvania.lgunafflma.R.string.no_track)))
                    {
                        shareText = getString(com.zalvania.lgunafflma.R.string.listening_to, trackName);
                    }

                    // Add URL if available
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    String accentName = AppUtils.getAppName(this, appNameId);
                    shareText = getString(com.zalvania.lgunafflma.R.string.listening_to, accentName);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                selected = true;
                break;
            }
            case com.zalvania.lgunafflma.R.id.refresh:
            {
                // Re-expand the playlist
                savePlaybackPosition();
                expandPlaylist();
                selected = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

        }

        // Unhandled items go to the superclass, and its answer is returned unchanged.
        if (selected)
        {
            return true;
        }
        else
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu entries are checked from the persisted modes each time the menu opens, so
        // they reflect changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(com.zalvania.lgunafflma.R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode currentShuffleMode = getShuffleMode();
                MenuItem modeMenuItem = submenu.findItem(currentShuffleMode == ShuffleMode.SEQUENTIAL ? com.zalvania.lgunafflma.R.id.shuffle_mode_off : com.zalvania.lgunafflma.R.id.shuffle_mode_on);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.zalvania.lgunafflma.R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int index = com.zalvania.lgunafflma.R.id.repeat_mode_off;
                RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode)
                {
                    case ALL_TRACKS:
                    {
                        index = com.zalvania.lgunafflma.R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        index = com.zalvania.lgunafflma.R.id.repeat_mode_single;
                        break;
                    }

                }
                MenuItem modeMenuItem = submenu.findItem(index);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Main activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(com.zalvania.lgunafflma.R.string.Audio271179_activity_title);

        // Setup controls
        ViewStub stub = (ViewStub)findViewById(com.zalvania.lgunafflma.R.id.music_controls);
        // The controls are inflated into the stub; RecyclerView.NO_POSITION equals View.NO_ID
        // (-1), so the inflated layout keeps its own root id instead of taking the stub's.
        if (stub != null)
        {
            stub.setLayoutResource(com.zalvania.lgunafflma.R.layout.music_controls);
            stub.setInflatedId(RecyclerView.NO_POSITION);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // Couldn't inflate stub - make sure it isn't visible
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play & pause buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Set listeners for other controls
        ImageButton button = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.zalvania.lgunafflma.R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Distinguishes a restart with saved state from a fresh launch for the restore step, the
        // autoplay extra and the playlist flags below.
        boolean hasSavedState = (savedInstanceState != null);

        // Get reference to recycler view
        recyclerView = (RecyclerView)findViewById(com.zalvania.lgunafflma.R.id.recycler);

        // If items don't change size then call this to improve performance
        recyclerView.setHasFixedSize(true);

        // Setup layout manager for recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and then reused by both share fallbacks.
        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        // True when track info was showing or being fetched before a restart
        boolean trackInfoActive;
        // Restores the dialog text, status and menu flags written by onSaveInstanceState; a saved
        // trackInfoItem means a fetch was under way and also counts as active track info.
        if (hasSavedState)
        {
            // Restore instance state
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch; after recreation autoPlayTrack stays -1,
        // so a restart does not replay the launch request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Assume refresh is not pending
        refreshPending = false;

        // When the playlist manager is not loading or expanding, the playlist is either loaded
        // through the manager, if it is expandable, or built right away from resources. While the
        // manager is busy, nothing is built here and only the refresh flags are set.
        if (!Audio271179_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio271179_track_types,
                R.array.Audio271179_track_files);

            if (playlistExpandable)
            {
                // Accept a saved playlist up to 24 hours (in milliseconds) old
                needRefreshAction = true;
                // When track info was showing or being fetched, the maximum age passed is 0
                // instead of 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the resource arrays with the
                // persisted modes, then bound at once through refreshList.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = "Audio271179/playlist_754182_544913_271179";
                PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio271179_track_files,
                    R.array.Audio271179_track_titles,
                    R.array.Audio271179_track_descriptions,
                    R.array.Audio271179_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // After a restart the restored flags are kept; on a fresh launch they are worked out
            // here while the manager finishes its own work.
            if (!hasSavedState)
            {
                // See if this playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271179_track_types,
                    R.array.Audio271179_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only while the manager expands; a load in progress shows nothing.
            if (Audio271179_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Allow volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad layout
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(com.zalvania.lgunafflma.R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 asks for tints derived from the toolbar theme; onToolbarSwatchReady calls this again
        // once a swatch tint is known.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(com.zalvania.lgunafflma.R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the pending request types from applyWithPermission. A denial or an
        // empty result drops the action, and the pending state is cleared afterwards in every
        // case, unknown codes included.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted - apply item action
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted - apply item action
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted - apply item action
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Permission request complete
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current playback position
        savePlaybackPosition();
        // savePlaybackPosition above stores the scroll row that refreshList restores when the list
        // is bound again.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reconciled on return: an EXPANDED status starts a fresh
        // expansion and SAVED a reload that accepts a file up to 24 hours (in milliseconds) old.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio271179_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload playlist
                loadPlaylist(86400000L);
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

    @SuppressWarnings({ "deprecation", "RedundantSuppression" })
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Note that we are retaining instance
        retainingInstance = true;
        // Flags the configuration change; onPause resets the flag.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        // Teardown mirrors onStart: the playlist is saved for expandable lists, the sync task is
        // cancelled, the service is unbound and the three receivers are unregistered and nulled,
        // so onStart registers them again.
        super.onStop();

        // The playlist is saved only if the manager is not saving or expanding.
        if (playlistExpandable)
        {
            // Save playlist to file if necessary
            if (!Audio271179_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling makes onPostExecute skip the list update, and the next sync needs a new task
        // object.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset together, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister for service broadcasts
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for set ringtone broadcasts
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses the refresh item and drops any remembered progress request, since the menu may
        // be rebuilt before the activity returns.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog's view exists; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onStart()
    {
        super.onStart();

        // Refresh player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if necessary
        if (!serviceBound && !serviceBinding)
        {
            // START is used only as the bind intent; BIND_AUTO_CREATE creates the service if
            // needed, and onServiceConnected then syncs the playlist.
            serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts
        if (audioServiceReceiver == null)
        {
            // Each receiver is created only when its field is null, so an onStart without an
            // onStop in between does not register it twice.
            IntentFilter audioServiceFilter = new IntentFilter(ACTION_AUDIO_SERVICE_STATE_CHANGED);
            audioServiceFilter.addAction(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGED);
            audioServiceFilter.addAction(ACTION_AUDIO_SERVICE_TRACK_CHANGED);
            audioServiceFilter.addAction(ACTION_AUDIO_SERVICE_ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register for set ringtone broadcasts
        if (setRingtoneReceiver == null)
        {
            // Matches the two broadcasts SetRingtoneService reports its outcome with.
            IntentFilter setRingtoneFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Covers every outcome of the manager's load, expand and save requests, including
            // errors.
            IntentFilter playlistManagerFilter = new IntentFilter(ACTION_PLAYLIST_MANAGER_LOADED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_MANAGER_NOT_LOADED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_MANAGER_SAVED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_MANAGER_EXPANDED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refresh player state
        refreshPlayerState();
    }

    @Override
    protected void onDestroy()
    {
        // Stops a metadata query still in progress and drops the references to the item and the
        // service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Stopped here, not in onStop, since onServiceConnected does not start the blinking again.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == com.zalvania.lgunafflma.R.id.play)
        {
            // Play hands the activity's playlist to the service and plays its current index, or
            // index 0 without a playlist.
            if (audioService != null)
            {
                // Choose correct track
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start playing current item
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.zalvania.lgunafflma.R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.zalvania.lgunafflma.R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.zalvania.lgunafflma.R.id.prev)
        {
            // See if this playlist is already active
            boolean activePlaylist = isPlayingCurrentPlaylist();
            // When the service plays this playlist the step is left to the service; otherwise only
            // the local selection moves and the list is redrawn, without starting playback.
            if (activePlaylist)
            {
                if (audioService != null)
                {
                    // Set previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Display message that playlist isn't ready
                Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == com.zalvania.lgunafflma.R.id.next)
        {
            // See if this playlist is already active
            boolean activePlaylist = isPlayingCurrentPlaylist();
            if (activePlaylist)
            {
                if (audioService != null)
                {
                    // Set next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);

                // Show playlist changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Display message that playlist isn't ready
                Toast.makeText(this, com.zalvania.lgunafflma.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.zalvania.lgunafflma.R.id.indicator_shuffle)
        {
            // True when the current mode is SEQUENTIAL, so a tap switches to SHUFFLE and otherwise
            // back to SEQUENTIAL, each with its own toast.
            boolean shuffleOn = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
            if (shuffleOn)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(com.zalvania.lgunafflma.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.zalvania.lgunafflma.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.zalvania.lgunafflma.R.id.indicator_repeat)
        {
            // Get current state and advance to next state
            RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(com.zalvania.lgunafflma.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.zalvania.lgunafflma.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(com.zalvania.lgunafflma.R.string.repeat_is_off));
                    break;
            }

        }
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_CODE_ASK_FOR_WRITE_SETTINGS:
                // Write access granted: the stored action goes through applyWithPermission, which
                // checks storage permission next. Refused: the action is dropped.
                if (canWriteSettings())
                {
                    // Both parts of the pending action are needed; with either one at -1 nothing
                    // is replayed.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        applyWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.zalvania.lgunafflma.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.zalvania.lgunafflma.R.string.Audio271179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.zalvania.lgunafflma.R.layout.audio_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group, matching
        // the switch in onContextItemSelected; an invalid position adds nothing. The track-info
        // entry appears only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.zalvania.lgunafflma.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.zalvania.lgunafflma.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // The ringtone entry is offered only on cellular devices, matching the refusal in
                // setRingtone.
                if (isCellularDevice())
                {
                    menu.add(1, position, 0, com.zalvania.lgunafflma.R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, com.zalvania.lgunafflma.R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, com.zalvania.lgunafflma.R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, com.zalvania.lgunafflma.R.string.audio_context_menu_share);
            }
        }
    }

    // Playlist state
    private static final String Audio271179_PLAYLIST_FILENAME = "Audio271179_playlist.json";
    /**
     * Actions understood by the playlist manager service and the broadcasts it answers with;
     * onStart registers PlaylistManagerReceiver for the five broadcast names.
     */
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_LOADED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_NOT_LOADED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_SAVED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_EXPANDED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.ERROR";

    // Request codes
    private static final int RESULT_CODE_ASK_FOR_WRITE_SETTINGS = 50;

    // Service state
    private AudioService audioService;
    /**
     * -1 means no request; set from the launch intent's AutoPlayTrack extra and consumed once by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: the track-info result and the wait dialog shown while it is
     * fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Loads the playlist using the playlist manager service in a background
    // thread.
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // MAX_AGE_MILLISECS limits how old a saved file may be; the outcome arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers by expanding the
        // playlist.
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, this, Audio271179_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", Audio271179_PLAYLIST_FILENAME);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflate UX
                trackInfoView = LayoutInflater.from(this).inflate(com.zalvania.lgunafflma.R.layout.audio_track_info, null);

                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields; OK and cancel both clear
                // showingTrackInfo.
                return new AlertDialog.Builder(this)
                    .setTitle(com.zalvania.lgunafflma.R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }

                    }).create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                String messageText = getString(com.zalvania.lgunafflma.R.string.getting_track_info);
                dialog.setMessage(messageText);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait dialog stops a running task and forgets the item, so
                        // a later preparation of this dialog starts no query.
                        if (trackInfoTask != null)
                        {
                            // Cancel operation if still active
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Remove dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Check if there's anything to show
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.zalvania.lgunafflma.R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll to correct position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.zalvania.lgunafflma.R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the text has been laid out,
                                // when the restored offset can take effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The query starts here, each time the wait dialog is prepared, from
                // trackInfoItem: a live stream asks the stream unless hasNewHtml rejects its URI,
                // other items read asset or file metadata. With no item the wait dialog is just
                // removed.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (hasNewHtml(audioItem.uri))
                        {
                            // Use stream reader task
                            trackInfoItem = audioItem;

                            StreamInfoTask.TrackCallback callback = new StreamInfoTask.TrackCallback()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // Just show track title
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Use metadata retriever
                        trackInfoItem = audioItem;

                        // Missing metadata keeps the item title and empty artist, album and year;
                        // an empty metadata title also falls back to the item title.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = (info != null && info.title.length() > 0 ? info.title : audioItem.title);
                                            trackInfoAlbum = (info != null ? info.album : "");
                                            trackInfoArtist = (info != null ? info.artist : "");
                                            trackInfoYear = (info != null ? info.year : "");
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the AssetManager, prefixed with the playlist
                        // folder when one is set; for example folder "music" and URI "a.mp3" open
                        // "music/a.mp3". If the asset cannot be opened, the title alone is shown.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String assetFile = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetFile = assetFolder + "/" + assetFile;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (final IOException e)
                            {
                                e.printStackTrace();

                                // Release reference to metadata task and item
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Update view
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Start task to get file metadata
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Update view
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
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
    protected void onToolbarSwatchReady(int swatchColor, final int tintColor)
    {
        // -1 means no swatch colour: the controls background stays as it is, but the tints are
        // still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(com.zalvania.lgunafflma.R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(tintColor);
    }

    // Hands a new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens at all.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.checkState is called before the comparison below.
                Playlist.checkState();
                // The callers have already set the playlist field to newPlaylist before calling.
                // When the service copy does not match it, the new one is accepted only if
                // isSameAs the service's playlist; otherwise the method returns and the service
                // keeps its own playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // See if the currently selected index still matches the service
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Keep the service's selection if that index in the new playlist still points
                    // at the track the service is playing. Otherwise look for that track, first
                    // by item and then by URL. For example, a playing track that moved from index
                    // 4 to index 2 is reselected at 2.
                    if (newIndex == -1 || !newPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // Find current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Select the new index if it is valid
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes over the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Unless the early return was taken, the service ends up holding the new playlist with
            // its start index reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * receiving either changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a different playlist, so those
            // events cannot change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if (ACTION_AUDIO_SERVICE_STATE_CHANGED.equals(action))
            {
                // Handle service state changes
                String playerStateText = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                PlayerState state = PlayerState.valueOf(playerStateText);

                switch (state)
                {
                    // Preparing already shows the pause button, blinks the time and resets the
                    // position to 0:00 before the track has a duration.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlayerState();

                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        break;

                    // Stopping resets the bar and time, shows the play button, blinks the time and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(com.zalvania.lgunafflma.R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startBlink();

                        if (statusText != null && !statusText.equals(getString(com.zalvania.lgunafflma.R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Check UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change, so their playing marks follow the
                // service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_AUDIO_SERVICE_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // Make sure seekbar is showing correct playing position
                    int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String trackTitle = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a non-empty text while the service is stopped is
                // replaced by an empty title unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(com.zalvania.lgunafflma.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlayerState.Stopped)
                {
                    // Clear the title if we're stopped
                    String message = getString(com.zalvania.lgunafflma.R.string.no_track);
                    if (statusText != null && !statusText.equals(message))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if (ACTION_AUDIO_SERVICE_TRACK_CHANGED.equals(action))
            {
                // No action
            }
            else if (ACTION_AUDIO_SERVICE_ERROR.equals(action))
            {
                String errorDescription = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (errorDescription != null)
                {
                    setTrackTitle(errorDescription);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's playlist, copy the persisted modes onto
            // it, sync it to the service and rebind the list; LOADED also saves it and redraws the
            // player bar.
            if (ACTION_PLAYLIST_MANAGER_LOADED.equals(action))
            {
                // The service takes the new playlist when it has none or is
                // playing the activity's playlist
                boolean refresh = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before getCurrentPlaylist and copied onto the new playlist, so a
                // reload keeps the user's shuffle and repeat choice instead of whatever the loaded
                // file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Refresh the playlist
                Playlist newPlaylist = Audio271179_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current playlist, the list and the
                // service untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist service with this playlist
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save to storage
                    savePlaylist();

                    // refresh was worked out before the playlist swap, so it tells whether the
                    // service held no playlist or the activity's old one.
                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == PlayerState.Paused)
                        {
                            // Paused - make sure text is visible
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_NOT_LOADED.equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_MANAGER_EXPANDED.equals(action))
            {
                // The service takes the new playlist when it has none or is
                // playing the activity's playlist
                boolean refresh = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // Get the current repeatMode and shuffleMode - we'll need to restore
                // them
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist newPlaylist = Audio271179_PlaylistManager.getCurrentPlaylist();
                // Unlike the LOADED path, the playlist is not saved again here; expandPlaylist
                // already sets SAVE_AFTER_EXPANDING on its request.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist service with this playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list and update indicators
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide refresh indicator
                hideRefreshAction();
            }
            else if (ACTION_PLAYLIST_MANAGER_SAVED.equals(action))
            {
                // No action
            }
            else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action))
            {
                // Only an expansion error changes the screen, by collapsing the refresh action;
                // load and save errors are ignored. The status text has to name a PlaylistStatus
                // constant for valueOf.
                String reason = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (reason != null)
                {
                    PlaylistStatus reasonEnum = PlaylistStatus.valueOf(reason);
                    switch (reasonEnum)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            // Ignore
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }

                }

            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread: saved or
     * downloaded entries are checked against files in the cache path, queued downloads restart
     * when downloading is allowed, and PLAYING or STREAMING marks leave rows that are no longer
     * playing. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio271179 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // File presence is probed only while Wi-Fi is connected; otherwise fileExists
                // stays false, so saved entries are unmarked and downloaded ones reset to NONE.
                boolean networkCacheEnabled = NetworkUtils.isWifiConnected();
                boolean networkDownloadsEnabled = NetworkUtils.canDownload();

                if (activity.audioService != null)
                {
                    // See if the service is playing the current playlist
                    boolean currentItemMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItemMatches is false, so the
                    // checks below that need it skip every row.
                    AudioItem activeItem = (currentItemMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Make sure each cache items state is in sync
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String playlistItemUrl = playlistItem.uri;
                            boolean isCurrentItem = (playlistItem.isSameAs(activeItem));

                            if (activity.audioCacheService.hasItem(playlistItemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUrl);

                                // Verify the saved file is available, if cache was saved
                                if (cacheItem.saved)
                                {
                                    // Make sure cached file is available
                                    boolean fileExists = false;
                                    // A saved entry whose file is missing, or was not probed,
                                    // loses its saved mark.
                                    if (networkCacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        // Marked as saved, but the saved item isn't there anymore
                                        activity.audioCacheService.setItemSaved(playlistItemUrl, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Verify the cached file is available, otherwise update status
                                    boolean fileExists = false;
                                    if (networkCacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    // A downloaded file that is present gets marked saved, a
                                    // missing one resets the entry to NONE, and either way result
                                    // becomes true.
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemSaved(playlistItemUrl, true);
                                    }
                                    else
                                    {
                                        // Cached file isn't around and the cache isn't saved, so just reset
                                        activity.audioCacheService.setItemStatus(playlistItemUrl, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // Verify item download status for both caching and streaming
                                CacheState status = cacheItem.state;

                                // Restart downloads that are still listed as queued
                                if (networkDownloadsEnabled && status == CacheState.QUEUED)
                                {
                                    // Only downloadable, non-live items are queued again.
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    // The row the service is playing keeps its state; any other
                                    // row in PLAYING or STREAMING is set to STOPPED.
                                    if (isCurrentItem && currentItemMatches)
                                    {
                                        // Don't change state
                                    }
                                    else
                                    {
                                        // This item is no longer the one being played
                                        activity.audioCacheService.setItemStatus(playlistItemUrl, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // For the row the service is playing, the cache state follows the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves it as it is.
                            if (isCurrentItem && currentItemMatches)
                            {
                                // Make sure cache is synced with playing item
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(playlistItemUrl, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(playlistItemUrl, CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(playlistItemUrl, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {

                    // Make sure each cache items state is in sync
                    int count = activity.playlist.size();
                    // Without a connected playback service only the file checks run; no download
                    // restarts and no playing state moves.
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Verify the saved file is available, if cache was saved
                                if (cacheItem.saved)
                                {
                                    // Make sure cached file is available
                                    boolean fileExists = false;
                                    if (networkCacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        // Marked as saved, but the saved item isn't there anymore
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Verify the cached file is available, otherwise update status
                                    boolean fileExists = false;
                                    if (networkCacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        // Cached file isn't around and the cache isn't saved, so just reset
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // True means at least one record changed and the list needs redrawing.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean result = (Boolean)object;

            // A cancelled task, as after onStop, leaves the list alone.
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    // Update list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
