/*
 * Shows a list of audio tracks defined by resource arrays and lets the user play them through a
 * bound playback service, set a track as ringtone, notification or alarm sound, share it, manage
 * cached downloads and view track details. onCreate either builds the playlist straight from the
 * arrays or asks the playlist manager service to load or expand a saved JSON copy; the manager's
 * broadcasts hand the result back through a static holder, and the activity then syncs it to the
 * playback service and to the RecyclerView adapter. Playback changes come back as local broadcasts
 * that drive the seek bar, time texts, play/pause buttons and a blinking time display while
 * paused. Shuffle and repeat modes are stored in a shared preferences file and copied into both
 * the activity's playlist and the service's. The service is bound and receivers registered in
 * onStart and released in onStop, while pendingRequestCode and pendingTrackIndex carry a ringtone
 * request across the settings and storage permission steps.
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

public class Audio271190 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitleText. It is saved under "StatusText", restored in onCreate,
     * and compared against the no_track string to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private Audio271190.CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; reset to 0 whenever fresh info arrives and
     * reapplied by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog. Each one that is null or empty hides its
     * heading, rule line and text view in onPrepareDialog; all are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. If it is
     * present in the saved state, onCreate treats a fetch as in progress and reloads the playlist
     * with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each result callback.
     */
    MetadataTask infoTask;
    /**
     * Volatile because it is read by isNewUrl from code that may run off the main thread. Restored
     * from the saved state; a live stream whose URL equals it skips the network fetch and shows
     * empty info.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays need expanding by the playlist manager. It gates saving the list
     * in onStop and reloading it in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready; the
     * service connection and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean startFromFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog is shown; cleared by its OK button or by cancelling it, and saved
     * so a recreated activity can restore the scroll position.
     */
    boolean showingTrackInfo;

    /**
     * A null URL never counts as new. Example: with lastBadUrl null, "x" is new; with lastBadUrl
     * equal to "x", "x" is not.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(this.lastBadUrl));
    }

    /**
     * Clearing refreshSpinning as well stops onCreateOptionsMenu from expanding the spinner again
     * when the menu is rebuilt.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, updates the
     * indicator, persists the mode and optionally shows a toast. Shuffling happens only for
     * SHUFFLE; switching to SEQUENTIAL just changes the flag on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's list is fetched separately because it can be a different object from
        // this.playlist, or a list for another screen.
        Playlist service = null;
        if (this.audioService != null) {
            service = this.audioService.getPlaylist();
        }

        if (service != null) {
            service.shuffleMode = mode;
            // The service list is reshuffled only when there is no local list or it does not match
            // the local one, so a service list that matches the list just shuffled is not shuffled
            // a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    service.shuffle();
                } else if (!service.matches(this.playlist)) {
                    service.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so the next loadShuffleMode call, for example from
        // onPrepareOptionsMenu, already reads the new value.
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu handlers pass null to change the mode silently, while the indicator button passes a
        // message so the user sees the new state.
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL and any unlisted mode get the shuffle icon in the inactive tint; SHUFFLE keeps
     * the current drawable and only switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Service first, then the local list, so both agree on the mode; the indicator and the
     * persisted REPEAT_MODE value follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    /**
     * The playing flag is forced to false when the service is playing a different playlist, so
     * this screen shows the play button even while something else plays. Exactly one of the two
     * buttons is visible afterwards; each is looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isServiceOnCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Remembers the request, then asks the user to allow system settings writes. OK (which == -1,
     * the positive button) opens the system write-settings screen with request code 50, handled in
     * onActivityResult; Cancel (-2), any other button or dismissing the dialog resets both pending
     * values to -1.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                case -1:
                    intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The data URI names this app's package so the settings screen opens on this
                    // app's toggle.
                    intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                    Audio271190.this.startActivityForResult(intent, 50);
                    break;
                case -2:
                    Audio271190.this.pendingRequestCode = -1;
                    Audio271190.this.pendingTrackIndex = -1;
                    break;
                default:
                    Audio271190.this.pendingRequestCode = -1;
                    Audio271190.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio271190.this.pendingRequestCode = -1;
                Audio271190.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist is put in the manager's static holder before the service starts, because the
     * SAVE action carries only the file name and the manager reads the list from that holder.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271190.PlaylistManager.action.SAVE", null, this,
                Audio271190_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271190_playlist.json");
        Audio271190_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. The builder only carries the key,
     * stored modes and id; the track arrays travel as resource IDs in the intent, the manager
     * saves the result to the JSON file afterwards, and the refresh spinner runs until an EXPANDED
     * or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271190.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio271190_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271190/playlist_754182_544913_271190";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        // The class name is used as the playlist id in both places this screen builds a list, so
        // lists from either path carry the same id.
        builder.playlistId = this.getClass().getName();
        Audio271190_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271190_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271190_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271190_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271190_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271190_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm;
     * they equal the context menu group IDs and are reused as permission request codes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: needs external storage write access. It stores the request
     * first, because the permission answer arrives later in onRequestPermissionsResult, which only
     * has the request code and reads the track from pendingTrackIndex.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the need
            // before the real request; otherwise the system request is made directly with the same
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case -1:
                            // Reads the code from the field rather than the parameter because this
                            // listener runs after the dialog, when only the fields still hold the
                            // request.
                            ActivityCompat.requestPermissions(Audio271190.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271190.this.pendingRequestCode);
                            break;
                        case -2:
                            Audio271190.this.pendingRequestCode = -1;
                            Audio271190.this.pendingTrackIndex = -1;
                            break;
                        default:
                            Audio271190.this.pendingRequestCode = -1;
                            Audio271190.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio271190.this.pendingRequestCode = -1;
                        Audio271190.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted: codes 1 to 3 map to RingtoneManager types and the sound
            // is set at once. Any other code does nothing, and the pending values are cleared in
            // every case.
            switch (requestCode) {
            case 1:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type, the device has telephony. Each
     * failed check shows its own long toast; only when all pass does SetRingtoneService receive
     * the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // "mounted" is the value Environment.getExternalStorageState returns when storage is
        // readable and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound; the
                    // toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds proceed
                    // on devices without telephony.
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. setAsRingtone only passes the three constants.
     */
    private String ringtoneTypeName(int type) {
        int nameResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(nameResId);
    }

    /**
     * "phone" is the telephony service name. The result is false only when a manager exists and
     * reports PHONE_TYPE_NONE; a missing manager counts as telephony present. The ringtone menu
     * entry and setAsRingtone both depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Without a title the
     * URI is used; with one, the present fields follow in brackets. Examples: title "Song", artist
     * "A", album "B", year "2001" gives "Song (A, B, 2001)"; album and year only give "Song (B,
     * 2001)"; year only gives "Song (2001)". A null item, or one with no title and no URI, yields
     * the format string around an empty value.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }

                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                // The bracket is opened only when at least one of artist, album and year is
                // present, so a bare title stays without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    title = sb.toString();
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(title);
                            sb2.append(", ");
                            sb2.append(year);
                            title = sb2.toString();
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(title);
                            sb3.append(", ");
                            sb3.append(year);
                            title = sb3.toString();
                        }
                    } else if (hasYear) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(title);
                        sb4.append(year);
                        title = sb4.toString();
                    }

                    title = title + ")";
                }

                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackText = title;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackText});
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resolved once in onCreate through AppUtils; used to put the app name into the share text
     * when no track text exists.
     */
    int appId = -1;
    /**
     * Text colour from the toolbar swatch, reused as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Most controls check it
     * for null before acting, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager; all three receivers are registered in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, download, delete and autoplay-download actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceHolder recoveryTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so repeated mode toggles replace the visible text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starting tint values; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bind in flight and serviceBound a live connection; onStart binds only
     * when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * All five flags are set true in the constructor; they decide which context menu and share
     * entries appear and whether the matching actions run.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Menu item whose action view is the refresh spinner; null until onCreateOptionsMenu finds it,
     * or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; showRefreshSpinner clears it once
     * the action view is expanded, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick; the next tick applies it to the current time view.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity; used to
     * dismiss dialogs and apply track info outside the current callback.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start. It is consumed once, by the
     * service connection or by refreshPlaylistAdapter, then reset to -1.
     */
    private int autoPlayIndex;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer timeBlinker;
    /**
     * Polls the service position once per second while playing; see the constructor.
     */
    private Runnable progressUpdater;

    /**
     * The constructor wires the two service connections, the blink timer and the progress poller;
     * none of them touch views until the activity is running.
     */
    public Audio271190() {
        this.serviceBinding = false;
        this.serviceBound = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        this.playbackConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // The binder exposes the service through its serviceReference; the cast assumes a
                // playback service is on the other end.
                Audio271190.this.audioService = (AudioService)binder.serviceReference.get();
                Audio271190.this.serviceBound = true;
                Audio271190.this.updateControls();
                // If the service is paused on this playlist when the connection arrives, the time
                // display starts blinking straight away, as it would after a Paused broadcast.
                if ((Audio271190.this.audioService != null)
                        && Audio271190.this.isServiceOnCurrentPlaylist()
                        && (Audio271190.this.audioService.getState() == AudioService.PlayerState.Paused)
                        && (Audio271190.this.timeBlinker != null)) {
                    Audio271190.this.timeBlinker.start();
                }

                // Reconciles the two lists. If the service holds a non-empty list that isSameAs
                // the local one, the activity adopts the service's object so both share the
                // current index and state; if the service has no list or an empty one, the local
                // list is handed over. A non-empty different list on the service is left alone.
                if ((Audio271190.this.playlist != null) && (Audio271190.this.audioService != null)) {
                    Playlist playlist = Audio271190.this.audioService.getPlaylist();
                    if ((playlist != null) && (playlist.size() != 0)) {
                        if (Audio271190.this.playlist.isSameAs(playlist)) {
                            Audio271190.this.playlist = playlist;
                            Audio271190.this.audioService.startIndex = 0;
                            Audio271190.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio271190.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio271190.this.audioService.setPlaylist(Audio271190.this.playlist);
                        Audio271190.this.audioService.startIndex = 0;
                        Audio271190.this.audioService.setAutoPlay(false);
                    }

                    // A pending autoplay index wins over startFromFirst; both are cleared here so
                    // the track is started only once per connection.
                    if (Audio271190.this.autoPlayIndex >= 0) {
                        Audio271190.this.playTrackAt(Audio271190.this.autoPlayIndex);
                        Audio271190.this.autoPlayIndex = -1;
                        Audio271190.this.startFromFirst = false;
                    } else if (Audio271190.this.startFromFirst) {
                        Audio271190.this.playTrackAt(0);
                        Audio271190.this.startFromFirst = false;
                    }
                }

                // Indicators are driven from preferences, not from either list, so they match what
                // the menu shows.
                Audio271190.this.updateShuffleIndicator(Audio271190.this.loadShuffleMode());
                Audio271190.this.updateRepeatIndicator(Audio271190.this.loadRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName name) {
                Audio271190.this.serviceBound = false;
            }
        };
        // The cache service first switches to the general cache file and then preloads this
        // screen's own cache file.
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                Audio271190.this.cacheService = (AudioCacheService)binder.serviceReference.get();
                Audio271190.this.cacheBound = true;
                Audio271190.this.cacheService.switchCache("audio_cache.dat");
                Audio271190.this.cacheService.preloadCache("Audio271190_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName name) {
                Audio271190.this.cacheBound = false;
                Audio271190.this.recoveryTask = null;
            }
        };
        // Each tick toggles the current time view between visible and invisible, which marks a
        // paused track; stopTimeBlink stops it and forces the view visible again.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio271190.this.currentTimeView != null) {
                    TextView timeText = Audio271190.this.currentTimeView;
                    int visibility;
                    if (Audio271190.this.timeBlinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    timeText.setVisibility(visibility);
                    Audio271190.this.timeBlinkVisible = !Audio271190.this.timeBlinkVisible;
                }

            }
        });
        // Reads the service position and shows it; -1 means no position, and "0:00" is shown. It
        // reposts itself on the seek bar every 1000 ms only while the service is playing, so once
        // playback stops the polling ends until updateControls posts it again.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (Audio271190.this.audioService != null) {
                    if (Audio271190.this.seekBar != null) {
                        int position = Audio271190.this.audioService.getPosition();
                        if (position != -1) {
                            Audio271190.this.seekBar.setProgress(position);
                            Audio271190.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio271190.this.seekBar.setProgress(position);
                            Audio271190.this.setCurrentTimeText("0:00");
                        }

                        if (Audio271190.this.audioService.isPlaying()) {
                            Audio271190.this.seekBar.postDelayed(Audio271190.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by `which` (-1 positive, -2
     * negative); back or touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and a request is
     * pending, the flow resumes with the storage permission check; if not, the pending request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.checkRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Play hands the local list to the service and starts it at the list's current index,
            // or 0 with no list. The service receives startIndex 0 and player type 0 regardless of
            // the earlier state.
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent even when the service is playing another screen's list.
            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // When the service plays this list the command goes to it; otherwise only the local
            // current index moves and the rows are redrawn, so nothing starts playing.
            case R.id.prev:
                if (this.isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The toggle reads the persisted mode rather than the button image, so both always
            // follow the stored value.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new state.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
                break;
            }
        }

    }

    /**
     * Context menu entries use the track position as item ID and the action as group ID: 6 is
     * track info, 1 to 3 set sounds, 4 shares, 11 to 19 handle download, play, pause, stop,
     * restart and delete. An item ID of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                // The label lets the inner switch leave both switches with `break groups`, ending
                // at the final return true; a plain break inside the inner switch reaches the
                // analytics calls instead.
                groups:
                switch (groupId) {
                    // Groups 1 to 3 share one flow: with settings write access the storage check
                    // runs next, otherwise write access is requested first. A disabled action
                    // still consumes the selection.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String trackText = this.buildTrackText(selected);
                                    // The fallback text names the app when buildTrackText returns
                                    // an empty string.
                                    String shareText = trackText.length() == 0
                                            ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId))
                                            : trackText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a file track and plays it when done. The play
                            // intent carries the index, playlist id, manager prefix, title and a
                            // PendingIntent that reloads the saved playlist, and is itself wrapped
                            // in a PendingIntent with a fresh request code from IdGenerator so
                            // separate downloads keep separate intents.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio271190_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio271190_PlaylistManager.createLoadIntent(this,
                                                "Audio271190_playlist.json");
                                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With a bound cache service the download starts
                                            // directly; otherwise an explicit DOWNLOAD intent
                                            // carries the URI, autoplay flag and play intent. Both
                                            // paths end at the analytics calls.
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 12 downloads without autoplay, through the bound service if
                            // available, else through a DOWNLOAD intent with AUTOPLAY false. Live
                            // streams and non-downloadable items are skipped.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 13 cancels a download only when the cache service is bound;
                            // there is no intent fallback.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both start playback of the selected position.
                            case 14:
                            case 15:
                                this.playTrackAt(itemId);
                                break;
                            // Group 16 pauses only when the service plays this list and the
                            // selected row is its current track; any other row is ignored.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            // Group 17 stops under the same conditions as group 16.
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            // Group 18 restarts a track. For the current track of this list the
                            // service seeks to 0 and the stored progress is reset; for other
                            // tracks only the stored progress is reset, and only when the cache
                            // service is bound. The rows are redrawn when something was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        reset = true;
                                    }

                                    if (reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent when the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCache(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Unknown groups are left to the superclass.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio271190_activity_title);
        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the ID
        // from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several later methods, so the
        // layout must contain it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppUtils.getAppNameId(this);
        }

        boolean isGettingInfo = false;
        // Restores track info and refresh state; an in-flight info item sets isGettingInfo, which
        // changes how the playlist is reloaded below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                isGettingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (activityIntent != null && savedInstanceState == null) {
            this.autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirst = false;
        // When the manager is idle: an expandable list is loaded from the cached JSON file,
        // accepted if it is at most 86,400,000 ms (one day) old, or refetched with age 0 when
        // track info was showing or being fetched; a plain list is built straight from the
        // resource arrays and shown.
        if (!Audio271190_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271190_track_types,
                    R.array.Audio271190_track_files);
            if (this.playlistExpandable) {
                long playlistMaxAge;
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !isGettingInfo) {
                    playlistMaxAge = 86400000L;
                } else {
                    playlistMaxAge = 0L;
                }

                this.refreshPlaylistCache(playlistMaxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271190/playlist_754182_544913_271190";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio271190_track_files,
                        R.array.Audio271190_track_titles, R.array.Audio271190_track_descriptions,
                        R.array.Audio271190_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.loadShuffleMode();
                tracksBuilder.repeatMode = this.loadRepeatMode();
                tracksBuilder.playlistId = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // When the manager is busy its broadcast will deliver the list. The flags are
            // recomputed only on a fresh start, since a recreated activity has them from the saved
            // state; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio271190_track_types,
                        R.array.Audio271190_track_files);
                this.playlistExpandable = isExpandable;
                this.needRefreshAction = isExpandable;
            }

            if (Audio271190_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        // The cast assumes the window service is present; the rotation is recorded when a display
        // is returned.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog for a fetch. Cancelling dialog
     * 3 cancels the task and removes the dialog, so the next showDialog(3) builds a new one and
     * onPrepareDialog starts a new fetch.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    Audio271190.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    Audio271190.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (Audio271190.this.infoTask != null) {
                        Audio271190.this.infoTask.cancel(true);
                        Audio271190.this.infoTask = null;
                        Audio271190.this.trackInfoItem = null;
                        Audio271190.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The in-flight item is saved as a Parcelable; the scroll offset is saved only while the info
     * dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancelling the task here stops its callback from touching a destroyed activity; the service
     * reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now that
     * the item is available.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cases that set handled return true; the shuffle cases leave it false, so their return value
     * comes from the superclass.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position and player state are saved before the list is rebuilt.
        case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        // Prefers the service's now-playing text unless it is the no_track string, then appends
        // the URL of a downloadable current item. Without a service track the local current item
        // is described; with nothing at all the text names the app.
        case R.id.share:
            String shareText = "";
            if ((this.audioService != null) && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, new Object[]{title});
                }

                AudioItem item1 = this.audioService.getCurrentItem();
                if ((item1 != null) && item1.isDownloadable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item1.uri;
                }
            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                shareText = this.buildTrackText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{
                        AppUtils.getAppName(this, this.appId)});
            }

            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(sendIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            handled = true;
        }

        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the radio item that matches the persisted shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        MenuItem item;
        if (mode != null) {
            SubMenu shuffleMenu = mode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu repeatMenu = mode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound when the first result is a grant. An empty result array,
     * as for an interrupted request, does nothing. The pending values are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For dialog 2 each section is shown only when its text is non-empty; the title always shows,
     * falling back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                break;
            }
            TextView statsTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (statsTitleText != null) {
                statsTitleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }

            View statsArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View statsArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView statsArtistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (statsArtistHeading != null) {
                    statsArtistHeading.setVisibility(View.VISIBLE);
                }

                if (statsArtistLine != null) {
                    statsArtistLine.setVisibility(View.VISIBLE);
                }

                if (statsArtistText != null) {
                    statsArtistText.setText(this.trackInfoArtist);
                    statsArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statsArtistHeading != null) {
                    statsArtistHeading.setVisibility(View.GONE);
                }

                if (statsArtistLine != null) {
                    statsArtistLine.setVisibility(View.GONE);
                }

                if (statsArtistText != null) {
                    statsArtistText.setVisibility(View.GONE);
                }
            }

            View statsAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View statsAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView statsAlbumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (statsAlbumHeading != null) {
                    statsAlbumHeading.setVisibility(View.VISIBLE);
                }

                if (statsAlbumLine != null) {
                    statsAlbumLine.setVisibility(View.VISIBLE);
                }

                if (statsAlbumText != null) {
                    statsAlbumText.setText(this.trackInfoAlbum);
                    statsAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statsAlbumHeading != null) {
                    statsAlbumHeading.setVisibility(View.GONE);
                }

                if (statsAlbumLine != null) {
                    statsAlbumLine.setVisibility(View.GONE);
                }

                if (statsAlbumText != null) {
                    statsAlbumText.setVisibility(View.GONE);
                }
            }

            View statsYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View statsYearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView statsYearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (statsYearHeading != null) {
                    statsYearHeading.setVisibility(View.VISIBLE);
                }

                if (statsYearLine != null) {
                    statsYearLine.setVisibility(View.VISIBLE);
                }

                if (statsYearText != null) {
                    statsYearText.setText(this.trackInfoYear);
                    statsYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statsYearHeading != null) {
                    statsYearHeading.setVisibility(View.GONE);
                }

                if (statsYearLine != null) {
                    statsYearLine.setVisibility(View.GONE);
                }

                if (statsYearText != null) {
                    statsYearText.setVisibility(View.GONE);
                }
            }

            View statsShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View statsShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView statsShoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (statsShoutcastHeading != null) {
                    statsShoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (statsShoutcastLine != null) {
                    statsShoutcastLine.setVisibility(View.VISIBLE);
                }

                if (statsShoutcastText != null) {
                    statsShoutcastText.setText(this.trackInfoShoutcast);
                    statsShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statsShoutcastHeading != null) {
                    statsShoutcastHeading.setVisibility(View.GONE);
                }

                if (statsShoutcastLine != null) {
                    statsShoutcastLine.setVisibility(View.GONE);
                }

                if (statsShoutcastText != null) {
                    statsShoutcastText.setVisibility(View.GONE);
                }
            }

            View statsDescHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View statsDescLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView statsDescText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (statsDescHeading != null) {
                    statsDescHeading.setVisibility(View.VISIBLE);
                }

                if (statsDescLine != null) {
                    statsDescLine.setVisibility(View.VISIBLE);
                }

                if (statsDescText != null) {
                    statsDescText.setText(this.trackInfoDescription);
                    statsDescText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out;
                    // scrolling before layout has no content height to scroll into.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio271190.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (statsDescHeading != null) {
                    statsDescHeading.setVisibility(View.GONE);
                }

                if (statsDescLine != null) {
                    statsDescLine.setVisibility(View.GONE);
                }

                if (statsDescText != null) {
                    statsDescText.setVisibility(View.GONE);
                }
            }
            break;
        // For dialog 3 a live stream with a new URL starts a stream info task; a live stream whose
        // URL equals lastBadUrl shows empty info at once. Other items are read from the app assets
        // or fetched by URL.
        case 3:
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.TrackCallback receiver = new StreamInfoTask.TrackCallback() {
                            public final void onTrackInfo(TrackInfo2 result) {
                                Audio271190.this.showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(receiver);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Result handler for file tracks: removes the progress dialog, takes title,
                    // artist, album and year from the result, and keeps the item's own description
                    // unless it is empty. A null result leaves only the item title.
                    TrackInfoCallback receiver = new TrackInfoCallback() {
                        public final void onTrackInfo(TrackInfo result) {
                            Audio271190.this.infoTask = null;
                            Audio271190.this.trackInfoItem = null;
                            Audio271190.this.removeDialog(3);
                            String description = item.description;
                            if (result != null) {
                                Audio271190.this.trackInfoTitle = result.title;
                                Audio271190.this.trackInfoArtist = result.artist;
                                Audio271190.this.trackInfoAlbum = result.album;
                                Audio271190.this.trackInfoYear = result.year;
                                if (description == null || description.length() == 0) {
                                    description = result.description;
                                }
                            } else {
                                Audio271190.this.trackInfoTitle = item.title;
                                Audio271190.this.trackInfoArtist = "";
                                Audio271190.this.trackInfoAlbum = "";
                                Audio271190.this.trackInfoYear = "";
                            }

                            Audio271190.this.trackInfoDescription = description;
                            Audio271190.this.trackInfoShoutcast = "";
                            Audio271190.this.trackInfoScrollY = 0;
                            Audio271190.this.showingTrackInfo = true;
                            Audio271190.this.showDialog(2);
                        }
                    };
                    // Assets are opened as file descriptors relative to the playlist folder when
                    // one is set.
                    if (item.isAsset()) {
                        AssetInfoTask artworkTask = new AssetInfoTask(receiver);
                        this.infoTask = artworkTask;
                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            artworkTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio271190.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask remoteTask = new FileMetadataTask(receiver);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio271190.this.removeDialog(3);
                    }
                });
            }
            break;
        default:
            break;
        }

    }

    /**
     * Result handler for live streams. The UI work is posted to the handler so it runs on that
     * handler's thread whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio271190.this.removeDialog(3);
                    String shoutcast;
                    // TrackInfo2.empty() is compared by identity. Either it or null means no
                    // stream info, and only the item title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        // With stream data the title becomes the item title, a blank line and the
                        // song title; an empty song title leaves the item title alone.
                        String sep = System.getProperty("line.separator");
                        String serverName = info.getSongTitle();
                        String title = item.title;
                        if (serverName.length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(title);
                            sb.append(sep);
                            sb.append(sep);
                            sb.append(info.getSongTitle());
                            title = sb.toString();
                        }

                        Audio271190.this.trackInfoTitle = title;
                        int statusResId;
                        // A non-zero online value selects the online status text.
                        if (info.online != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }

                        // The statistics block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        StringBuilder sb = new StringBuilder();
                        sb.append(Audio271190.this.getString(statusResId));
                        sb.append(sep);
                        sb.append(Audio271190.this.getString(R.string.metadata_current_listeners, new Object[]{
                                info.currentListeners, info.uniqueListeners}));
                        sb.append(sep);
                        sb.append(Audio271190.this.getString(R.string.metadata_peak_listeners, new Object[]{
                                info.peakListeners}));
                        sb.append(sep);
                        sb.append(Audio271190.this.getString(R.string.metadata_max_listeners, new Object[]{
                                info.maxListeners}));
                        sb.append(sep);
                        sb.append(Audio271190.this.getString(R.string.metadata_bitrate, new Object[]{
                                info.bitrate}));
                        shoutcast = sb.toString();
                    } else {
                        Audio271190.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio271190.this.trackInfoShoutcast = shoutcast;
                    Audio271190.this.trackInfoArtist = "";
                    Audio271190.this.trackInfoAlbum = "";
                    Audio271190.this.trackInfoYear = "";
                    Audio271190.this.trackInfoDescription = item.description;
                    Audio271190.this.trackInfoScrollY = 0;
                    Audio271190.this.showingTrackInfo = true;
                    Audio271190.this.showDialog(2);
                    Audio271190.this.isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 for a row no longer in the adapter.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, even when the service is missing, then plays only when
     * the adapter has an item at that position and the service is bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            this.trackTitleView = null;

            // If the service is not bound yet the play intent is also used to bind; otherwise the
            // controls refresh at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Group IDs match onContextItemSelected and every entry's item ID is the row position. Track
     * info is offered only for a non-null item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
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

    /**
     * Looks the seek bar up afresh, since onStop drops the reference. When the service plays this
     * list the bar shows position and duration, the title is refreshed only if it is missing or
     * shows no_track, and polling starts while playing; otherwise everything resets to "0:00" and
     * no_track and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServiceOnCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                int duration;
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    duration = this.audioService.getPosition();
                    String duration1;
                    // -1 from getPosition or getDuration means the value is unknown and "0:00" is
                    // shown.
                    if (duration != -1) {
                        this.seekBar.setProgress(duration);
                        duration1 = TimeFormatter.format(duration);
                    } else {
                        this.seekBar.setProgress(0);
                        duration1 = "0:00";
                    }

                    this.setCurrentTimeText(duration1);
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        duration1 = TimeFormatter.format(duration);
                    } else {
                        duration1 = "0:00";
                    }

                    this.setTotalTimeText(duration1);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this list, but the time text
                // always follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio271190.this.audioService != null) {
                            if (Audio271190.this.isServiceOnCurrentPlaylist()) {
                                Audio271190.this.audioService.seekTo(progress);
                            }

                            Audio271190.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Stores the text as statusText even when no title view exists yet, so it can be saved and
     * restored.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * With color -1 the primary tint is the contrast colour of the toolbar theme colour; any other
     * value is used as is. The inactive tint is derived from the theme colour and the primary
     * tint. Shuffle and repeat start with the inactive tint, and their update methods retint them
     * later.
     */
    private void applyThemeColors(int color) {
        int titleTextColor;
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleTextColor = ThemeUtils.getThemeColor(this, themeId);
                titleTextColor = ThemeUtils.getContrastColor(titleTextColor);
                this.primaryColor = titleTextColor;
            }
        } else {
            this.primaryColor = color;
        }

        titleTextColor = this.primaryColor;
        this.inactiveColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int theme = ThemeUtils.getThemeColor(this, toolbarThemeId);
            this.inactiveColor = ThemeUtils.getInactiveColor(theme, titleTextColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Null or empty messages are dropped; the same toast object is reused.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Needs the current time view to be known; the view is made visible so blinking never leaves
     * it hidden.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound and the file behind the given path exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist loaded) {
        // Without a loaded list or a bound service nothing happens; a service with no list simply
        // receives the loaded one.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service list matches the local list the index search is skipped; when
                // it is a different list that is not the same as the loaded one, the method
                // returns and the service keeps it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // The service list's own current index is trusted only while it still points
                    // at the item the service is playing in the loaded list. Otherwise the current
                    // item is searched for there, first by equality and then by URL. No current
                    // item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so the rows show the right state for the
                // current track.
                loaded.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new list, then scrolls to the
     * row saved as "listIndex". With a bound service it applies a pending autoplay index or
     * startFromFirst.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio271190);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter1 = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter1 != null) {
                adapter1.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayIndex >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). Auto-play starts while the service is still loading, or when it
                // is paused on another list. It never restarts a track of this list that is
                // playing or paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                // Nothing more happens unless startFromFirst was requested.
                if (!this.startFromFirst) {
                    return;
                }

                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.startFromFirst = false;
        }

    }

    /**
     * A named preferences file, unlike the per-activity getPreferences file that holds the scroll
     * and player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none was saved; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The list, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule as loadRepeatMode, with SEQUENTIAL as the default when no value was saved.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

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
     * OFF and unlisted modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than the given age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void refreshPlaylistCache(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271190.PlaylistManager.action.LOAD", null, this,
                Audio271190_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271190_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * player state and current index when a list exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * Sets the flag first; if the menu item already exists the spinner expands now and the flag is
     * cleared, otherwise onCreateOptionsMenu applies it later.
     */
    private void showRefreshSpinner() {
        this.refreshSpinning = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        }

    }

    /**
     * True only when the service is bound, a local list exists and the service's list isSameAs it.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Binds with the START action unless a bind is live or in flight. Each receiver is registered
     * only when its field is null, so a second onStart without onStop does not register twice.
     * updateControls runs at once, even before the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateControls();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED rebuilds the list again,
     * SAVED reloads the saved file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus plStatus = Audio271190_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                this.refreshPlaylistCache(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and player state are saved whenever the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (this.playlistExpandable && !Audio271190_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are dropped so the next updateControls and setTrackTitleText look them
        // up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopTimeBlink();
        this.hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryTextColor, int primaryColor) {
        // -1 means no text colour was found, so the controls background is left unchanged; the
        // theme colours are reapplied either way.
        if (primaryTextColor != -1) {
            this.toolbarColor = primaryTextColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271190_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Checks reachability through the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Background reconciliation of the cache service's records with files on disk for every track.
     * Saved items lose their saved flag when the file is gone or Wi-Fi is off; downloaded items
     * become saved or go back to NONE; queued items start downloading when allowed; and play
     * states follow the service. It returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio271190 owner;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean isStateChanged = false;
            if (playlist != null && this.owner.cacheService != null) {
                boolean cacheAllowed = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row of this list counts as playing.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    isStateChanged = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (!(cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemSaved(url, false);
                                        isStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isStateChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    isStateChanged = true;
                                }
                            }

                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state its status is
                            // left as is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setItemStatus(url, playState);
                                isStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the saved and downloaded records are
                    // reconciled; play states are untouched.
                    int count = this.owner.playlist.size();
                    isStateChanged = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isStateChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(isStateChanged);
        }

        protected final void onPostExecute(Object result) {
            Boolean isStateChanged = (Boolean)result;
            // Rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!this.isCancelled() && isStateChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another list, so this screen never shows
     * another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio271190.this.isServiceOnCurrentPlaylist()) {
                return;
            }

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and resets progress; Stopped resets progress and
                // blanks the title unless it is no_track; Playing refreshes the controls, which
                // also restarts polling; Paused starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio271190.this.audioService != null) {
                            Audio271190.this.setTrackTitleText(Audio271190.this.audioService.getNowPlayingText());
                        }

                        Audio271190.this.updatePlayPauseButtons(true);
                        Audio271190.this.stopTimeBlink();
                        if (Audio271190.this.seekBar != null) {
                            Audio271190.this.seekBar.setProgress(0);
                        }

                        Audio271190.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio271190.this.seekBar == null) {
                            Audio271190.this.seekBar = (SeekBar) Audio271190.this.findViewById(R.id.seekbar);
                        }

                        if (Audio271190.this.seekBar != null) {
                            Audio271190.this.seekBar.setProgress(0);
                        }

                        Audio271190.this.setCurrentTimeText("0:00");
                        Audio271190.this.updatePlayPauseButtons(false);
                        Audio271190.this.stopTimeBlink();
                        if (Audio271190.this.statusText != null && !Audio271190.this.statusText.equals(Audio271190.this.getString(R.string.no_track))) {
                            Audio271190.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio271190.this.updateControls();
                        Audio271190.this.updatePlayPauseButtons(true);
                        Audio271190.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio271190.this.updatePlayPauseButtons(false);
                        if (Audio271190.this.timeBlinker != null) {
                            Audio271190.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing marker moves.
                RecyclerView.Adapter adapter = Audio271190.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String displayText;
                // Position broadcasts update the bar and time only while a seek bar is known.
                if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio271190.this.seekBar != null) {
                        int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                        Audio271190.this.seekBar.setProgress(position);
                        displayText = TimeFormatter.format(position);
                        Audio271190.this.setCurrentTimeText(displayText);
                    }

                } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    displayText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                    if (displayText != null && displayText.length() != 0) {
                        if (Audio271190.this.audioService != null && Audio271190.this.audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio271190.this.statusText != null && !Audio271190.this.statusText.equals(Audio271190.this.getString(R.string.no_track))) {
                            displayText = "";
                        }
                    } else {
                        displayText = Audio271190.this.getString(R.string.no_track);
                    }

                    Audio271190.this.setTrackTitleText(displayText);
                } else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                    displayText = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                    if (displayText != null) {
                        Audio271190.this.setTrackTitleText(displayText);
                    }
                }

            }
        }
    }

    /**
     * Handles the manager's results. sameAsService is computed before this.playlist is replaced
     * and is true only when a service is bound and holds either no list or one that isSameAs the
     * current local list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode loadedRepeatMode;
            Playlist.ShuffleMode loadedShuffleMode;
            // A loaded list gets the persisted modes, is synced to the service, shown and saved
            // back; a matching service receives it and the controls and blink state refresh.
            if ("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsService = !(Audio271190.this.audioService == null
                        || Audio271190.this.audioService.getPlaylist() != null
                        && !Audio271190.this.audioService.getPlaylist().isSameAs(Audio271190.this.playlist));
                loadedRepeatMode = Audio271190.this.loadRepeatMode();
                loadedShuffleMode = Audio271190.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio271190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio271190.this.playlist = loadedPlaylist;
                    Audio271190.this.playlist.repeatMode = loadedRepeatMode;
                    Audio271190.this.playlist.shuffleMode = loadedShuffleMode;
                    Audio271190.this.syncServicePlaylist(Audio271190.this.playlist);
                    Audio271190.this.refreshPlaylistAdapter();
                    Audio271190.this.updateShuffleIndicator(Audio271190.this.loadShuffleMode());
                    Audio271190.this.updateRepeatIndicator(Audio271190.this.loadRepeatMode());
                    Audio271190.this.savePlaylist();
                    if (sameAsService) {
                        Audio271190.this.audioService.setPlaylist(Audio271190.this.playlist);
                        Audio271190.this.audioService.startIndex = 0;
                    }

                    Audio271190.this.updateControls();
                    if (Audio271190.this.audioService != null && Audio271190.this.isServiceOnCurrentPlaylist()
                            && Audio271190.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio271190.this.timeBlinker != null) {
                            Audio271190.this.timeBlinker.start();
                        }
                    }
                }

            } else if ("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio271190.this.expandPlaylist();
            } else {
                // An expanded list is adopted the same way without saving, since the manager was
                // asked to save after expanding; the spinner stops even when no list came back.
                if ("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean sameAsService = !(Audio271190.this.audioService == null
                            || Audio271190.this.audioService.getPlaylist() != null
                            && !Audio271190.this.audioService.getPlaylist().isSameAs(Audio271190.this.playlist));
                    loadedRepeatMode = Audio271190.this.loadRepeatMode();
                    loadedShuffleMode = Audio271190.this.loadShuffleMode();
                    Playlist loadedPlaylist = Audio271190_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio271190.this.playlist = loadedPlaylist;
                        Audio271190.this.playlist.repeatMode = loadedRepeatMode;
                        Audio271190.this.playlist.shuffleMode = loadedShuffleMode;
                        Audio271190.this.syncServicePlaylist(Audio271190.this.playlist);
                        Audio271190.this.refreshPlaylistAdapter();
                        Audio271190.this.updateShuffleIndicator(Audio271190.this.loadShuffleMode());
                        Audio271190.this.updateRepeatIndicator(Audio271190.this.loadRepeatMode());
                        if (sameAsService) {
                            Audio271190.this.audioService.setPlaylist(Audio271190.this.playlist);
                            Audio271190.this.audioService.startIndex = 0;
                        }
                    }

                    Audio271190.this.hideRefreshSpinner();
                } else if (!"com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing here. PlaylistStatus.valueOf throws for a status name that is not a
                    // constant.
                    if ("com.zalvania.lgunafflma.Audio271190.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusValue = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                        if (statusValue != null) {
                            PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusValue);
                            switch (statusEnum) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    Audio271190.this.hideRefreshSpinner();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
