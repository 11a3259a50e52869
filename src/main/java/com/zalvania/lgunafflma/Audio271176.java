/*
 * Presents a playable list of audio tracks from resource arrays and drives a separate audio
 * service by intents and direct calls. The list is either built at once from the arrays, or
 * loaded, expanded and saved by a playlist manager service that answers with local broadcasts.
 * onStart binds the service and registers receivers, onStop undoes both, and onServiceConnected
 * reconciles the two playlists and runs any pending autoplay. Service broadcasts, a one-second
 * ticker and a blink timer keep the seek bar, times, title and buttons current. Context actions
 * set sounds after permission steps, share, show track info or drive the cache service, and
 * shuffle and repeat modes persist in preferences.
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
 * Listens to its own control buttons, and to the list adapter for row clicks and context menu
 * creation. The adapter receives this activity as both listeners in refreshAdapter.
 */
public class Audio271176 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it, and both share
     * paths use it when they have no track text.
     */
    int appNameId = -1;
    private View trackInfoView;
    /**
     * Text for the track info dialog (id 2). It is written by showTrackInfo, read by
     * onPrepareDialog and carried through instance state so a recreated activity can refill the
     * dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and replayed in
     * onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is in flight. It is saved as
     * "GettingTrackInfo", and onCreate treats its presence as a fetch in progress.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when results arrive.
     */
    MetadataTask infoTask;
    /**
     * Value compared by isNewHtml to decide whether a live stream needs a fresh fetch; it is
     * carried through instance state under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * playlistExpandable is true when the resource tracks must go through the playlist manager;
     * autoPlayPending asks for track 0 once service and list are ready; retainingInstance is true
     * only between a configuration-change retain and the next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made before the options menu existed; needsRefresh
     * decides whether the refresh item stays in the menu. Both survive recreation through instance
     * state.
     */
    private boolean refreshSpinning, needsRefresh;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects, so nothing is left pointing at work for a
     * service that is gone.
     */
    private ServiceHolder queuedOperation;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position held across permission
     * dialogs and results; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start equal and are recomputed by applyColors once the theme or toolbar swatch
     * is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runner applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the fetch error paths send dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is read in onCreate. autoPlayTrack is the "AutoPlayTrack" index from a fresh
     * launch intent, with -1 meaning no track is requested.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * Connection to the audio service. Besides recording the service, it reconciles playlists and
     * starts any autoplay that was waiting for the service to arrive.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceReference; the checks below
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar and buttons reflect the service before
            // the playlists are reconciled.
            updateControls();

            // Restarts the paused-time blink that onStop stopped, but only when the paused
            // playback belongs to this list.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both lists; without a playlist, pending autoplay waits for
            // refreshAdapter to run it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that isSameAs this one is adopted, so the activity and
                // the service share one instance with one current index and state. A non-empty
                // service list that differs is left alone and keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives this activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit launch track wins over the generic pending request. Example:
                // launched with AutoPlayTrack 3, playTrack(3) runs and both flags are cleared so a
                // later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are read back from preferences, which is where both modes are stored.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and serviceBinding
            // keeps its value.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, whose presence lets context actions call it directly
     * instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is switched to the shared "audio_cache.dat" file first, then this
            // activity's own cache file is preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271176_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            queuedOperation = null;
        }
    };
    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once a second and reposts itself only while the service is
     * playing, so the chain ends on pause or stop. onStop nulls seekBar, which also ends it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the seek bar receives it as is and
                    // clamps it to its minimum, while the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event". Callers use it only next to getActivityTitleForAnalytics and discard
     * the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE is refused ringtone actions.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds share text as "title (artist, album, year)", keeping only the non-empty parts.
     * Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". A
     * downloadable item gets its URI appended, and an item without a title falls back to its URI
     * alone.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Downloadable items carry their URI after a space so the recipient can reach the
                // file.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            } else {
                // No title: the URI becomes the whole description, or it stays "" when the URI is
                // empty too.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Always wraps the result in the listening_to format, even when the description is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, reached after write-settings access is confirmed. The
     * request is remembered in the pending fields; with storage permission already granted it runs
     * at once and clears them. Otherwise the permission result comes back through
     * onRequestPermissionsResult under the same request code.
     */
    private void saveAudioWithPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system recommends explaining first, so the request is sent only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter; both
                                        // hold the same value unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio271176.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Declining, or pressing any button other than OK, drops the
                                    // pending request so a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other
            // code does nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that phone service is present. Each
     * failure shows its own toast; success hands item, folder and type to SetRingtoneService,
     * whose RINGTONE_SET and ERROR actions SetRingtoneReceiver listens for.
     */
    private void setAsSound(int itemIndex, int type) {
        String externalStorageStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageStatus)) {
            if (playlist != null) {
                // An invalid index becomes null here and reaches the "could not get selected item"
                // toast instead of throwing.
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds need no phone service; only the ringtone
                        // type is refused without it.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            // A ringtone cannot be set on a device without phone service.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot be set as a ringtone, notification, or alarm sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot set ringtone, notification, or alarm sound because no external storage is available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml. A live item with a null URI
     * therefore skips the fetch and gets empty info.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Receives metadata results. infoTask and trackInfoItem are cleared at once, marking the fetch
     * finished, while all dialog work is posted to the handler: remove the progress dialog (id 3),
     * fill the fields, show the info dialog (id 2).
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem theItem = item;
            final TrackInfo2 theInfo = info;

            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the progress dialog so the next showDialog(3) builds a
                    // fresh one and starts a new fetch.
                    removeDialog(3);

                    String shoutcast;

                    // TrackInfo2.empty() is compared by reference, so only the exact empty
                    // instance counts as no station data.
                    if (theInfo != null && theInfo != TrackInfo2.empty()) {
                        String endl = System.getProperty("line.separator");

                        // A current song title is placed under the item title after a blank line.
                        // Example: "Radio X" with song "Tune" becomes "Radio X", an empty line,
                        // then "Tune".
                        if (theInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = theItem.title + endl + endl + theInfo.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }

                        // Station status text: online or offline, then current, unique, peak and
                        // maximum listeners and the bitrate, one per line using the platform line
                        // separator.
                        shoutcast = getString((theInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + endl +
                                getString(R.string.metadata_current_listeners, theInfo.currentListeners, theInfo.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, theInfo.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, theInfo.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, theInfo.bitrate);
                    } else {
                        trackInfoTitle = theItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog skips filling unless this flag
                    // is true.
                    showingTrackInfo = true;

                    // onCreateDialog builds dialog 2 only once; onPrepareDialog refills it from
                    // the fields on every show.
                    showDialog(2);

                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a name
     * that matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // The playlist, service and SEQUENTIAL fallbacks are reached only when getPrefs returns
        // null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon,
     * persists the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reshuffles at once; switching back to SEQUENTIAL only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it does not match this list, which was
                // already shuffled above, so an equivalent list is not shuffled twice.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes synchronously, so the next getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        // An empty or null toast text means silent; menu items pass null while the indicator
        // button passes a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored name defaults to OFF and the fallbacks apply only
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The service receives the mode through its setter while the playlist field is written
     * directly, so both stay in step before the mode is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. An empty expander is placed in the manager first; the arrays travel by resource
     * id. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271176_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        // Key and playlist id match those used when onCreate builds the list directly, so both
        // paths produce the same identity.
        playlistExpander.key = "Audio271176/playlist_754182_544913_271176";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        // The expander is built and stored in the manager before the intent is sent, so it is in
        // place when the EXPAND intent is handled.
        Audio271176_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271176_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271176_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271176_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271176_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271176_playlist.json");
        // Saving after expansion lets the next launch load the file instead of expanding again.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Writes the current list to "Audio271176_playlist.json"; the list is placed with
     * setLoadedPlaylist before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.SAVE", null, this, Audio271176_PlaylistManager.class);

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271176_playlist.json");

        Audio271176_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Requests the saved list no older than the given age in milliseconds. The answer comes back
     * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271176.PlaylistManager.action.LOAD", null, this, Audio271176_PlaylistManager.class);

        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271176_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Collapses the refresh item's action view and clears the pending flag, so a later menu
     * creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the menu item the
     * request waits in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The menu is not ready yet; start the spinner once it is created.
            refreshSpinning = true;
        }
    }

    /**
     * Views are looked up lazily and cached; onStop and playTrack null some caches so they are
     * found again.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when the view is missing, because updateControls compares it with
     * "no track" and instance state saves it.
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
     * Moves this list to the index, then hands the list to the service and sends its play action
     * with the track index. The item is read from the adapter, so nothing plays if no adapter
     * exists. Without a service only the index moves. An unbound service is bound with the same
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The action string and target class both come from the running service, so the
                // intent goes to that same service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes updateControls write the now-playing text
                // on its next run.
                trackTitleView = null;

                // serviceBinding is set before bindService so onStart will not bind again while
                // this bind is pending.
                if (!serviceBound) {
                    serviceBinding = true;
                    final Intent boundIntent = intent;

                    bindService(boundIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise asks the playlist whether it isSameAs the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its place. If the service
     * holds a different logical playlist, it keeps playing that one and nothing is replaced.
     * Otherwise the current index is carried over. The service's own index is reused when it still
     * points at the item being played in the new list. Failing that, the item is looked up there by
     * item, then by URI. A position that is not found leaves the new list's index as it was. The
     * player state is copied whenever the service had a list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();

            if (existing != null) {
                Playlist.checkState();

                // The cast selects the Object overload of matches. At both call sites the playlist
                // field already holds newPlaylist, so a match skips the index search and only the
                // player state is copied.
                if (!existing.matches((Object) playlist)) {
                    if (!existing.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service index is 4, but item 4 of the new list differs from the
                    // playing item, so the item is looked up by identity and then by URI. If both
                    // searches fail, pos is -1 and the new list keeps its index.
                    int pos = existing.getCurrentIndex();

                    // The service's own index is trusted only while it still names the item
                    // actually playing in the new list.
                    if (pos == -1 || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();

                        if (existingItem != null) {
                            pos = newPlaylist.indexOf(existingItem);

                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(existingItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 here, as at every other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE only recolors and keeps the current drawable; every other mode resets the shuffle
     * drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
     * color, while OFF and any other mode use the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause shows only when the service is playing and its list is this one. Example: the service
     * plays another list, so isPlaying is true yet Play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !(isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as click and context menu listener, and
     * afterwards only swaps its list. Scrolls to the saved "listIndex", then runs pending autoplay
     * when a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio271176);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from getPrefs, which stores
        // shuffle and repeat.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Without a service, pending autoplay stays set for onServiceConnected to run.
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on another list, so
                // playback of this list is not restarted. The launch track is cleared even when
                // nothing plays.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so the flag below is not touched.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a list
     * exists, into this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 appears when no row is completely visible; it is stored as 0 so refreshAdapter
            // scrolls to the top.
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other instead of queueing.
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
     * The same click listener serves both buttons; its which argument tells them apart.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound on API 23 and later: explain, then open the system
     * write-settings screen for this package with request code 50. onActivityResult continues from
     * the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without a check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true);
    }

    /**
     * Shared preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the active and inactive colors and paints the controls. -1 means take the toolbar
     * theme's primary color; if the theme attribute is missing, activeColor keeps its previous
     * value.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, theme));

                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.createThemedContext(this, theme),
                            activeColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon recolor
        // them for the current mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Seek bar and times are live only while the service plays this list; otherwise everything
     * resets to zero with the "no track" title. The seek bar is looked up again on every call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track there is no duration, so only the progress is reset.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text exists or the
                    // text is "no track", so a received now-playing or error text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progress ticker, which keeps reposting itself while the service
                    // plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The user can drag even when another list plays, but only seeks
                                // when this list is the one playing; the time text follows the
                                // drag either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this list: all controls reset and the blink stops so the time stays
                // visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so they reflect the cleared player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink timer toggles the current time view until stopBlinking.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Needs a cached time view; after stopping, the view is forced visible in case the last tick
     * hid it.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is decided by the shared checker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Audio271176_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: controls inflate before listeners attach, saved state is read before playlist
     * loading uses showingTrackInfo, and colors are applied last once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry service, ringtone and playlist manager events; receivers are
        // registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271176_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);

            View stubView = stub.inflate();

            // A null result hides the stub so no empty space remains.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause share onClick with the other control buttons; each is wired only if the
        // inflated layout contains it.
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

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);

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

        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // A recreated activity restores the track info dialog, the fetch in flight, the title and
        // the refresh flags instead of starting fresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            gettingTrackInfo = (trackInfoItem != null);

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

            // Restores a spinner request that was made before the menu existed.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so rotating the screen does not replay the
        // autoplay track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, expandable tracks go through a saved-list load, normally
        // accepting a file up to one day old (86,400,000 ms) and passing 0 while the info dialog
        // is open or a fetch was in flight. Other tracks are built straight from resources.
        if (!Audio271176_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio271176_track_types,
                            R.array.Audio271176_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // needsRefresh keeps the refresh item in the menu, so the user can force a new
                // expansion.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L));
            } else {
                // fromResources returns the expander to use, so its result replaces the local
                // before key-independent fields are set.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio271176/playlist_754182_544913_271176";
                expander = expander.fromResources(this, R.array.Audio271176_track_files,
                        R.array.Audio271176_track_titles,
                        R.array.Audio271176_track_descriptions,
                        R.array.Audio271176_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy, so the result will arrive by broadcast. Only a fresh start
            // recomputes the flags; a recreated activity keeps its saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = needsRefresh =
                        Playlist.isExpandable(this, R.array.Audio271176_track_types,
                                R.array.Audio271176_track_files);
            }

            // Shows the spinner again when the manager is still expanding.
            if (Audio271176_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses theme colors until onToolbarSwatchReady supplies a title color.
        applyColors(-1);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while
        // metadata loads; other ids go to the base class.
        Dialog dialog = null;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so it is neither saved nor refilled
                // after dismissal.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio271176.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running fetch, clears the fetch markers and removes the
                // dialog so the next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skips filling when the dialog is not meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;

                // An empty title falls back to the "track has no title" string.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View header, line;

                // Each section shows its heading, divider and text only when its field is
                // non-empty; artist, album, year, station status and description all follow this
                // pattern.
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out and
                            // the scroll range exists.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Showing the progress dialog starts the fetch. Live streams with a new URI use a
            // stream task, and an unchanged or null URI shows empty info at once. Other items use
            // an asset task when packaged or a file task otherwise; every task reports through a
            // callback bound to this activity and item.
            case 3:
                AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            ItemCallback callback = new ItemCallback(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        LoadCallback loadCallback = new LoadCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                            infoTask = assetTask;

                            try {
                                String assetFilename = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);

                                // Assets live under the playlist folder when one is set. Example:
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // Opening the asset failed, so the fetch markers are cleared and a
                                // reset runs on the handler instead.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ResetTask(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(loadCallback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch; the error task is posted instead of starting anything.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }

                break;
        }
    }

    /**
     * A delayed ad load refills the same content ad container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the action bar with its icon, or removed when hidden. The refresh
        // item is kept and cached only when needsRefresh, and a spinner request made earlier is
        // applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh action, the cached item is cleared so spinner calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display and checks the radio items that match the stored modes, so
        // external changes show up.
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem =
                        subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                // Starts from the OFF item id so an unknown mode still checks a valid item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        // Saves scroll position and playback state whenever the activity leaves the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so no result reaches a destroyed activity; unbinding has
        // already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key onCreate reads back. The dialog scroll offset is taken from the live
        // view only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        final Bundle theState = outState;

        if (trackInfoItem != null) {
            theState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        theState.putString("LastBad7Html", lastHtml);
        theState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                theState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        theState.putString("TrackInfoTitle", trackInfoTitle);
        theState.putString("TrackInfoAlbum", trackInfoAlbum);
        theState.putString("TrackInfoArtist", trackInfoArtist);
        theState.putString("TrackInfoYear", trackInfoYear);
        theState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        theState.putString("TrackInfoDescription", trackInfoDescription);
        theState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        theState.putBoolean("NeedRefreshAction", needsRefresh);
        theState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        theState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request. If access was granted and a request is pending, the
        // storage permission step runs next; otherwise the pending request is dropped. The base
        // class always sees the result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the ones saveAudioWithPermission passes to requestPermissions. A grant
     * sets the sound for the stored position, and the pending state is cleared for every code
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone item also
     * needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the row position taken from the item id. Groups handled here
     * return true; any other group, or position -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Must be set before showDialog(3), because onPrepareDialog reads it to
                        // start the fetch.
                        trackInfoItem = audioItem;

                        showDialog(3);
                    }
                }
                break;

            // Sounds need write-settings access first and storage permission second; each step
            // resumes from the pending fields.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String title = describeItem(audioItem);

                            // describeItem always applies the listening_to format, so this
                            // fallback to the app name applies only when that format yields an
                            // empty string.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
                break;

            // Downloads a non-live, downloadable track and plays it afterwards. A pending play
            // intent carries the track index, playlist id, manager prefix, optional title and a
            // pending intent that reloads the saved list; it goes to the cache service directly
            // when bound, or through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code, because pending intents
                        // with equal intents and the same code would be reused instead of created.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        int index = position;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271176_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio271176_PlaylistManager.buildLoadIntent(this, "Audio271176_playlist.json");

                        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, again only for downloadable, non-live tracks.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and restart act only when the service plays this list and the chosen row
            // is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist;

                    playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    if (playingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist;

                    playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    if (playingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Restarts a track from zero: the current track seeks to 0 and its stored progress
            // resets. Example: row 2 is not current, so only its stored progress resets, and only
            // with a bound cache service; otherwise nothing changes and the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist;
                    boolean changed = false;

                    playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    if (playingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);

                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly when the cache service is bound, otherwise by a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks items handled here; the rest go to the base class. The shuffle cases leave
        // result false, so those items also reach the base class.
        boolean result = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;

        switch (item.getItemId()) {
            // Saves scroll and playback state before expanding so refreshAdapter can restore the
            // position afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Share text prefers the service's now-playing text, skipping "no track", plus the URI
            // of a downloadable current item. Next comes this list's current item, then the app
            // name.
            case R.id.share:
                String info = "";

                if (audioService != null && audioService.hasTrack()) {
                    String desc = audioService.getNowPlayingText();

                    if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, desc);
                        info = desc;
                    }

                    AudioItem theItem = audioService.getCurrentItem();

                    if (theItem != null && theItem.isDownloadable()) {
                        if (info.length() > 0) {
                            info += " ";
                        }

                        String site = theItem.uri;

                        info += site;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeItem(playlist.getCurrentItem());
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(intent);
                result = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    result = true;
                }
                break;

            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the background re-syncs expandable lists from the manager's last status:
     * EXPANDED expands again, SAVED loads a copy up to one day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus result = Audio271176_PlaylistManager.readStatus(this);

            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the service and registers the three local receivers; the null checks keep a repeated
     * onStart from registering twice. Everything is undone in onStop. updateControls runs before
     * the new connection arrives, using whatever audioService reference remains.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts: state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * sync, unbinds, unregisters receivers and drops cached views. A null seekBar also ends the
     * progress ticker.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio271176_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopBlinking();

        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Play sends the list's current index to the service, 0 without a list. Previous and next
        // go through the service only while it plays this list; otherwise they move this list's
        // index and redraw it.
        if (view == null) {
            return;
        }

        int id = view.getId();

        switch (id) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            break;

            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleMessage = "";
                Playlist.ShuffleMode newShuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newShuffleMode, shuffleMessage);
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode returns
            // without changes.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String repeatMessage = "";
                Playlist.RepeatMode newRepeatMode = repeatMode;

                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(newRepeatMode, repeatMessage);
                break;

            default:
                break;
        }
    }

    /**
     * Paints the control bar with the toolbar swatch unless it is -1, then recolors the controls;
     * a -1 title color falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            LinearLayout layout;

            toolbarColor = rgb;

            layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

    /**
     * Installs lists delivered by the playlist manager. A loaded or expanded list takes the stored
     * modes, is synced with the service and shown; NOT_LOADED triggers expansion, and only an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the list the activity had before the load.
                sync = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio271176_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preferences win over whatever modes the saved file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded list is saved back; an expanded one was already saved by the
                    // manager.
                    savePlaylist();

                    // When the service had no list, or the old one, it takes the new instance
                    // outright, overriding syncServicePlaylist's choice to leave a different list
                    // alone.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sync = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio271176_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list arrived.
                stopRefreshSpinner();
            } else if ("com.zalvania.lgunafflma.Audio271176.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                    switch (result) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the set-sound service's RINGTONE_SET and ERROR actions; neither changes any state
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this list;
     * broadcasts for other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must always
                // send a valid PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the time.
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

                    // Stopped resets time and buttons and blanks the title, unless it already
                    // reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                    // Playing does a full refresh, which restarts the progress ticker.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored when the seek bar is not cached, for example before the first
                // updateControls.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String desc = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". While the service is stopped, new text is blanked
                // unless the title reads "no track". Example: stopped with title "Song A" and text
                // "Song B" leaves the title empty.
                if (desc != null && desc.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            desc = "";
                        }
                    }
                } else {
                    desc = getString(R.string.no_track);
                }

                setTrackTitle(desc);
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the playing item,
     * returning a Boolean that says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step reads the activity's playlist and
         * services.
         */
        Audio271176 activity;

        /**
         * Runs off the main thread and walks the activity's list, stopping early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A file counts as found only with saveCache set, so without a Wi-Fi connection
                // saved items are marked unsaved and downloaded ones reset to NONE.
                boolean saveCache = NetworkUtils.isWifiConnected();
                boolean autoDownload = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, the empty item stands in so no row in this list
                    // matches the playing item.
                    AudioItem playingItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    boolean changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisItem = (item.isSameAs(playingItem));

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Saved items lose that mark when their file is gone; downloaded
                                // but unsaved items become saved when the file exists, otherwise
                                // they reset to NONE.
                                if (cacheItem.saved) {
                                    boolean fileFound = (saveCache && (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists()));

                                    if (!fileFound) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = (saveCache && (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                        .exists()));

                                        if (fileFound) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Taken from the record fetched at the top of this step, so
                                // changes written above are not reflected here.
                                CacheItem.CacheState newState = cacheItem.state;

                                // Queued downloadable, non-live items start downloading when
                                // downloads are allowed; PLAYING or STREAMING marks on rows that
                                // are not the playing item become STOPPED.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING) && (!playing || !playingThisItem)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }

                    result = changed;
                } else {
                    // Without an audio service only the file checks run; playback statuses stay
                    // untouched.
                    boolean changed = false;
                    int i, count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    boolean fileFound = (saveCache && (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists()));

                                    if (!fileFound) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = (saveCache && (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                        .exists()));

                                        if (fileFound) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    result = changed;
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxes the flag for onPostExecute, which unboxes it without a null check.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
