/*
 * Runs an audio player screen that lists a playlist of tracks, drives a bound playback service and
 * a bound cache service, and lets the user play, pause, seek, shuffle, repeat, share, inspect a
 * track or set it as a system sound. The playlist is either built from resource arrays or loaded
 * and expanded by Audio271177_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver, while playback events return through AudioServiceReceiver. Where it
 * can, the activity hands its Playlist object to the service or adopts the service's own, and
 * updatePlayerUi re-reads the service to rebuild the control bar after binding, broadcasts and
 * lifecycle steps. Binding and receiver registration happen in onStart and are undone in onStop,
 * so audioService may be null or stale in any callback and each use is guarded.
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
 * Activity that keeps the local playlist, the bound AudioService and the list adapter in step. It
 * is its own click listener for the control bar and also the adapter's item-click and context-menu
 * listener, so list taps arrive in onItemClick and long-press menus in onCreateContextMenu and
 * onContextItemSelected. Shuffle and repeat modes are persisted in a named preferences file and
 * re-applied to every playlist that replaces the current one.
 */
public class Audio271177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // UI handler for main thread
    private final Handler handler = new Handler();
    /**
     * True when Playlist.isExpandable reports that the track resource arrays can be expanded by
     * the manager. It decides whether the playlist comes from the manager's saved file or straight
     * from resources, whether onStop saves the playlist and whether onRestart reloads it, and it
     * survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share actions use it for the fallback text when no track label is available.
     */
    int appNameId = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. Its OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only while it is set, and onCreate uses a
     * restored true value to load the cached playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area in the track info dialog, captured in
     * onSaveInstanceState and re-applied by onPrepareDialog after layout, so rotation keeps the
     * reader's place.
     */
    int trackInfoScrollY;
    /**
     * These track info texts are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, divider and text. They are saved and restored
     * individually so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. A non-null value makes onPrepareDialog start a
     * metadata task for dialog 3, and onSaveInstanceState parcels it so a fetch interrupted by
     * recreation is started again; onCreate also treats a restored value as blocking the normal
     * playlist load age.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching track details, if any. Cancelling the progress dialog or destroying
     * the activity cancels it with interruption and clears this reference.
     */
    MetadataTask metadataTask;
    /**
     * isNewBadHtml returns false for a URL equal to this value, so a live stream with that URL
     * skips the network query and gets an info dialog without stream details. It is carried across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * When true and no specific autoPlayTrack is pending, connecting to the service or refreshing
     * the list starts track 0; each path clears it once it has been considered.
     */
    private boolean playFirstOnConnect;
    // Current screen rotation
    private int lastRotation = -1;
    // Track to play once connected to player service, or -1 if not needed
    private int autoPlayTrack = -1;
    // Progress bar menu item for refresh action
    private MenuItem refreshMenuItem;
    // True if refresh progress bar should start when refresh MenuItem is ready
    private boolean startProgressWhenReady;
    // True if refresh button should be shown
    private boolean needRefreshAction;
    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceHolder cacheObserver;
    /**
     * Background task that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content view of the track info dialog, kept so onPrepareDialog can fill its
     * sections and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    // UI elements
    private SeekBar seekBar;
    /**
     * Control bar views are looked up lazily by their setters and cached. playTrack and onStop set
     * trackTitleView back to null, and updatePlayerUi treats a null trackTitleView as a signal to
     * refresh the title from the service.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the title view. It is compared with the no_track string to decide whether
     * to refresh or blank the title, and it is saved across recreation under StatusText.
     */
    private String statusText;
    // Request code and track index of a pending ringtone, notification or alarm sound request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which track and which sound kind (1 ringtone, 2
     * notification, 3 alarm) are waiting on a permission; -1 in either means nothing is pending.
     * Every permission outcome resets both.
     */
    private int pendingTrackIndex = -1;
    // Toast message
    private Toast toast = null;
    /**
     * Background color of the inflated control bar, taken from the toolbar swatch when one is
     * reported.
     */
    private int toolbarColor;
    /**
     * Main color for the control bar icons and texts; applyThemeColor replaces it once the theme
     * is known.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators in their off states (SEQUENTIAL, OFF); when a
     * mode is on they switch to iconColor. applyThemeColor derives it as an inactive variant of
     * iconColor against the toolbar color.
     */
    private int activeIconColor = 0xdfffffff;

    /**
     * Feature switches for the track context menu. Each one is checked both when the menu is built
     * and again when its item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Non-null means registered. onStart registers a receiver only while its field is null and
     * onStop unregisters and nulls it, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist of audio items
    private Playlist playlist;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, which keeps onStart from issuing a second bind
     * while one is outstanding; playTrack sets it too when it binds.
     */
    private boolean bindingPending = false;
    /**
     * Service instance obtained from the binder; it is only cleared in onDestroy, so while unbound
     * it may still point to the last connected service.
     */
    private AudioService audioService;
    /**
     * Connection for the playback service. On connect it syncs the control bar, reconciles the
     * activity's playlist with the service's and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service returns a ServiceBinder; the reference it yields is tested for
            // null by the steps below before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // updatePlayerUi runs before the playlists are reconciled below, so it compares
            // against the service's playlist as it was when the bind completed.
            serviceBound = true;

            // Update the player UI to match the service
            updatePlayerUi();

            // Make sure the playback state is set up right if we are currently playing
            if ((audioService != null) && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blinkin'...
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Three outcomes: a non-empty service playlist that isSameAs ours is adopted; an empty
            // or missing one is replaced by ours; a different non-empty one is left alone, so the
            // service keeps playing what it had.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service already has this playlist, so use its copy
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off, so the mere act of connecting neither
                        // starts playback nor jumps to a saved offset.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter to match the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service playlist to match our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh launch. A
                // specific track takes precedence over playFirstOnConnect, and both flags are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Play a specific track when we connected
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    // Start playing from beginning of playlist
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Update shuffle and repeat mode UI
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The indicators show the persisted modes rather than the service's, since
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Tracks whether the cache service is bound; the connection below sets and clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the audio cache service. Once bound, the service is switched to the shared
     * cache file first and then this screen's own cache file is preloaded into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The switch comes before the preload so the preload goes into the cache that is now
            // active.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio271177_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Disconnecting also drops cacheObserver, so nothing keeps a reference tied to the
            // lost connection.
            cacheObserver = null;
        }
    };
    // Blinks the time view to show that playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each timer tick flips the current time text between visible and invisible. Because
            // blinkVisible starts false, the first tick hides the text; stopTimeBlink always
            // leaves it visible.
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
     * Next visibility the blink runnable will apply, toggled on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Runnable to update UI based on current player position
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops the refresh chain quietly if the service or seek bar is gone, for example
            // after onStop has nulled seekBar.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // getPosition returns -1 when there is no position; the time text then reads 0:00.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Re-posts itself on the seek bar one second later only while the service is playing,
            // so the chain ends on its own after pause or stop; updatePlayerUi starts it.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    // Local broadcast manager for our audio events
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for a track. A titled track gets its non-empty album, artist and year
     * in parentheses, comma separated and in that order, then its URI if the item is downloadable;
     * an untitled track falls back to its URI. Example: title "Song", album "Live", artist "Band",
     * no year, not downloadable gives "Song (Live, Band)". The result is always passed through the
     * listening_to format string, so a null item still yields that string with an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                // Add any metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Downloadable items have a reachable URI, so it is appended after a space to let
                // the recipient open the track.
                boolean hasWebsite = audioItem.isDownloadable();
                if (hasWebsite) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                trackLabel = title;
            } else {
                // No title, use website if available
                String website = audioItem.uri;
                if ((website != null) && (website.length() > 0)) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Sets a track as a system sound once storage write permission is granted. type is 1 ringtone,
     * 2 notification or 3 alarm, and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was requested. Trace for an alarm without
     * permission: requestPermissions with code 3, then onRequestPermissionsResult case 3 calls
     * setAsSound with kind 4. Both pending fields are set first so the asynchronous paths can use
     * them.
     */
    private void requestSetSound(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is only made after
            // the user confirms the explanation dialog; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Need to request permission and then wait for callback
                                ActivityCompat.requestPermissions(Audio271177.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Returns without clearing the pending fields, because the dialog and later the
                // permission callback still need them.
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            } else {
                // No explanation needed, we can request the permission and wait for the result
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // Response handled in onRequestPermissionsResult
                return;
            }
        }

        // Request already granted
        switch (type) {
            // Maps the menu type to the sound kind setAsSound and getSoundTypeName expect: 1 stays
            // 1, 2 stays 2, but the alarm type 3 becomes 4. Any other type does nothing.
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }

        // Reached only on the already-granted path, so the request is complete and nothing remains
        // pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file. maxAge is in
     * milliseconds; callers pass 86400000 (24 hours, from 24 × 60 × 60 × 1000) or 0. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent audioServiceIntent = new Intent("com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.LOAD",
                null,
                this,
                Audio271177_PlaylistManager.class);
        audioServiceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271177_playlist.json");
        audioServiceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(audioServiceIntent);
    }

    /**
     * Final step of a track info request: clears the fetch state, then on the UI thread replaces
     * the progress dialog with the info dialog. item supplies title and description, result
     * supplies live stream details and tags supplies file tags; either of the last two may be
     * absent.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String properties = "";
                // Removes rather than dismisses the progress dialog, so the next request creates a
                // fresh one and onPrepareDialog starts a new fetch.
                removeDialog(3);

                // Status, listener and bitrate lines are only built for a result other than the
                // object TrackInfo2.empty() returns; otherwise only the item title is shown.
                if (result != null && result != TrackInfo2.empty()) {
                    // Uses the platform line separator; the song title, when present, goes under
                    // the item title after a blank line.
                    String newline = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // A non-zero online value selects the online status string.
                    if (result.online != 0)
                        properties += getString(R.string.metadata_status_online) + newline;
                    else
                        properties += getString(R.string.metadata_status_offline) + newline;
                    properties += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                    properties += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                    properties += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                    properties += getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = properties;
                // Artist, album and year come from a file's tags. Without tags they are emptied,
                // so onPrepareDialog hides those sections.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                // A new dialog always starts scrolled to the top; only a rotation restores a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // onPrepareDialog fills the dialog from the fields set above, so they must all be
                // assigned before this call.
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies a repeat mode to the service and local playlist when present, updates the indicator,
     * persists the mode under REPEAT_MODE and optionally shows a toast. Because the mode is
     * persisted, getRepeatMode returns it afterwards even when no playlist exists yet.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Apply the repeat mode to the service and playlist if they are available
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Persist repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        // Show a toast message to indicate state
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE switches
     * to iconColor and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Change the shuffle indicator icon to match
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and, separately, to the service's playlist,
     * then updates the indicator, persists the mode under PLAYLIST_MODE and optionally shows a
     * toast. Turning shuffle on reshuffles at once rather than waiting for the next track.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Apply the shuffle mode to the service and playlist if they are available
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When matches() reports the service playlist against the local one it is not
                // shuffled again here, since the local one was just shuffled; a different or
                // absent local playlist leaves the service to shuffle its own.
                if ((playlist == null) || (servicePlaylist.matches(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persist shuffle mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast message to indicate state
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS keeps the repeat icon in iconColor, so the icon and color together show all
     * three states.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Change the repeat indicator icon to match
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the caller says playback
     * can pause and the service is playing this screen's playlist; otherwise play.
     */
    private void updatePlayPauseVisibility(boolean canPause) {
        // Check if playing
        boolean showPause = ((canPause) && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by BUTTON_POSITIVE, so
     * Cancel lands in its default branch; back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml, true otherwise; onPrepareDialog
     * uses it to decide whether to query a live stream for details.
     */
    private boolean isNewBadHtml(String url) {
        if ((url == null) || (url.equals(lastBadHtml) != false))
            return false;

        return true;
    }

    /**
     * Asks the user to grant the modify-system-settings permission, which cannot be requested with
     * a runtime dialog. On OK it opens the system settings screen for this package with request
     * code 50, and onActivityResult retries the sound request from the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Need to request permission and then wait for callback
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0))
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Show track length
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeText);
    }

    /**
     * Set master theme color
     *
     * @param color color to use, or -1 to derive it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // -1 means derive the icon color: take the toolbar theme's color and pick a contrasting
        // one. If the theme attribute is missing, iconColor keeps its current value.
        if (color == -1) {
            // Set icon color to corresponding theme toolbar color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                iconColor = ThemeUtils.getContrastColor(toolbarColor);
            }
        } else {
            iconColor = color;
        }

        // Without a toolbar theme the inactive color equals iconColor, so mode indicators then
        // look the same whether on or off.
        activeIconColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(iconColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(iconColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(iconColor);
    }

    /**
     * Validates the track and starts SetRingtoneService with the item, playlist folder and sound
     * kind (1 ringtone, 2 notification, 4 alarm). Each failure shows a long toast and returns: no
     * mounted external storage, no playlist, an invalid index, a live stream, or a ringtone on a
     * device without phone service. The service reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        // Make sure external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Get info about selected track
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // isValidIndex guards getItem, so -1 or an index past the end gives the could-not-get-item
        // message.
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't save streaming tracks
        boolean isStreaming = item.type.isLiveStream();
        if (isStreaming) {
            String errorMessage = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without a phone service don't allow ringtone to be set
        if (!hasPhoneService()) {
            // Only the ringtone kind needs phone service; notification and alarm sounds still
            // proceed without it.
            if (type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Kick off the service that will set the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the view up lazily and caches it; setting text is skipped while the layout has no such
     * view.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Start playing a given track in the playlist
     *
     * @param whichItem index of the track
     */
    private void playTrack(int whichItem) {
        // Make sure requested track is available
        if (playlist != null)
            playlist.setCurrentIndex(whichItem);
        // The track is taken from the adapter, not the playlist, so an index the adapter cannot
        // resolve returns before anything is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(whichItem);
        if (audioItem == null)
            return;

        // Kick off playback
        if (audioService != null) {
            // The playlist is handed over with startIndex 0 and no position restore, so the
            // chosen track plays from its beginning.
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off leave the TRACK_INDEX extra below as the only choice
            // of what to play.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Kick off the service (in case it's not already started) and play
            final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onStop.
            serviceIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", whichItem);
            startService(serviceIntent);
            // Forces updatePlayerUi to reload the title from the service's now-playing text
            // instead of keeping the old track's title.
            trackTitleView = null;

            // When not bound yet the UI is refreshed by onServiceConnected; otherwise it is
            // refreshed now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Accepts the sound kinds 1, 2 and 4 and throws IllegalArgumentException for anything else,
     * including the menu type 3, which callers map to 4 first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even if the view is missing, so the title survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result to the playlist JSON file. A bare playlist built with the same key and current
     * modes is handed to the manager through its static setCurrentPlaylist before the service
     * starts, and the refresh spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio271177_PlaylistManager.class);

        // Generate a new playlist quickly for the manager
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same key as the resource-built playlist in onCreate, and playlistId is this class name.
        playlistExpander.key = "Audio271177/playlist_754182_544913_271177";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio271177_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271177_track_files);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271177_track_titles);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271177_track_descriptions);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271177_track_types);
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271177_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        expandIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // If the options menu is not ready yet, the spinner is deferred until onCreateOptionsMenu
        // runs.
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and then decides on auto-play. A pending autoPlayTrack plays only when
     * the service is stopped, or paused on a different playlist, so it never interrupts what is
     * already playing; the track 0 case follows the same rule.
     */
    private void refreshPlaylistView() {
        // Update the playlist view
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271177));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads the position saved by savePlaylistState from this activity's own preferences,
            // defaulting to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we should auto-play a track
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !hasPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request is honored at most once.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect)
                    return;
                boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
                    playTrack(0);
                }
            }
            // Not reached when playFirstOnConnect is already false, because that branch returns
            // early.
            playFirstOnConnect = false;
        }
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings, separate from the
     * per-activity preferences that hold the scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the persisted repeat mode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The fallback to the
     * playlist, then the service, then OFF runs only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try to get mode from shared preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
        }

        if (repeatMode == null) {
            // Guess value from playlist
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
     * Same lookup as getRepeatMode for the shuffle mode: persisted value first with SEQUENTIAL as
     * default, then the playlist, the service and finally SEQUENTIAL when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try to get mode from shared preferences
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleValue);
        }

        if (shuffleMode == null) {
            // Guess value from playlist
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
     * Save current list view state and playlist state
     */
    private void savePlaylistState() {
        // Save scroll position
        if (layoutManager != null) {
            // The first fully visible row is saved so refreshPlaylistView can scroll back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // View.NO_ID and RecyclerView's no-position value are both -1, so an empty or
            // unlaid-out list saves position 0.
            if (listIndex == View.NO_ID)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save current track index and playback status
                    if (playlist != null) {
                        // Player state and current track are written with the scroll position;
                        // nothing is saved at all while layoutManager is null.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if the service player is playing this playlist
     *
     * @return true if the service has this playlist
     */
    private boolean isPlayingOurPlaylist() {
        // True only when a service is connected, a local playlist exists and isSameAs reports it
        // equal to the service's playlist; used to gate seeking, next/previous and all service
        // broadcasts.
        if (audioService != null) {
            return (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * Before API 23 there is no separate system-settings grant, so writing is assumed allowed.
     */
    private boolean canWriteSystemSettings() {
        // Check if we have write permission
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE marks devices without telephony; without a TelephonyManager the phone
     * service is assumed present, so the ringtone option stays available.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // Unable to determine phone service, assume it exists
        return true;
    }

    /**
     * Expands the refresh item's action view as a spinner, or records the request for
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu created later will not show the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Update the player UI to match the service state
     */
    private void updatePlayerUi() {
        // Looked up fresh on every call because onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // When not playing this playlist, the bar is reset to a no-track state and the list
        // redrawn so no row keeps a playing marker.
        if ((audioService == null) || (isPlayingOurPlaylist() == false)) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // From here on the service is connected and playing this playlist.
        seekBar.setEnabled(true);

        // Check if a track is loaded
        if (audioService.hasTrack()) {
            // Get track info
            seekBar.setMax(audioService.getDuration());
            // The title is only reloaded when the view is not cached or still shows no text or
            // no_track, so an error message set by a broadcast is not overwritten on every
            // refresh.
            if ((trackTitleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 position or duration means unknown, shown as 0:00.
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

            // Starts the once-a-second progressUpdater chain while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // Replaced on every call; only user drags seek, and only while this playlist is the one
        // playing, though the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        // Set playback position
                        if (isPlayingOurPlaylist())
                            audioService.seekTo(seekPos);

                        // Update time indicator
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // noop
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // noop
            }
        });
        // Play/pause visibility follows whether the service is currently playing.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist goes
     * through the manager's static setCurrentPlaylist before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalvania.lgunafflma.Audio271177.PlaylistManager.action.SAVE",
                null,
                this,
                Audio271177_PlaylistManager.class);
        saveIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271177_playlist.json");
        Audio271177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Without a blinker or a time view there is nothing to restore; otherwise the timer stops and
     * the text is left visible, whatever phase it was in.
     */
    private void stopTimeBlink() {
        if ((blinker == null) || (timeCurrentView == null))
            return;

        // Stop the blinker and make sure the time text is visible
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Hand a new playlist to the service, keeping the current track and playback state
     * when the service is already playing the same playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service without losing its place. playlist is the
        // field, which the callers in PlaylistManagerReceiver have just set to newPlaylist. If the
        // service is playing some other playlist, nothing is handed over.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // Current track recovery only runs when matches() does not report the two lists; a
            // list reported as matching keeps its own index and only takes the service's state.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // Same playlist, update current track index
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service is at index 3 playing item X, and the new list has one
                // track inserted before X. newPlaylist.getItem(3) is not X, so indexOf looks X up,
                // and if found at 4 the new list's index becomes 4. If indexOf fails, the URI is
                // tried; if both fail the index stays unchanged.
                if ((currentIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = newPlaylist.indexOf(audioItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The new list takes the service's player state, so the list shows playing or paused
            // correctly.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist at all; the new list is then handed over
        // with its own index and state. Setting startIndex to 0 keeps the service from resuming
        // at an old offset.
        audioService.setPlaylist(newPlaylist);
        // Resets the start offset so the handover does not make the service jump to an old
        // position.
        audioService.startIndex = 0;
    }

    /**
     * Negative indexes are ignored; any other row starts playing that track.
     */
    @Override
    public void onItemClick(int trackIndex) {

        if (trackIndex < 0)
            return;

        // Kick off playing on click
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each item's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;

        // Set title
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (item != null) {
            // info
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }

        // ringtone
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

        // notification sound
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        // Alarm sound
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        // Share
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parent checker with the "material" parent name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If permission now
     * exists, the pending sound request is retried through requestSetSound, which may still ask
     * for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestType, int requestResult, Intent data) {
        if (requestType == 50) {
            if (canWriteSystemSettings()) {
                // Now that we have permission retry the request that required it
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestType, requestResult, data);
    }

    @Override
    public void onBackPressed() {
        // Handle back navigation
        super.onBackPressed();
    }

    /**
     * Control bar actions. Play, pause and stop go to the service as start-service intents;
     * previous and next go to the service only while it plays this playlist, and otherwise just
     * move the local playlist's cursor and redraw the list. The shuffle and repeat indicators
     * toggle and cycle the persisted modes.
     */
    @Override
    public void onClick(View view) {
        // Handle control-bar button click events
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                // Handle play button
                if (audioService != null) {
                    // Play re-hands the local playlist to the service each time, then asks it to
                    // play the playlist's current track or track 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent on every play request from this screen, the same value
                    // onStart uses when binding.
                    serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                // Handle pause button
                if (audioService != null) {

                    final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.stop) {
                // Handle stop button
                if (audioService != null) {

                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.prev) {
                // Handle prev button
                if (isPlayingOurPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // With nothing playing from this playlist, previous only moves the selection,
                    // so the next play starts from the new current track.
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
            } else if (buttonId == R.id.next) {
                // Handle next button
                if (isPlayingOurPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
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
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE with a toast announcing the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu items by group id. Groups 1 to 3 set sounds, asking for the settings
     * permission first when needed; 4 shares; 11 to 13 start, queue or cancel cache downloads; 14
     * and 15 play; 16 and 17 pause or stop the current track; 18 rewinds; 19 deletes the cached
     * file. Any case that breaks out is still reported as handled by the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index and the group id holds the action, as set in
        // onCreateContextMenu. An item id of -1 goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Info only opens the progress dialog; onPrepareDialog for dialog 3 reads pendingTrackItem
        // and starts the fetch.
        if (groupId == 6) {
            // Show track info dialog
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        Intent audioIntent;
        PendingIntent pendingLoadIntent;
        PendingIntent pendingPlayIntent;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs system settings write access first and storage access
                    // second; without the first, requestWriteSettings takes over and retries
                    // later.
                    if (canWriteSystemSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Create a share intent
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text is built the same way as the toolbar share's playlist
                            // branch.
                            String trackLabel = buildTrackLabel(audioItem);
                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            String link = trackLabel;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start activity
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads a track into the cache and plays it when the download completes. A
            // PendingIntent carries the play request, including a nested PendingIntent that
            // reloads the saved playlist so the service can find the track. Streams and
            // non-downloadable items are skipped.
            case 11:
                // Add track to cache and auto-play it once it is downloaded
                if (playlist == null)
                    break;

                AudioItem downloadingAudioItem = playlist.getItem(position);
                if (downloadingAudioItem == null)
                    break;

                // Only download valid tracks
                if (!downloadingAudioItem.isDownloadable() || downloadingAudioItem.type.isLiveStream())
                    break;

                // Fresh request codes from IdGenerator keep this PendingIntent distinct from
                // earlier ones, since PendingIntents for equal intents with the same request code
                // would be shared.
                int audioPlayIntentId = IdGenerator.next();

                // Register an intent to play the audio file once it is downloaded
                Playlist currentPlaylist = playlist;
                String label = downloadingAudioItem.title;
                audioIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                audioIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
                audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio271177_PlaylistManager.getActionPrefix());
                if ((label != null) && (label.isEmpty() == false))
                    audioIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", label);
                // Built before the play intent so the play request can carry the reload request
                // inside it.
                Intent loadIntent = Audio271177_PlaylistManager.createLoadIntent(this,
                        "Audio271177_playlist.json");
                pendingLoadIntent = PendingIntent.getService(this,
                        IdGenerator.next(),
                        loadIntent,
                        0);
                audioIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                pendingPlayIntent = PendingIntent.getService(this, audioPlayIntentId, audioIntent, 0);
                if (pendingPlayIntent != null) {
                    // With a bound cache service the download starts directly; otherwise a
                    // DOWNLOAD intent with the auto-play flag and the pending play request starts
                    // the cache service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(downloadingAudioItem.uri, false, true, pendingPlayIntent);
                    } else {
                        Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", downloadingAudioItem.uri);
                        intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                        intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            // Queues a download without auto-play, through the bound service or a DOWNLOAD intent;
            // the same validity rules as group 11 apply.
            case 12:
                // Add track to cache
                if (playlist == null)
                    break;

                AudioItem queuedAudioItem = playlist.getItem(position);
                if (queuedAudioItem == null)
                    break;

                // Only download valid tracks
                if (!queuedAudioItem.isDownloadable() || queuedAudioItem.type.isLiveStream())
                    break;

                if (audioCacheService != null) {
                    audioCacheService.download(queuedAudioItem.uri);
                    return true;
                }
                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", queuedAudioItem.uri);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            // Cancelling needs the bound cache service; without it the case breaks and nothing is
            // cancelled.
            case 13:
                // Cancel a track download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelledAudioItem = playlist.getItem(position);
                    if (cancelledAudioItem != null) {
                        audioCacheService.cancelDownload(cancelledAudioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so another row's menu cannot pause unrelated playback.
            case 16:
                // Handle pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                // Handle stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Rewinds the track: the playing track is sought to 0 and its saved cache progress
            // reset; any other track only has its saved cache progress reset, which needs the
            // bound cache service.
            case 18:
                // Reset track position to the beginning
                boolean shouldSyncAdapter = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        shouldSyncAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        shouldSyncAdapter = true;
                    }

                    if (shouldSyncAdapter) {
                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Remove track from cache
                if (playlist == null)
                    break;

                AudioItem deletingAudioItem = playlist.getItem(position);
                if (deletingAudioItem == null)
                    break;

                if (audioCacheService != null) {
                    audioCacheService.deleteCache(deletingAudioItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", deletingAudioItem.uri);
                startService(deleteIntent);
                return true;
            // Unknown groups go to the superclass so menus it adds still work.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflate and wire the control bar, set up the list, restore
     * saved state, read an auto-play request, then obtain the playlist from the manager or from
     * resources, and finally apply theme colors to the now-inflated controls. Binding to the
     * service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up a broadcast manager for audio events
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271177_activity_title);

        // Inflate playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub; if inflation yields no view, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // Specify inflated layout's id
            stub.setInflatedId(View.NO_ID);

            // Inflate layout
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // All six control buttons route to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Assumes the layout has a recycler view; later code dereferences recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // Handle previous activity state
        boolean playlistLoadingBlocked = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or pending info fetch lowers the playlist load age to 0
            // below.
            playlistLoadingBlocked = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                playlistLoadingBlocked = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // restore refresh status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for issued intent to auto-play a specific track
        Intent intent = getIntent();
        // Only read on a fresh launch, so recreation after rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Load default playlist
        if (!Audio271177_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file and
            // the result arrives as a broadcast; otherwise the playlist is built here from
            // resources and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271177_track_types,
                    R.array.Audio271177_track_files);
            if (playlistExpandable) {
                // Show the refresh menu item since we can expand the feed
                needRefreshAction = true;

                // Load a cached copy of the full feed
                loadPlaylist((!showingTrackInfo && !playlistLoadingBlocked) ? 86400000L : 0L);
            } else {
                // Populate the list view
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio271177/playlist_754182_544913_271177";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio271177_track_files,
                        R.array.Audio271177_track_titles,
                        R.array.Audio271177_track_descriptions,
                        R.array.Audio271177_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                // The resource-built playlist gets the persisted shuffle and repeat modes before
                // it is shown.
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist loading already in progress
            if (savedInstanceState == null) {
                // Monitor a new playlist load
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271177_track_types,
                        R.array.Audio271177_track_files);
                // Recomputed only on a fresh launch; after recreation the saved values restored
                // above are kept.
                needRefreshAction = playlistExpandable;
            }

            // Check what the current manager is doing
            if (Audio271177_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hook up volume controls to stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads
        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display info
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // Only records the current rotation.
        if (display != null)
            lastRotation = display.getRotation();

        // Set Theme
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track details load; dialog 2 is the
     * track info dialog whose content onPrepareDialog fills. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                // Create a Dialog with a 'loading ...' ProgressDialog indicator
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next info request
                // starts over.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            // Cancel metadata loader and dismiss dialog
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Create a text view dialog to display the track info text in
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView; dialog 2 is created once and
                // refilled by onPrepareDialog each time it is shown.
                final View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps a handle to the refresh item
     * only when a refresh is possible. A spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Show share in the toolbar, or remove it from the menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            // Get handle to refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
                startRefreshProgress();
        } else {
            // Remove refresh action if not needed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass overload with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Make sure content ads load
        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference so no late callback uses
     * it.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Items that are not handled here, or that set isChecked false, also
     * go to the superclass, and the result then depends on what it returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu clicks here
        boolean isChecked = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Create a share intent
                String link = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's URI when downloadable; with no loaded track
                // it uses the local playlist's current track label, and otherwise the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        link = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean hasWebsite = audioItem.isDownloadable();
                        if (hasWebsite) {
                            if (link.length() > 0)
                                link += " ";
                            link += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    String trackLabel = buildTrackLabel(audioItem);
                    link = trackLabel;
                }
                if (link.length() == 0)
                    link = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // Handle stop
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Saves the scroll position and state before expanding so the refreshed list can
            // return to the same place.
            case R.id.refresh:
                // refresh
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle and repeat menu items apply modes without a toast; repeat items need a
            // playlist or they fall through to the superclass.
            case R.id.shuffle_mode_on:
                // Turn shuffle on
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isChecked = false;
                break;
            case R.id.shuffle_mode_off:
                // Turn shuffle off
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isChecked = false;
                break;
            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    isChecked = false;
                break;
            case R.id.repeat_mode_all:
                // Set repeat all
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    isChecked = false;
                break;
            case R.id.repeat_mode_single:
                // Set repeat single
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    isChecked = false;
                break;
            default:
                isChecked = false;
                break;
        }
        if (!isChecked) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    // Save list state to preferences
    @Override
    protected void onPause() {
        // Saves the scroll position and current track on every pause.
        super.onPause();

        // Save the current list view state
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they appear. For dialog 2 each section is shown only when its text
     * is non-empty. For dialog 3 it starts the metadata task that ends in showTrackInfo: live
     * streams use StreamInfoTask, bundled assets AssetInfoTask and other URIs FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // Falls back to the no-title string when the title is null or empty.
                            String title = getString(R.string.track_has_no_title);
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                title = trackInfoTitle;
                            titleView.setText(title);
                        }
                        // Show/hide the artist info
                        View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistTitle != null) {
                                artistTitle.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistView != null) {
                                trackInfoArtistView.setText(trackInfoArtist);
                                trackInfoArtistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTitle != null) {
                                artistTitle.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistView != null) {
                                trackInfoArtistView.setVisibility(View.GONE);
                            }
                        }
                        // Show/hide the album info
                        View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumTitle != null) {
                                albumTitle.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setText(trackInfoAlbum);
                                trackInfoAlbumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumTitle != null) {
                                albumTitle.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setVisibility(View.GONE);
                            }
                        }
                        // Show/hide the year info
                        View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearTitle != null) {
                                yearTitle.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearView != null) {
                                trackInfoYearView.setText(trackInfoYear);
                                trackInfoYearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearTitle != null) {
                                yearTitle.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (trackInfoYearView != null) {
                                trackInfoYearView.setVisibility(View.GONE);
                            }
                        }
                        // Show/hide the shoutcast metadata
                        View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastTitle != null) {
                                shoutcastTitle.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastView != null) {
                                trackInfoShoutcastView.setText(trackInfoShoutcast);
                                trackInfoShoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastTitle != null) {
                                shoutcastTitle.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastView != null) {
                                trackInfoShoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descTitle = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descTitle != null) {
                                descTitle.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionView != null) {
                                trackInfoDescriptionView.setText(trackInfoDescription);
                                trackInfoDescriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog lays out;
                                // scrolling earlier would be limited by the unmeasured content.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descTitle != null) {
                                descTitle.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionView != null) {
                                trackInfoDescriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Without a pending item, for example when the progress dialog is restored after its
            // fetch ended, the dialog is removed on the next UI turn instead of waiting forever.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem current = this.pendingTrackItem;
                    // Live streams are queried for stream details only when isNewBadHtml allows
                    // it; otherwise the info dialog opens at once with the empty result.
                    if (current.type.isLiveStream()) {
                        // Get shoutcast metadata
                        if (isNewBadHtml(current.uri)) {
                            // Store the current track info record so we can save its state between activity changes
                            this.pendingTrackItem = current;
                            // The callback clears the fetch state and posts showTrackInfo to the
                            // UI thread, since the task may deliver on another thread.
                            StreamInfoTask loadComplete = new StreamInfoTask(new StreamInfoTask.TrackCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 result) {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Show track details dialog
                                                showTrackInfo(current, result, null);
                                            }
                                        });
                                }
                            });
                            metadataTask = loadComplete;
                            loadComplete.execute(new String[]{current.uri});
                        } else {
                            // Show empty track info dialog
                            showTrackInfo(current, TrackInfo2.empty(), null);
                        }
                    } else {
                        // Store the current track info record so we can save its state between activity changes
                        this.pendingTrackItem = current;

                        // Get MP3 metadata from file or metadata from remote URL
                        TrackInfoCallback loadComplete = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(current, TrackInfo2.empty(), info);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through a file descriptor; other items are
                        // fetched by URI.
                        if (current.isAsset()) {
                            AssetInfoTask loadFileMetadata = new AssetInfoTask(loadComplete);
                            metadataTask = loadFileMetadata;
                            try {
                                // Get asset name
                                String assetPath = current.uri;
                                // Asset paths are relative to the playlist's folder when it has
                                // one: folder "audio" and uri "track.mp3" give "audio/track.mp3".
                                String assetDir = (this.playlist != null) ? this.playlist.folder : null;
                                if ((assetDir != null) && (!"".equals(assetDir)))
                                    assetPath = assetDir + "/" + assetPath;
                                AssetFileDescriptor assetFile = getAssets().openFd(assetPath);

                                // Load MP3 metadata from asset
                                loadFileMetadata.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException exception) {
                                // A missing or unreadable asset still ends in an info dialog
                                // without tags, so the progress dialog does not stay up.
                                exception.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show failed track details dialog
                                            showTrackInfo(current, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            FileMetadataTask loadRemoteInfo = new FileMetadataTask(loadComplete);
                            metadataTask = loadRemoteInfo;
                            loadRemoteInfo.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Highlight current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        // Highlight current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request whose code is the menu type: 1 ringtone, 2
     * notification, 3 alarm (sound kind 4). An empty result array means the request was cancelled.
     * The pending fields are cleared afterwards in every case, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
        switch (requestType) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                // Other requests
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed based on the manager's
     * last status: EXPANDED triggers a new expansion, SAVED reloads the file if it is at most 24
     * hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if requested
        if (playlistExpandable) {
            AdLoader.refresh();

            // Check what the current manager is doing
            PlaylistStatus status = Audio271177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Mark that the configuration is being retained
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate restores. The scroll offset is read from the live dialog view, so it
     * is only updated while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save any in-progress track metadata request
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save scroll position for track description view
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save progress bar state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the playback service unless a bind is already in place or
     * pending, registers the three local receivers, then syncs the control bar. onStop undoes each
     * of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stays true until onStop, so a rebind is not requested while this
        // connection is outstanding.
        if (!serviceBound && !bindingPending) {
            // Bind to playback service
            bindingPending = true;
            final Intent serviceIntent = new Intent("com.zalvania.lgunafflma.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START action with BIND_AUTO_CREATE creates the service if needed; the play
            // action is sent later by playTrack or the play button.
            serviceIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback events from the service arrive through the local broadcast manager, so only
        // in-process broadcasts reach this receiver.
        if (audioReceiver == null) {
            // Register for events
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            // Register for events
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Load, save and expand results from the playlist manager.
        if (playlistReceiver == null) {
            // Register for events
            IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the playback UI to match the service state
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist when expandable, unless the manager is already saving or expanding
        // it, so two writes to the same file do not overlap.
        super.onStop();

        // Save the current state
        if (playlistExpandable && !Audio271177_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Kill cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            // Unbinds only when bound, and clears both flags so onStart will bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from ringtone events
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from events
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups and a title refresh after the next start.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the next bind if still paused.
        stopTimeBlink();

        // force the progress indicator to stop if the activity goes away
        stopRefreshProgress();
    }

    /**
     * A swatch color of -1 keeps the current control bar background; the content color goes to
     * applyThemeColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which must contain the views looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    // PlaylistManagerReceiver: receives intent results triggered by the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On PLAYLIST_LOADED or PLAYLIST_EXPANDED the manager's parsed playlist replaces the local
         * one, keeping the persisted shuffle and repeat modes, and is synced to the service and
         * the list. NOT_LOADED falls back to expanding, and ERROR only stops the spinner for
         * expanding failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlaying is computed before the local playlist is replaced: it is true when the
            // service has no playlist or its playlist isSameAs the old local one, meaning the new
            // list should take over playback.
            if ("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if service is already playing this list
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Save current shuffle/repeat state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static getter rather than the
                // broadcast; a null result leaves the current playlist untouched.
                Playlist parsedPlaylist = Audio271177_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    // Refresh play list in main activity
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service with parsed playlist
                    syncServicePlaylist(playlist);

                    // Update the adapter to match the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist state
                    savePlaylist();

                    // Set playback to match our current playlist
                    if (isPlaying) {
                        // The new list replaces the service's only when the service was idle or
                        // playing the old version of it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && (isPlayingOurPlaylist())) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Blinkin'...
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the play list
                expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if service is already playing this list
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Save current shuffle/repeat state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handling as PLAYLIST_LOADED, but without saving, since the expansion was
                // started with save-after-expanding set.
                Playlist parsedPlaylist = Audio271177_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    // Refresh play list in main activity
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service with parsed playlist
                    syncServicePlaylist(playlist);

                    // Update the adapter to match the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Set playback to match our current playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh indicator
                stopRefreshProgress();
            } else if ("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.zalvania.lgunafflma.Audio271177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; an unknown status name makes valueOf throw
                // IllegalArgumentException.
                String statusValue = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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

    // AudioServiceReceiver: receives intent results triggered by playback service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies playback broadcasts to the control bar. Events are ignored unless the service is
         * playing this screen's playlist, so another player's state never appears here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Process events for service control
            if (!isPlayingOurPlaylist())
                return;

            // Playing refreshes the whole bar; Preparing shows the new title and resets the time;
            // Paused starts blinking; Stopped resets the bar and blanks a real track title. The
            // list is redrawn after each state change.
            if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes PlayerState.valueOf throw a NullPointerException.
                String stateValue = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);

                // Process state change
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Playing: {
                        // Update player UI to match service
                        updatePlayerUi();

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                    }
                    break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);

                        // Blinkin'...
                        if (blinker != null)
                            blinker.start();
                        break;
                    // The seek bar may have been nulled by onStop, so it is looked up again.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // The title is blanked, not set to no_track, so the bar goes empty after
                        // stopping.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                // Display current position
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set status text
                String nowPlayingText = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string, which updatePlayerUi
                // treats as needing a refresh.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // A stopped service blanks the text only when a real track title is showing,
                    // matching the Stopped state handling.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ringtone results are not acted on
            if ("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the service's playback, off the
     * UI thread. owner must be set before execute, since doInBackground dereferences it at once.
     * Cancelling ends the item loops early, and onPostExecute redraws the list only when a state
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read; it is read directly from the
         * background thread.
         */
        Audio271177 owner;

        @Override
        protected Object doInBackground(Object... params) {
            // Set whenever a cache record is changed, so the list is redrawn only when something
            // visible may differ.
            boolean shouldNotify = false;

            // Check if playlist is not null and cache service is bound
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Check from preferences if we are caching audio
                boolean cachingEnabled = NetworkUtils.isWifiConnected();
                // cachingEnabled follows Wi-Fi connectivity and gates the file checks below;
                // autocachingEnabled gates restarting queued downloads.
                boolean autocachingEnabled = NetworkUtils.canDownload();

                if (owner.audioService != null) {
                    // Get the info for the track being played (if any)
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // item here counts as playing.
                    AudioItem playingAudioItem = (isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    // Sync playlist items against cached items for display
                    int audioItemCount = owner.playlist.size();
                    for (int i = 0; (i < audioItemCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioKey = audioItem.uri;
                        boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);

                        // Check if this item is cached and match up the track states
                        if (owner.audioCacheService.hasItem(audioKey)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioKey);
                            // A saved record keeps its saved flag only when the file check runs
                            // and finds the file; without Wi-Fi or a file name the flag is cleared
                            // too.
                            if (cacheItem.saved) {
                                // Check if the cached file still exists
                                if (cachingEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File testFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (!testFile.exists()) {
                                        // Cached file is missing, update the state
                                        owner.audioCacheService.setItemSaved(audioKey, false);
                                        shouldNotify = true;
                                    }
                                } else {
                                    // Cache file is unavailable, update the state
                                    owner.audioCacheService.setItemSaved(audioKey, false);
                                    shouldNotify = true;
                                }
                            } else {
                                // A DOWNLOADED record that is not yet saved becomes saved if its
                                // file exists, or goes back to NONE if it is missing or cannot be
                                // checked; either way the list is redrawn.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the downloaded file exists
                                    if (cachingEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File testFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (testFile.exists()) {
                                            // Cache file is valid
                                            owner.audioCacheService.setItemSaved(audioKey, true);
                                        } else {
                                            // Cache file is missing
                                            owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Cache file is unavailable
                                        owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                            }

                            // Check if we queued this track
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted when downloading is allowed. Records
                            // marked PLAYING or STREAMING that are no longer the service's current
                            // track become STOPPED.
                            if (autocachingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restart auto-caching
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Check if track stopped
                                if (!isPlaying || !isPlayingAudioItem) {
                                    // Track has stopped playing
                                    owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.STOPPED);
                                    shouldNotify = true;
                                }
                            }
                        }

                        // Check if we are playing this file
                        if (isPlaying && isPlayingAudioItem) {
                            // Mark track as playing if the track is playing
                            if (owner.audioService.isPlaying()) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped service
                                // leaves it unchanged.
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.PLAYING);
                                shouldNotify = true;
                            } else if (owner.audioService.isPaused()) {
                                // Paused
                                owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.PAUSED);
                                shouldNotify = true;
                            }
                        }
                    }
                } else {
                    // No player service, only sync the cached file states
                    int audioItemCount = owner.playlist.size();
                    // Without a connected service only file presence is checked, with the same
                    // rules as above.
                    for (int i = 0; (i < audioItemCount) && (!isCancelled()); i++) {
                        // Get the current playlist item and check if it is cached
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioKey = audioItem.uri;
                        if (owner.audioCacheService.hasItem(audioKey)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioKey);
                            if (cacheItem.saved) {
                                // Check if file has vanished
                                if (cachingEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File testFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (testFile.exists()) {
                                        // Cache file is valid
                                        continue;
                                    }
                                    // Cache file is missing, update the state
                                    owner.audioCacheService.setItemSaved(audioKey, false);
                                    shouldNotify = true;
                                } else {
                                    // Cache file is unavailable, update the state
                                    owner.audioCacheService.setItemSaved(audioKey, false);
                                    shouldNotify = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the downloaded file exists
                                    if (cachingEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File testFile = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (testFile.exists()) {
                                            // Cache file is valid
                                            owner.audioCacheService.setItemSaved(audioKey, true);
                                        } else {
                                            // Cache file is missing, update the state
                                            owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Cache file is unavailable, update the state
                                        owner.audioCacheService.setItemStatus(audioKey, CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Boxed so onPostExecute can read it as the task's Object result.
            return new Boolean(shouldNotify);
        }

        @Override
		protected void onPostExecute(Object result)
        {
        	Boolean shouldNotify = (Boolean)result;
        	// Skips the redraw if the task was cancelled or the list view is gone.
        	if (!isCancelled() && shouldNotify && (owner.recyclerView != null))
        	{
        		RecyclerView.Adapter uiAdapter = owner.recyclerView.getAdapter();
        		if (uiAdapter != null)
        			uiAdapter.notifyDataSetChanged();
        	}
        }

		@Override
		protected void onCancelled() {
		}
    }
}
