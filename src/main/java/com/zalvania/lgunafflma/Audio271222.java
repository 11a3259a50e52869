/*
 * Drives an audio playlist screen: it binds to AudioService for playback, uses AudioCacheService
 * for cached downloads, and builds its list from resource arrays or through
 * Audio271222_PlaylistManager, which loads, expands and saves a JSON playlist and answers with
 * local broadcasts. Three receivers registered in onStart and removed in onStop turn broadcasts
 * from the player, the ringtone service and the playlist manager into UI updates. The playlist
 * field is the state shared with the service, which is handed lists through setPlaylist and
 * compared with isSameAs. Most controls do nothing until onServiceConnected has set audioService.
 * Shuffle and repeat modes persist in shared preferences.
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

// Audio player activity. It is responsible for initializing the user interface,
// and controlling aspects of the user interface based on broadcasts
// received from the audio service.

public class Audio271222 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Controls
    private AudioService audioService;
    /**
     * Registered through the local broadcast manager in onStart and unregistered and nulled in
     * onStop; a non-null value means a registration is live, which keeps onStart from registering
     * a second receiver for the same filter.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks, while cacheService holds a
     * live AudioCacheService reference.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The cache actions in the context menu test it and, when
     * it is null, send an equivalent intent to AudioCacheService instead, so both paths must be
     * kept in step when an action changes.
     */
    private AudioCacheService cacheService;
    /**
     * Same lifecycle as audioReceiver: created and registered in onStart when null, unregistered
     * and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Listens for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts; without
     * it registered, a load started in onCreate would never reach the list, so onStart must run
     * before results can arrive.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used for every receiver here, so the receivers only get broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not keep working on the
     * list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and updateControls and the
     * receivers compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Background colour from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    // Track info
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open. Its OK button and cancel listener
     * clear it; it is saved in the instance state, gates the scroll capture in
     * onSaveInstanceState, and makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo fills them and onCreate
     * restores them from the saved state, so the dialog can be rebuilt after a configuration
     * change without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built from a TrackInfo2 result in showTrackInfo; empty when
     * no stream metadata was read, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * choose and start a task, showTrackInfo clears it, and onSaveInstanceState parcels it when
     * set.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; showTrackInfo and the asset error path set it back to null.
     */
    MetadataTask infoTask;
    /**
     * URI of the last stream whose metadata lookup reported an error. Dialog 3 compares each
     * stream URI with it through isNewErrorHtml and skips a fresh lookup for the same URI, showing
     * empty metadata instead; it is saved under LastBad7Html.
     */
    volatile String lastErrorHtml;
    // Refresh
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the next onServiceConnected or refreshList with
     * both service and playlist present plays track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu when the refresh action is kept, null otherwise; while null,
     * startRefreshAnimation records the request in refreshAnimating instead of expanding the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh animation was asked for before the menu item existed. onCreateOptionsMenu
     * replays it, stopRefreshAnimation clears it, and it is saved so a recreation during an expand
     * shows the spinner again.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    // Customizations
    private Playlist playlist;
    private ServiceHolder trackInfoLoader;
    /**
     * Resource id of the app name, resolved in onCreate while it still holds -1; the share actions
     * use it for fallback text when no track title exists.
     */
    int defaultTitleId = -1;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and row index kept while a permission
     * dialog or the system write-settings screen is open; -1 means nothing pending. Every path
     * that completes or abandons a request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Misc.
    private Toast toast = null;
    /**
     * Colours for active and inactive indicator icons; applyColorScheme replaces both, and
     * onCreate calls it before any icon update runs.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is set only in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart does not issue a second bind before the connection arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * No code in this class assigns these switches, so they keep their initial values;
     * onCreateContextMenu and onContextItemSelected test them before offering or acting on each
     * sound and share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking time display; flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    private int displayRotation = -1;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker navigationHelper =
            new ParentChecker();
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 for none. Whichever of
     * onServiceConnected or refreshList first runs with both the service and a playlist present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These views are looked up lazily and cached on first use; onStop nulls trackTitleView and
     * seekBar so they are found again after a restart, and playTrack nulls trackTitleView to force
     * a title refresh.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service; every later use checks audioService
            // for null before calling into it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar, times, title and play/pause buttons from the service's current
            // state as soon as it is available.
            updateControls();

            if (audioService != null) {
                // Reconnecting to a service paused on this same list restarts the blinking current
                // time, which onStop stopped.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three cases: the service has no list or an empty one, so it adopts this list
                // without starting playback; it holds an equivalent list, so the screen adopts the
                // service's instance; or it is on another list, which is left untouched.
                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // From here on screen and service share one Playlist object, so current index
                    // and player state changed by either are seen by both, and the adapter is
                    // pointed at that same object.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // autoPlayTrack takes priority over autoPlayPending. Both are consumed here only
                // when a playlist already exists; otherwise refreshList consumes them once the
                // list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are driven from the stored preferences rather than from the service, so
            // they show what the user last chose.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Fills cacheService for the context-menu cache actions; once connected the service is
     * switched to audio_cache.dat and then asked to preload Audio271222_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.preloadCache("Audio271222_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the current time alternates between shown and hidden
            // until stopTrackTimeBlink stops the timer and forces it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Sets the color scheme of the indicator icons
    private void applyColorScheme(int overrideColor) {
        // An overrideColor of -1 means no override: the active tint comes from the primary colour
        // of the toolbar theme and stays as before if the theme attribute does not resolve.
        // onToolbarSwatchReady passes its foreground colour, so a swatch colour of -1 also falls
        // back to the theme.
        if (overrideColor == -1) {
            int resolvedResId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);

            if (resolvedResId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, resolvedResId));
            }
        } else {
            activeTint = overrideColor;
        }

        // The inactive tint starts equal to the active one and becomes the theme's secondary
        // colour when the theme resolves; only the shuffle and repeat indicators use it.
        inactiveTint = activeTint;
        int resolvedResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);

        if (resolvedResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, resolvedResId), activeTint);
        }

        // Each view is looked up fresh and skipped when absent, since the controls come from a
        // ViewStub that may not have produced them.
        ImageView playView = (ImageView) this.findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) this.findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(activeTint);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * Builds share text from an item: title, then a parenthesised list of album, artist and year
     * with empty parts skipped. For title "Song", no album, artist "Band", year "1999" the inner
     * text is "Song (Band, 1999)". Downloadable items get their URI appended after a space;
     * without a title the URI alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasInfo = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasInfo || hasYear) {
                    itemTitle += " (";

                    if (album != null && album.length() > 0) {
                        itemTitle += album;

                        if (artist != null && artist.length() > 0) {
                            itemTitle += ", " + artist;
                        }

                        if (year != null && year.length() > 0) {
                            itemTitle += ", " + year;
                        }
                    } else if (artist != null && artist.length() > 0) {
                        itemTitle += artist;

                        if (year != null && year.length() > 0) {
                            itemTitle += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // For downloadable items the URI follows the built title after a space, e.g. "Song
                // (Band) " followed by the item's uri.
                if (item.isDownloadable()) {
                    String url = "";

                    if (itemTitle.length() > 0) {
                        url += itemTitle + " ";
                    } else {
                        url = itemTitle;
                    }

                    title = url + item.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                // With no title the URI becomes the whole title; when the URI is empty too, title
                // stays empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format string with the built title as its
        // argument.
        return this.getString(R.string.listening_to, title);
    }

    // Sets a file as a sound, but only if the proper permissions have
    // been granted.
    private void setSoundWithPermission(int requestCode, int index) {
        // Store the trigger for use later
        this.pendingRequestCode = requestCode;
        // Request codes double as sound types: 1 ringtone, 2 notification, 3 alarm.
        // onRequestPermissionsResult and onActivityResult map them back the same way, so the three
        // places must agree.
        this.pendingTrackIndex = index;

        // The storage permission must be held before the sound is set. When it is missing, either
        // an explanation dialog leads to the request or the request is made directly; the answer
        // arrives in onRequestPermissionsResult under the same code, which then uses the stored
        // row index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Determine whether rationale is appropriate to show
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown when the system reports the user declined before;
                // the request itself waits for the positive button.
                showPermissionDialog(getString(R.string
                        .file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface
                                                              dialog, int id) {
                                // Positive asks the system, passing pendingRequestCode as stored
                                // above; negative or any other button abandons the request and
                                // clears both pending fields.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio271222.this, new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio271222.this.pendingRequestCode
                                                = -1;
                                        Audio271222.this.pendingTrackIndex =
                                                -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button abandons the request the same way as
                    // Cancel, so no stale index is left behind.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271222.this.pendingRequestCode = -1;
                        Audio271222.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held the sound is set at once; a code other than 1,
                // 2 or 3 sets nothing and only clears the pending fields below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete here, so the pending state is dropped; a later permission
            // result for these codes would find -1 as the index.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Checks whether the URL differs from the last one whose metadata failed
    private boolean isNewErrorHtml(String html) {
        // True when html is non-null and differs from lastErrorHtml. Dialog 3 uses it to skip a
        // lookup for a stream that failed last time; a null URI counts as not new, so such a
        // stream shows empty metadata without a lookup.
        return html != null && !html.equals(Audio271222.this.lastErrorHtml);
    }

    /**
     * Builds an OK/Cancel dialog with one listener for both buttons, which tells them apart by the
     * button id; the cancel listener covers a back-press or outside tap, so callers can reset
     * pending state on that exit too.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // Both buttons reuse the same listener, so each listener passed in must switch on the
        // button id.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending request and explains why the write-settings permission is needed.
     * Choosing OK opens the system screen with request code 50; onActivityResult then re-enters
     * setSoundWithPermission if canWriteSettings has become true.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // Cancel, any other button and dialog cancellation each clear both pending fields.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface
                                                      dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system open the write-settings page
                                // for this app rather than a general list.
                                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                                Audio271222.this.startActivityForResult(
                                        intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio271222.this.pendingRequestCode = -1;
                                Audio271222.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271222.this.pendingRequestCode = -1;
                        Audio271222.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null and empty messages are ignored, so callers may pass an optional text such as a null
     * toastText.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text; later calls only change its text and show
            // it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. onCreate passes 0 while
     * track info is shown or pending and 86400000 otherwise; onRestart passes 86400000.
     * PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED outcomes.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.LOAD", null,
                this, Audio271222_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271222_playlist.json");
        // The age limit travels as a long extra next to the same file name that expandPlaylist and
        // savePlaylist use.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from the metadata task callbacks with either stream metadata, file tags, or neither.
     * It clears the task fields at once, then posts the dialog work to the handler so views and
     * dialogs are changed on the UI thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 result, final TrackInfo tags) {
        // Clear the task
        infoTask = null;
        // Clearing pendingItem keeps onSaveInstanceState from parcelling an item whose lookup is
        // already finished.
        pendingItem = null;

        // Display the result
        if (handler != null) {
            // Progress dialog 3 is removed before info dialog 2 is shown, so the two never stack.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close the progress dialog
                    removeDialog(3);
                    // The platform line separator is used for every line break in the title and
                    // the stream block.
                    String crlf = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by reference, so only that shared empty
                    // instance counts as having no metadata.
                    if (result != null && result != TrackInfo2.empty()) {
                        // When the stream reports a song, the dialog title becomes the item title,
                        // a blank line, then the song, e.g. "Station", empty line, "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, then bitrate, each from the matching
                        // result field.
                        trackInfoShoutcast =
                                getString((result.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags. For a stream they are
                    // blank, so the dialog shows only title, the stream block and the description.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    // Album and year follow the same rule as artist: empty whenever tags is null.
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; onPrepareDialog applies the
                    // offset after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the rows and hides empty
                    // ones from the fields just set.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The playing flag counts only while the
     * service holds this screen's list, so playback of another list leaves the play button visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Both buttons are looked up on first use and then reused from the fields.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets a file as a sound
    private void setAsSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio. Each failure shows a toast and returns; on
        // success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type.
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are refused with a toast naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string
                                .unable_to_set_live_stream, getSoundTypeName
                                (type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone radio only the ringtone type is refused; notification and
                    // alarm sounds still go ahead.
                    boolean noCellular = !hasTelephony();

                    if (noCellular && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string
                                .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The folder is passed alongside the item, since the item's uri may be
                    // relative to it as in the asset path built for track info.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE only re-tints the current image with the active colour; SEQUENTIAL and any other
     * mode reset the plain shuffle image and tint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            // A null mode would throw at this switch; callers pass values read through
            // getShuffleMode or constants.
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, updates the icon, then
     * commits it under PLAYLIST_MODE so getShuffleMode returns it from now on. A non-empty
     * toastText is shown last.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service list is shuffled only when it does not match the screen's list, which was
        // shuffled just before.
        Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = playlist == null || !audioServicePlaylist
                        .matches(playlist);

                if (needShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The icon follows the requested mode even when neither list exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode call already reads
                // the new value.
                editor.commit();
            }
        }

        boolean hasToast = toastText != null && toastText.length() > 0;

        if (hasToast) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat image with the inactive tint; ONE_TRACK switches to the repeat-one
     * image with the active tint; ALL_TRACKS uses the plain image with the active tint. Any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // Two filters are set in a row and the second replaces the first, so
                    // ALL_TRACKS ends up tinted with activeTint in SRC_IN mode.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the screen's list through its field; the
     * icon is updated and REPEAT_MODE committed so getRepeatMode reads it back. onClick cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF through here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // As with shuffle, the icon follows the requested mode even with no service and no
        // playlist.
        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        boolean hasToast = toastText != null && toastText.length() > 0;

        if (hasToast) {
            showToast(toastText);
        }
    }

    private void setTotalTimeText(String elapsed) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(elapsed);
        }
    }

    /**
     * Marks index current in the screen's list, hands that list to the service and sends the
     * service's play action with TRACK_INDEX. Nothing is sent before audioService connects or when
     * the adapter has no item at index, though the current index is still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index outside the adapter's range stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem
                (index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes updateControls treat the title as unset and
                // take the service's now-playing text.
                trackTitleView = null;

                // If the service is not bound, binding here lets onServiceConnected refresh the
                // controls; otherwise updateControls runs at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    // Plays the tapped list item
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    // Handles click events for the indicator and playback control icons
    public void onClick(View v) {
        // Play restarts the list's current index through the service; prev and next go to the
        // service only while it holds this list, otherwise they just move the local current index
        // and redraw the rows.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play resumes from the list's current index, or 0 without a list, so prev and
                    // next pressed while idle choose which track play starts.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a connected audioService, so the
                // service calls in this branch cannot be reached while it is null.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the index without the service only changes the highlighted row;
                    // playback starts with the play button.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
                // SEQUENTIAL, each with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R
                            .string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R
                            .string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task and drops the pending item and the service reference
        // before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    // Handles taps on the Play, Stop, Share, and Menu buttons
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlaying = "";

                // Share text prefers the service's now-playing title, skipping the no_track
                // placeholder, and appends the URI of a downloadable item; without a service track
                // it uses the list's current item, and last of all the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track));

                    if (hasTitle) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // Example: title "Song" and a downloadable item give the listening_to text for
                    // "Song", a space, then the item's uri.
                    final AudioItem item2 = audioService.getCurrentItem();
                    boolean isStream = item2 != null && item2.isDownloadable();

                    if (isStream) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text here means neither the service nor the list gave a title, so the app
                // name fills in.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils
                            .getAppName(this, defaultTitleId));
                }

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(intent2);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The chosen mode is applied without a toast, since the checked submenu entry
                // already shows it.
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.refresh:
                // The scroll and track state are saved before expanding, since refreshList
                // restores the position from the same preferences once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class; true is returned when either side handled the
        // item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(Audio271222.this.pendingTrackIndex, RingtoneManager
                            .TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(Audio271222.this.pendingTrackIndex, RingtoneManager
                            .TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(Audio271222.this.pendingTrackIndex, RingtoneManager
                            .TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        Audio271222.this.pendingRequestCode = -1;
        Audio271222.this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        // Code 50 returns from the system write-settings screen. If the permission is now held and
        // a request is pending, setSoundWithPermission runs again and goes on to the storage
        // permission; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both fields must still be set, since a dialog cancel in between resets them
                    // to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the service is connected, a list exists and the service's list isSameAs this
     * screen's; it does not look at the player state. Many UI updates and broadcast handlers are
     * gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    // Builds the context menu for the current item
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 (track info) is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry, group 1, needs both the switch and a phone radio, matching the
            // refusal in setAsSound.
            if (ringtoneEnabled) {

                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (Audio271222.this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (Audio271222.this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (Audio271222.this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    // Handles contextual menu item selections
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built, and the group id
        // selects the action; -1 goes straight to the base class.
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 12:
                    // Download to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only downloadable items that are not live streams are cached; with no
                        // bound cache service the request goes out as an intent with AUTOPLAY
                        // false.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // The intent targets the application context so the download
                                // request does not depend on this activity.
                                Intent cacheIntent = new Intent(
                                        "com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }

                    return true;
                case 13:
                    // Cancel a download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    return true;
                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zalvania.lgunafflma.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }

                    return true;
                case 11:
                    // Download to the cache and play when done
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(index);

                        if (audioItem2 != null && audioItem2.isDownloadable() &&
                                !audioItem2.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // distinct, since PendingIntents whose intents differ only in extras
                            // and share a request code are matched to one another.
                            int actionCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem2.title;
                            // The play intent fired after the download carries the track index,
                            // player type, playlist id, the manager's action prefix and the title,
                            // plus a PendingIntent that reloads the saved playlist, so its
                            // receiver gets both what to play and how to rebuild this list.
                            Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio271222_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
                            }

                            // The reload intent names the same JSON file that loadPlaylist and
                            // savePlaylist use.
                            Intent loadIntent = Audio271222_PlaylistManager
                                    .createLoadIntent(this, "Audio271222_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadAction = PendingIntent.getService(this,
                                    loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                                    loadAction);
                            // A null PendingIntent means the play action could not be created; the
                            // user then sees a toast and no download starts.
                            PendingIntent playAction = PendingIntent.getService(this,
                                    actionCode, playIntent, 0);

                            if (playAction != null) {
                                // With the service bound the download is started directly with the
                                // play action; otherwise the same request goes as an intent with
                                // AUTOPLAY true and the action as AUTOPLAY_INTENT.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem2.uri, false,
                                            true, playAction);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI",
                                            audioItem2.uri);
                                    cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT",
                                            playAction);
                                    startService(cacheIntent);
                                }

                                // break leads to the analytics calls and a true result after the
                                // switch.
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row through playTrack.
                    playTrack(index);
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(index);

                        if (audioItem2 != null) {
                            audioItem2.type.isLiveStream();
                            pendingItem = audioItem2;
                            // Showing dialog 3 starts the lookup: onPrepareDialog reads
                            // pendingItem and launches the matching metadata task.
                            showDialog(3);
                        }
                    }

                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when the service holds this
                        // list and the row is its current track; otherwise pause and stop do
                        // nothing.
                        boolean shouldPause = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (shouldPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    return true;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (shouldStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    return true;
                case 18:
                    // Reset the play position
                    if (audioService != null && playlist != null) {
                        boolean resetNow = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean refresh = false;

                        // A reset seeks the live player to 0 when the row is the current track,
                        // and clears the cached progress for the row's URI whenever a cache
                        // service is bound; the rows are redrawn only if something changed.
                        if (resetNow) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // startIndex and auto-play are cleared before the seek, as in the
                            // pause and stop cases.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    return true;
                case 4:
                    if (Audio271222.this.shareEnabled) {
                        String nowPlaying = null;

                        AudioItem audioItem;

                        // Sharing a row uses getNowPlayingText on that item rather than the
                        // service's current track.
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils
                                            .getAppName(Audio271222.this, defaultTitleId));
                                }

                                nowPlaying = text;
                            } else {
                                Toast.makeText(Audio271222.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio271222.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (nowPlaying != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(intent);
                            return true;
                        }
                    }

                    return true;
                case 3:
                    if (Audio271222.this.alarmEnabled) {
                        // Each sound type first checks the write-settings permission; when it is
                        // missing the explanation dialog is shown and the flow resumes in
                        // onActivityResult under code 50.
                        if (this.canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }

                    return true;
                case 2:
                    if (Audio271222.this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }

                    return true;
                case 1:
                    if (Audio271222.this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }

                    return true;
                // Group ids not listed here go to the base class.
                default:
                    // Let parent handle the rest
                    return super.onContextItemSelected(item);
            }

            // Reached only by breaking out of the cases for groups 11, 14 and 15.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else {
            // Let parent handle it
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    // Handles the dismissing of the activity
    protected void onPause() {
        // Saves the scroll position, player state and current track to this activity's preferences
        // each time it leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    // Prepares a dialog for display
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills each field and shows or hides its heading, line and text together, so an
        // empty artist, album, year, stream block or description leaves no blank row. Dialog 3
        // starts the metadata task that suits pendingItem: a stream lookup, an asset tag read or a
        // file tag read.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id
                        .title_text);

                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Heading, divider line and text are looked up separately and each may be absent
                // from the layout, so each is null-checked.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id
                        .artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id
                        .album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id
                        .year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R
                        .id.shoutcast_text);

                // The stream block is empty for files and for failed lookups, which hides this
                // section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R
                        .id.description_text);

                // Only the description section restores the scroll offset, so with no description
                // the dialog opens at the top.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the new text has
                            // a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio271222.this.trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is prepared again each time it is shown, so every showDialog(3) starts a
            // new lookup for the item set just before.
            AudioItem item = pendingItem;

            if (item != null) {
                final AudioItem item2 = item;

                // Streams are looked up only when the URI differs from the last failure; a URI
                // whose last lookup failed goes straight to showTrackInfo with TrackInfo2.empty().
                if (item.type.isLiveStream()) {
                    // The item's uri is the address passed to StreamInfoTask.
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.TrackCallback listener = new
                                StreamInfoTask.TrackCallback() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo2 loadResult) {
                                        showTrackInfo(item2, loadResult, null);
                                    }

                                    @Override
                                    public final void onError(String url,
                                                              int code) {
                                        // Remember the stream whose metadata could not be read
                                        Audio271222.this.lastErrorHtml = item2.uri;
                                        // Reporting empty metadata after an error still closes the
                                        // progress dialog and opens the info dialog with the
                                        // item's own title and description.
                                        showTrackInfo(item2, TrackInfo2.empty(), null);
                                    }

                                    @Override
                                    public final void onCancelled() {
                                    }
                                };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        TrackInfo2 result = TrackInfo2.empty();
                        showTrackInfo(item, result, null);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback
                            () {
                        @Override
                        public final void onTrackInfo(TrackInfo loadResult) {
                            // Non-stream items pass their tags as the third argument together with
                            // the empty stream result, so the stream block stays blank.
                            showTrackInfo(item2, TrackInfo2.empty(), loadResult);
                        }

                        @Override
                        public final void onCancelled() {
                        }
                    };

                    // Bundled assets need a file descriptor from the asset manager; other items
                    // are read by FileMetadataTask from their uri.
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        infoTask = loader;

                        try {
                            // The asset path is folder plus file name. With folder "sounds" and
                            // URL "a.mp3" the path is "sounds/a.mp3". An empty or null folder
                            // leaves the URL as the path, and so does a null playlist.
                            String assetFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            boolean hasAssetFolder = assetFolder != null && !"".equals
                                    (assetFolder);
                            String assetPath = assetFileName;

                            if (hasAssetFolder) {
                                assetPath = assetFolder + "/" + assetFileName;
                            }

                            // openFd throws IOException for a missing or compressed asset; the
                            // catch clears the task and the pending item and closes the progress
                            // dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio271222.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // The loader is stored in infoTask before execute, so cancelling dialog 3
                        // can reach it.
                        FileMetadataTask loader = new FileMetadataTask(listener);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a recreation that saved none, the
                // progress dialog is closed by a posted removal instead of waiting.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio271222.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    // Checks the current shuffle and repeat modes in the menu
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored modes; shuffle maps SEQUENTIAL to the
        // off entry and anything else to the on entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = subMenu.findItem(shuffleItemId);

                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry and switches only for ONE_TRACK or ALL_TRACKS.
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                }

                MenuItem repeatSubMenuItem = subMenu.findItem(repeatItemId);

                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    // Sets up the UI
    public void onCreate(Bundle savedInstanceState) {
        // After base setup this inflates the controls stub, wires the click listener, sets up the
        // list, restores saved fields, reads AutoPlayTrack on a fresh launch and obtains the
        // playlist: through the manager, built from resources, or left to a load or expand already
        // running.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271222_activity_title);
        // Inflate the music controls
        ViewStub audioStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of assigning
            // a new one.
            audioStub.setInflatedId(View.NO_ID);
            View audioInflated = audioStub.inflate();

            if (audioInflated == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)
                this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)
                this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is used without a null check here and later, so the layout must contain
        // it.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once and kept for later share text.
        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getAppNameId(this);
        }

        boolean hasTrackInfo = false;

        // Restore some state
        if (savedInstanceState != null) {
            // hasTrackInfo records whether a lookup was still pending; together with
            // showingTrackInfo it makes the playlist load below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text goes straight to the title view so the screen does not flash
            // the default title.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags are restored here, but the branch below may recompute the refresh flags
            // when the manager is idle.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether we need to automatically play a track
        Intent startIntent = this.getIntent();

        // AutoPlayTrack is read only on a fresh start, so a recreation does not start the track
        // again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Construct the playlist
        if (!Audio271222_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists show the "Refresh" action in the action
            // bar
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271222_track_types,
                    R.array.Audio271222_track_files);

            // Expandable lists go through the manager: loadPlaylist's result arrives by broadcast,
            // and the receiver calls refreshList.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMs;

                // Get max age if required
                if (showingTrackInfo || hasTrackInfo) {
                    // 0 is passed while the info dialog is open or a lookup is pending; otherwise
                    // the load uses 86400000.
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = 86400000L;
                }

                this.loadPlaylist(maxAgeMs);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // stored modes and this class name as playlist id, and shown at once through
                // refreshList.
                Playlist.PlaylistExpander expander = new Playlist
                        .PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths build lists under one
                // identity.
                expander.key = "Audio271222/playlist_754182_544913_271222";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this,
                        R.array.Audio271222_track_files, R.array.Audio271222_track_titles,
                        R.array.Audio271222_track_descriptions, R.array.Audio271222_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander2.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander2.repeatMode = repeatMode;
                String id = this.getClass().getName();
                expander2.playlistId = id;
                this.playlist = expander2.build();
                this.refreshList();
            }
        } else {
            // While the manager is loading or expanding, the list arrives by broadcast; only a
            // fresh start recomputes the refresh flags, a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                // Expandable playlists show the "Refresh" action in the action
                // bar
                this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio271222_track_types,
                        R.array.Audio271222_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expand still running shows the spinner; before the menu exists, refreshAnimating
            // carries the request to onCreateOptionsMenu.
            if (Audio271222_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume controls to control music playback
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R
                .id.contentAdLayout));

        Display d = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            // Stores the current display rotation in displayRotation.
            displayRotation = d.getRotation();
        }

        // -1 selects the theme-derived tints; onToolbarSwatchReady may apply other colours later.
        applyColorScheme(-1);
    }

    private void refreshList() {
        // Creates the adapter on first use or swaps the playlist into the existing one, restores
        // the saved scroll position, then consumes a pending auto-play if the service is
        // connected.
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its listeners, which routes row taps to
        // onItemClick and long-press menus to onCreateContextMenu.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271222);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = this.getPreferences(0);

        // The saved position comes from saveListPosition; a missing value scrolls to row 0.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingSame = playlist.isSameAs(audioServicePlaylist);
                // A pending auto-play starts only if the service is stopped, or is paused on a
                // different playlist. A list paused on this same playlist is left paused.
                boolean playThis = audioService.isStopped() || (audioService
                        .isPaused() && !playingSame);

                if (playThis) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared whether or not it played, so it is tried only once.
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playingSame = playlist.isSameAs(audioServicePlaylist);

                    boolean playThis = audioService.isStopped() || (audioService.isPaused() &&
                            !playingSame);

                    if (playThis) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: the method returns without touching autoPlayPending.
                    return;
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Modes live in this named preferences file, separate from getPreferences, which holds the
        // list position and track.
        return this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, decides the mode; the playlist and service fallbacks
        // below run only when prefs is null. valueOf throws IllegalArgumentException for a stored
        // name outside the enum.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
                    .name());
            // Only names written by setRepeatMode through mode.name() are expected here.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        // With prefs present repeatMode is already set, so this branch matters only when the
        // preferences object is missing.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                Playlist.RepeatMode audioServiceMode = audioService != null ?
                        audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
                repeatMode = audioServiceMode;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; valueOf
        // throws for a name outside the enum.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSettingsPrefs();

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                    .name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                Playlist.ShuffleMode audioServiceMode = audioService != null ?
                        audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMode = audioServiceMode;
            }
        }

        return shuffleMode;
    }

    @Override
    // Creates the options menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when shareInMenu is set, otherwise removed;
        // the refresh item stays only while needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareInMenu is never assigned in this class, so the share item keeps its pinned
        // placement.
        boolean haveShareIntent = Audio271222.this.shareInMenu;

        if (haveShareIntent) {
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

        // Keeping the refresh item lets a request parked in refreshAnimating be replayed now that
        // the item exists.
        boolean showRefresh = needRefreshAction;

        if (showRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists a return to the screen resyncs with the manager: an EXPANDED status
        // triggers a new expand, SAVED a load with max age 86400000; other statuses do nothing
        // here.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio271222_PlaylistManager.readStatus(
                    this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void stopTrackTimeBlink() {
        // Forcing the time visible after stopping keeps a stop during the hidden phase from
        // leaving the time blank.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner shown by startRefreshAnimation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so no animation is replayed by a later
        // onCreateOptionsMenu.
        refreshAnimating = false;
    }

    private void setTrackTitle(String status) {
        // statusText is updated even when the view is missing, so the text reaches
        // onSaveInstanceState and later comparisons.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void updateControls() {
        // Looks the seek bar up again on each call. With the service on this list it sets range,
        // position, times and title, posts progressRunnable while playing and installs a listener
        // that seeks on user drags; otherwise it resets to 0:00 and no_track and stops the
        // blinking.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = audioService != null && isCurrentPlaylistPlaying();

            if (enable) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title is unset or shows
                    // no_track, so an error message or broadcast text is kept.
                    boolean shouldSetTitle = trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track));

                    if (shouldSetTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String elapsed = "0:00";
                    int position = audioService.getPosition();

                    // A position of -1 leaves the bar at 0 and the current time at 0:00; a
                    // duration of -1 likewise shows 0:00 as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(elapsed);
                    elapsed = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        elapsed = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(elapsed);

                    // progressRunnable reposts itself every 1000 ms while playing, so one post
                    // here starts the ticking.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new
                                                           SeekBar.OnSeekBarChangeListener() {
                                                               @Override
                                                               public final void
                                                               onProgressChanged (SeekBar seekBar,
                                                                                  int position,
                                                                                  boolean fromUser) {
                                                                   // Only drags by the user seek; setProgress calls
                                                                   // from the ticker and broadcasts arrive with
                                                                   // fromUser false and are ignored.
                                                                   if (fromUser) {
                                                                       if (audioService !=
                                                                               null) {
                                                                           boolean enable = Audio271222
                                                                                   .this
                                                                                   .isCurrentPlaylistPlaying();

                                                                           if (enable) {
                                                                               audioService.seekTo(position);
                                                                           }

                                                                           setCurrentTimeText(TimeFormatter.format(position));
                                                                       }
                                                                   }
                                                               }

                                                               @Override
                                                               public
                                                               final void onStartTrackingTouch(SeekBar seekBar) {
                                                               }

                                                               @Override
                                                               public
                                                               final void onStopTrackingTouch(SeekBar seekBar) {
                                                               }
                                                           });

                // The seek bar is enabled and the buttons follow the service's isPlaying state for
                // this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This branch also redraws the rows, so no row keeps a playing marker once the
                // service is off this list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Expands the playlist to build the list up
    private void expandPlaylist() {
        // Build the intent to start the playlist manager
        final Intent intent = new Intent("com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio271222_PlaylistManager.class);
        // Create the playlist object
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander is built without resource arrays and stored as the manager's current
        // playlist with the same key, modes and id; the intent then sends the four resource ids
        // and the file name so the manager can fill it.
        expander.key = "Audio271222/playlist_754182_544913_271222";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271222_PlaylistManager
                .setCurrentPlaylist(expander.build());
        // Store the sound details
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271222_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio271222_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271222_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R
                .array.Audio271222_track_types);
        // SAVE_AFTER_EXPANDING asks the manager to write the file too, which is why the EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271222_playlist.json");
        // Request a save
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start the service
        this.startService(intent);
        // Start the refresh animation
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the refresh item exists the request is parked in refreshAnimating and replayed by
        // onCreateOptionsMenu; once it runs the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row for refreshList to restore, plus the player state and
        // current track when a playlist exists.
        if (layoutManager != null) {
            // Save list position in preferences
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, and is saved as 0.
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    // The player state is saved under its enum name for later lookup by name.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    // Handles the back button
    public void onBackPressed() {
        // Back navigation is left entirely to the base class.
        super.onBackPressed();
    }

    @Override
    // Creates the track info and progress dialogs
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 inflates the info layout once and keeps it in trackInfoView for onPrepareDialog
        // and onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel
        // aborts the lookup.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog takes the view through setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(this);
                AlertDialog.Builder builder2 = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick
                            (DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation no
                        // longer treats the dialog as open and the next load uses the normal max
                        // age.
                        Audio271222.this.showingTrackInfo = false;
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271222.this.showingTrackInfo = false;
                    }
                });
                dialog = builder2.create();
                break;

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new
                                                       DialogInterface.OnCancelListener() {
                                                           @Override
                                                           public final void
                                                           onCancel (DialogInterface
                                                                             dialog) {
                                                               // Cancelling the progress dialog cancels the task
                                                               // and clears pendingItem so the lookup is not
                                                               // resumed; this only runs while a task is set.
                                                               if (Audio271222.this.infoTask !=
                                                                       null) {
                                                                   Audio271222.this.infoTask
                                                                           .cancel(true);
                                                                   Audio271222.this.infoTask =
                                                                           null;
                                                                   Audio271222.this
                                                                           .pendingItem
                                                                           =
                                                                           null;
                                                                   // removeDialog drops the managed instance, so the
                                                                   // next showDialog(3) creates a new dialog.
                                                                   Audio271222.this.removeDialog(3);
                                                               }
                                                           }
                                                       });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves everything the info dialog and refresh state need to be rebuilt. The scroll offset
        // is read from the live ScrollView only while the dialog is showing; otherwise no offset
        // is saved and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // trackInfoView exists only after dialog 2 was created, so the scroll capture is skipped
        // before then.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    // Called on configuration change
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds to AudioService unless bound or binding, registers the three local receivers that
        // are not yet registered, then refreshes the controls; onStop reverses each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play intents in this class send.
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The CATEGORY_DEFAULT category is added to each filter, so broadcasts must match the
            // listed actions with that category.
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // While audioService is still null this shows the idle state; onServiceConnected calls it
        // again once bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop only when the manager is neither saving nor
        // expanding, so a running expand is not overwritten.
        if (this.playlistExpandable) {
            boolean busy = Audio271222_PlaylistManager.isSavingOrExpanding(this);

            if (!busy) {
                savePlaylist();
            }
        }

        // Any cache reconciliation still running is cancelled so it does not redraw a stopped
        // screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // After unbinding, both flags are cleared so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again after the next bind if still paused.
        this.stopTrackTimeBlink();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        // A backColor of -1 leaves the controls background unchanged.
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout audioLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (audioLayout != null) {
                audioLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // foreColor is passed on, where -1 again selects the theme tints.
        this.applyColorScheme(foreColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad request from onCreate once the delayed load is triggered.
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id
                .contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout, and onCreate looks its views up after
        // super.onCreate returns.
        setContentView(R.layout.audio_main);
    }

    @Override
    // Gets the activity type for analytics
    protected String getActivityTypeForAnalytics() {
        // Analytics type and title for this screen, reported by the base class.
        return "Audio";
    }

    @Override
    // Gets the activity title for analytics
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271222_activity_title);
    }

    @Override
    // Gets whether we should handle a custom window color
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    // Determines whether to display the toolbar at all
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    // Gets the names of any parent classes as an array
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    // Determines whether this is a detail activity (e.g., one providing a
    // detailed view of an item in a list) or a top-level activity
    protected boolean isDetailActivity() {
        // False marks this as a top-level screen rather than a detail view.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed as is to the shared checker.
        return navigationHelper.isReachable(this, "material");
    }

    private String getSoundTypeName(int type) {
        int nameId;

        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers must pass one of the three types that setAsSound
        // uses.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException
                        ("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private boolean canWriteSettings() {
        // From API 23 on, Settings.System.canWrite decides; earlier versions have no such runtime
        // check, so true is returned.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)   // From API 23 on the permission must be checked
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports none, and that hides the ringtone option.
        boolean hasTelephony = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Each run sets the bar from the service position and reposts itself after 1000 ms
            // while the service reports playing; once playback stops the chain ends until
            // updateControls posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to setProgress, which clamps it to the bar's
                        // minimum, and the time reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The service's isPlaying decides whether the next tick is scheduled.
                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Handles changes to the Audio Player
    public class AudioServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's list, so playback
            // of another list leaves this screen untouched.
            String action = intent.getAction();
            // The check also requires a connected service, so the handlers below may assume
            // audioService was set at the time of the check.
            boolean isSamePlaylist = isCurrentPlaylistPlaying();

            if (!isSamePlaylist) {
                return;
            }

            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState playbackState = AudioService
                        .PlayerState.valueOf(state);

                // Paused starts the blinking time; Playing refreshes all controls including the
                // progress ticker; Preparing shows the new title and a zero position; Stopped
                // zeroes the bar and blanks the title unless it already shows no_track.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();
                        break;
                    case Preparing:
                        // The title is taken from the service as soon as a track starts preparing,
                        // before any NOW_PLAYING_TEXT_CHANGED arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio271222.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackTimeBlink();
                        // A title other than no_track is blanked on stop, which
                        // NOW_PLAYING_TEXT_CHANGED later mirrors for a stopped service.
                        boolean replaceTitle = statusText != null && !statusText.equals
                                (getString(R.string.no_track));

                        if (replaceTitle) {
                            setTrackTitle("");
                        }

                        break;
                }

                // The rows are redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // POSITION_CHANGED updates the bar only after updateControls has found it; the
                // SEEK_POSITION extra defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text becomes an empty title when the
                // service is stopped and the title is not no_track, matching what the Stopped case
                // leaves.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title as sent, and updateControls keeps
                // it because it differs from no_track.
                String html = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");

                if (html != null) {
                    setTrackTitle(html);
                }
            }
        }
    }

    // Handles changes to the AudioCacheService. This broadcast receiver does
    // nothing at present.
    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    // Handles changes to the SetRingtoneService
    public class SetRingtoneReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    // Handles changes to the PlaylistManager
    public class PlaylistManagerReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // What happened?
            String action = intent.getAction();

            // Change the playlist as needed and hand it to the audio service
            // if necessary
            if ("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // LOADED and EXPANDED share most steps: take the manager's current playlist, apply
                // the stored modes, sync index and state with the service, rebind the adapter and
                // icons, and hand the list to the service when it had none or the same one.
                boolean autoPlay = false;

                // autoPlay is decided before playlist is replaced, so the service's list is
                // compared with the old screen list.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.isSameAs(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio271222_PlaylistManager
                        .getCurrentPlaylist();

                // Without a current playlist in the manager nothing changes for LOADED; EXPANDED
                // still stops the spinner.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // LOADED writes the list back through the manager; EXPANDED does not, since
                    // the expand intent already requested a save.
                    savePlaylist();

                    if (autoPlay) {
                        // autoPlay can be true only with a connected audioService, which is why no
                        // null check is made here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() ==
                                    AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist must be expanded
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, except that no save is requested and the refresh spinner
                // is stopped at the end.
                boolean autoPlay = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.isSameAs(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio271222_PlaylistManager
                        .getCurrentPlaylist();

                // The stored modes overwrite whatever the expanded list carried, so the user's
                // choice wins.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist ends here even when the manager had no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zalvania.lgunafflma.Audio271222.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    boolean stopRefresh = false;

                    // ERROR_EXPANDING sets the flag and falls through to the break; only expand
                    // errors stop the spinner, while load and save errors change nothing here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh = true;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }

                    if (stopRefresh) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    // Saves the playlist
    private void savePlaylist() {
        // Build the intent to start the playlist manager
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271222.PlaylistManager.action.SAVE",
                null, this, Audio271222_PlaylistManager.class);
        // Store the save location
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME",
                "Audio271222_playlist.json");
        // The list goes to the manager through setCurrentPlaylist; the intent carries only the
        // action and the file name.
        Audio271222_PlaylistManager.setCurrentPlaylist(playlist);
        // Send the intent
        this.startService(intent);
    }

    // Synchronizes the current track and state with the audio service's
    // playlist and hands the playlist to the audio service
    private void syncPlaylist(Playlist playlist) {
        // Runs after LOADED or EXPANDED, before refreshList. When the service's list is another
        // object that isSameAs the new one, the new list's current index moves to the service's
        // current track; a list that is not the same returns early without being handed to the
        // service.
        if (audioService != null && playlist != null) {
            // Retrieve master playlist
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // Initialize
                Playlist.checkState();

                // matches is called with the field, which every caller sets to the argument before
                // calling.
                if (!audioServicePlaylist.matches((Object) this.playlist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Look for differences in the current track
                    int newIndex = audioServicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only while it points at the track
                    // the service is actually on in the new list. Otherwise that track is searched
                    // for there, first as an item and then by URL, so a reloaded list made of new
                    // item objects can still match. The result is -1 when nothing matches.
                    if (newIndex == -1 || !AudioItem.areSame(
                            playlist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem curItem2 = audioService.getCurrentItem();

                        if (curItem2 != null) {
                            newIndex = playlist.indexOf(curItem2);

                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(curItem2.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // Update the selected index in the new playlist
                    if (playlist.isValidIndex(newIndex)) {
                        // An index of -1 or past the end leaves the current index as loaded.
                        playlist.setCurrentIndex(newIndex);
                    }
                }

                // Update status
                playlist.playerState = audioService.getState();
            }

            // Reached whenever the service is connected and the list non-null, except for the
            // early return on a different list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // Synchronizes the cache states with the playlist items
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, cacheService
         * and audioService directly from it.
         */
        Audio271222 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Update the list items as needed in response to cache load
            boolean needRefresh = false;
            // Walks every item and reconciles its cache entry with the file system and the player,
            // returning TRUE when any row needs a redraw.
            Playlist playlist = this.activity.playlist;

            // Without a playlist or cache service there is nothing to reconcile and FALSE is
            // returned.
            if (playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }

                return new Boolean(needRefresh);
            }

            // prefetchEnabled gates whether a cached file counts as saved; autoDownloadEnabled
            // gates starting queued downloads.
            boolean prefetchEnabled = NetworkUtils.isWifiConnected();
            boolean autoDownloadEnabled = NetworkUtils.canDownload();

            if (this.activity.audioService != null) {
                boolean onSameList = this.activity.playlist.isSameAs(this.activity.audioService
                        .getPlaylist());
                // When the service is on another list, currentItem is AudioItem.empty(), so no row
                // is treated as the playing track.
                AudioItem currentItem = onSameList ?
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();

                // isCancelled is checked before each item so a cancel from onStop ends the walk
                // early.
                int size = this.activity.playlist.size();

                for (int i = 0; i < size; ++i) {
                    // Task cancelled?
                    if (this.isCancelled()) {
                        break;
                    }

                    int index = i;
                    AudioItem item = this.activity.playlist
                            .getItem(index);

                    if (item != null) {
                        String itemUrl = item.uri;
                        // sameTrack marks the row that the service is playing or paused on, which
                        // is handled after the cache checks.
                        boolean sameTrack = item.isSameAs(currentItem);

                        // Rows without a cache entry skip the cache checks but can still be marked
                        // as playing below.
                        if (this.activity.cacheService.hasItem(itemUrl)) {
                            CacheItem ci = this.activity.cacheService
                                    .getCacheItem(itemUrl);
                            boolean itemNeedsRefresh = false;

                            // A saved entry stays saved only if prefetchEnabled is true and its
                            // file exists; e.g. a saved entry whose file was deleted gets
                            // saved=false and a redraw.
                            if (ci.saved) {
                                if (!(prefetchEnabled && this.activity
                                        .cacheService != null && ci.fileName != null && ci.fileName.length()
                                        > 0 &&
                                        (new File(this.activity.cacheService
                                                .getCachePath(ci.fileName))).exists())) {
                                    this.activity.cacheService.setItemSaved(itemUrl, false);
                                    itemNeedsRefresh = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry whose file exists while prefetch is enabled
                                // becomes saved; otherwise it falls back to NONE. Either way the
                                // row is redrawn.
                                if (prefetchEnabled && this.activity.cacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0 && (new File
                                        (this.activity.cacheService.getCachePath(ci.fileName)))
                                        .exists()) {
                                    this.activity.cacheService.setItemSaved(itemUrl, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                itemNeedsRefresh = true;
                            }

                            // The state is read after the updates above, so a DOWNLOADED entry
                            // just reset through setItemStatus may still show its old value here.
                            CacheItem.CacheState currentState = ci.state;

                            // QUEUED items start downloading only when autoDownloadEnabled is true
                            // and the item is a non-live downloadable; otherwise a PLAYING or
                            // STREAMING entry on a row that is not the service's track becomes
                            // STOPPED.
                            if (autoDownloadEnabled && currentState == CacheItem.CacheState
                                    .QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            } else {
                                // Example: a row left as PLAYING from an earlier track while the
                                // service now plays another row is downgraded to STOPPED.
                                boolean stateNeedsUpdate = (currentState == CacheItem.CacheState
                                        .PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
                                        (!onSameList || !sameTrack);

                                if (stateNeedsUpdate) {
                                    this.activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    itemNeedsRefresh = true;
                                }
                            }

                            if (itemNeedsRefresh) {
                                needRefresh = true;
                            }
                        }

                        // The service's current row is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; a stopped player leaves its state alone.
                        if (onSameList && sameTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                boolean streaming = this.activity.audioService.isStreaming();
                                AudioCacheService audioCacheService = this.activity.cacheService;
                                CacheItem.CacheState cacheState = streaming ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                audioCacheService.setItemStatus(itemUrl, cacheState);
                                needRefresh = true;
                            } else if (this.activity.audioService
                                    .isPaused()) {
                                this.activity.cacheService.setItemStatus(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service only the saved and DOWNLOADED checks run; play states are
                // left as they are.
                int listSize = this.activity.playlist.size();

                for (int i = 0; i < listSize; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = this.activity.playlist
                            .getItem(i);

                    if (item != null) {
                        String itemUrl = item.uri;

                        if (this.activity.cacheService.hasItem(itemUrl)) {
                            CacheItem ci = this.activity.cacheService
                                    .getCacheItem(itemUrl);

                            // Same saved-file rule as the branch above: saved survives only with
                            // prefetch enabled and the file present.
                            if (ci.saved) {
                                if (!(prefetchEnabled && this.activity
                                        .cacheService != null && ci.fileName != null && ci.fileName.length()
                                        > 0 &&
                                        (new File(this.activity.cacheService
                                                .getCachePath(ci.fileName))).exists())) {
                                    this.activity.cacheService.setItemSaved(itemUrl, false);
                                    needRefresh = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (prefetchEnabled && this.activity.cacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0 && (new File
                                        (this.activity.cacheService.getCachePath(ci.fileName)))
                                        .exists()) {
                                    this.activity.cacheService.setItemSaved(itemUrl, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for onPostExecute, which casts it back to Boolean.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A TRUE result redraws every row on the UI thread.
            Boolean boolResult = (Boolean) result;

            // A task cancelled after doInBackground finished skips the redraw.
            if (!this.isCancelled()) {
                if (boolResult) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
