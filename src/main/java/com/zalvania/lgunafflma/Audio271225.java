/*
 * Runs one audio playlist screen: it loads, expands or builds the playlist through
 * Audio271225_PlaylistManager, shows it in a RecyclerView, and controls playback by sending action
 * intents to a bound AudioService. Playback state comes back as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time and title updates, while PlaylistManagerReceiver
 * swaps in each newly loaded or expanded playlist and hands it to the service. Context-menu
 * actions can set a track as ringtone, notification or alarm sound (after a write-settings step
 * and a storage permission step), share it, show its metadata in a dialog, or start downloads
 * through AudioCacheService. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local playlist and the service's playlist. onStart binds the service and registers the
 * receivers and onStop undoes both, so every service call is guarded by a null or bound check.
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
 * Receives row clicks and context-menu requests from PlaylistAdapter as a track index, and its own
 * View clicks for the transport, shuffle and repeat buttons that onCreate wires up.
 */
public class Audio271225
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Non-null only between onStart, which creates and registers it, and onStop, which unregisters
     * it and sets it back to null so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound = false;

    /**
     * Set in onCreate; all three receivers are registered through it, so they only get broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    private Audio271225.CacheSyncTask cacheSyncTask;

    /**
     * Holds the pending sound type (1 ringtone, 2 notification, 3 alarm), or -1 when nothing is
     * pending; it must survive the confirm dialog, the system settings screen and the permission
     * request before the ringtone service is started.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType; both are reset to -1 together on every
     * cancel, refusal or completion.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;

    private int toolbarColor;

    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingState;

    /**
     * Starting value only; applyToolbarTheme overwrites activeColor and inactiveColor at the end
     * of onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Display rotation recorded in onCreate from the default display, or -1 if no display was
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Second step of the set-as-sound flow: makes sure WRITE_EXTERNAL_STORAGE is granted, then
     * starts the ringtone service. i is the menu group (1, 2 or 3) and i2 the track index; both
     * are stored first because the permission dialog and request finish asynchronously.
     */
    private void checkStoragePermissionAndSet(int i, int i2) {
        this.pendingPermissionType = i;
        this.pendingTrackIndex = i2;
        // A result other than 0 (PERMISSION_GRANTED) means the permission still has to be asked
        // for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the app explains the request in its own
            // OK/Cancel dialog before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; showConfirmDialog hands
                        // the same listener to both buttons, so the button is told apart here.
                        // Only OK keeps the pending values, because onRequestPermissionsResult
                        // reads pendingTrackIndex later.
                        switch (i) {
                            case -2:
                                Audio271225.this.pendingPermissionType = -1;
                                Audio271225.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can tell from the code alone which
                                // sound to set.
                                ActivityCompat.requestPermissions(Audio271225.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271225.this.pendingPermissionType);
                                return;
                            default:
                                Audio271225.this.pendingPermissionType = -1;
                                Audio271225.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside touch counts as refusal and
                    // clears the pending request.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271225.this.pendingPermissionType = -1;
                        Audio271225.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the permission is requested directly, again with the sound type
            // as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Permission already held. Menu group maps to the sound-type code the service takes: 1 to
        // 1, 2 to 2, and 3 to 4, which getSoundTypeName names as the alarm sound. For example,
        // choosing "alarm" on track 5 calls startSetRingtoneService(5, 4).
        switch (i) {
            case 1:
                startSetRingtoneService(i2, 1);
                break;
            case 2:
                startSetRingtoneService(i2, 2);
                break;
            case 3:
                startSetRingtoneService(i2, 4);
                break;
            default:
                break;
        }
        // The request is complete here, so nothing stays pending for a later permission callback.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing j as the maximum age in
     * milliseconds; the reply comes back to PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast. onCreate passes 0 when a track info dialog must be restored.
     */
    private void loadPlaylistIfStale(long j) {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271225.PlaylistManager.action.LOAD", null, this, Audio271225_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271225_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Final step of the track-info flow, called from the metadata task callbacks. It clears the
     * task and pending item, then on the activity's Handler closes the progress dialog (id 3),
     * fills the trackInfo fields and opens the info dialog (id 2), which onPrepareDialog fills
     * from those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        // Cleared before posting so a later onSaveInstanceState no longer stores the item, and
        // onDestroy has no task left to cancel.
        this.trackInfoTask = null;
        this.pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String str;
                    // Removed rather than dismissed, so the next showDialog(3) rebuilds the
                    // progress dialog through onCreateDialog.
                    Audio271225.this.removeDialog(3);
                    // With no track info, or TrackInfo2.empty(), only the item title is shown and
                    // the stream section stays empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio271225.this.trackInfoTitle = item.title;
                        str = "";
                    } else {
                        // With stream data, a non-empty song title is put under the item title
                        // after a blank line, e.g. "Radio X", blank line, "Artist - Song". The
                        // stream section joins five lines with the platform line separator: online
                        // or offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio271225.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Audio271225.this.trackInfoTitle = item.title;
                        }
                        str = Audio271225.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio271225.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + lineSeparator + Audio271225.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineSeparator + Audio271225.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineSeparator + Audio271225.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    Audio271225.this.trackInfoShoutcast = str;
                    // Stream lookups pass null tags, so artist, album and year come out empty and
                    // onPrepareDialog hides those sections.
                    Audio271225.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Audio271225.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Audio271225.this.trackInfoYear = tags != null ? tags.year : "";
                    Audio271225.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved scroll offset.
                    Audio271225.this.trackInfoScrollY = 0;
                    // Setting this before showDialog lets onPrepareDialog fill the views, and it
                    // makes onSaveInstanceState keep the dialog across recreation.
                    Audio271225.this.showingTrackInfo = true;
                    Audio271225.this.showDialog(2);
                    Audio271225.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button to match the mode. SHUFFLE only changes the tint to the active
     * colour and leaves the drawable as it is; every other mode resets the drawable and uses the
     * inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the button,
     * persists the mode, and shows str as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL just stores the
            // mode on the playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist2 = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or when
                // it does not match the local one, so a playlist that matches is not shuffled a
                // second time here.
                if (this.playlist != null ? !playlist2.matches(this.playlist) : true) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs2 = getPrefs();
        if (prefs2 != null) {
            SharedPreferences.Editor edit = prefs2.edit();
            if (edit != null) {
                // Stored by enum name in the shared preferences file; getShuffleMode reads it back
                // with valueOf. commit writes synchronously, so a read right after sees the new
                // value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the on-screen button passes a
        // message.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Shows OFF as the plain repeat icon in the inactive colour, ONE_TRACK as the repeat-one icon
     * and ALL_TRACKS as the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The active-colour SRC_IN filter set right after this one is the tint that
                    // stays on the icon.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the local playlist's field,
     * refreshes the indicator, persists the mode under REPEAT_MODE, and shows str when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs2 = getPrefs();
        if (prefs2 != null) {
            SharedPreferences.Editor edit = prefs2.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to one listener, which must switch on
     * the button value; back or outside touches go to onCancelListener instead.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when playing is true and the service
     * is on this activity's playlist, so another screen's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // 8 is View.GONE, so the hidden button takes no layout space and the visible one
                // (0, View.VISIBLE) takes its place.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then skips the network
     * stream lookup and shows empty stream info.
     */
    private boolean isDifferentFromLastBad(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not yet modify system settings. OK
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks again and continues to the storage step with the stored values.
     */
    private void showWriteSettingsPrompt(int i, int i2) {
        this.pendingPermissionType = i;
        this.pendingTrackIndex = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Audio271225.this.pendingPermissionType = -1;
                        Audio271225.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                        Audio271225.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio271225.this.pendingPermissionType = -1;
                        Audio271225.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio271225.this.pendingPermissionType = -1;
                Audio271225.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign newPlaylist to this.playlist first, so the matches test below compares
        // the service playlist with the new playlist. When the service has no playlist, the new
        // one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    // The service is on some other playlist, so it keeps it and nothing is handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Works out which track the service is on. The service playlist's own index is
                    // used only when newPlaylist's item at it is the track the service reports as
                    // current. Otherwise the current item is looked up there, first as an item and
                    // then by uri. The result is -1 when the item is absent or nothing is current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An unresolved index of -1 fails isValidIndex and leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state so list rows show the same
                // playing or paused state as before the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class resets startIndex to 0 after setPlaylist.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so rapid mode changes replace the shown text rather than queueing messages;
     * empty or null text shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                // 0 is Toast.LENGTH_SHORT; the empty text is replaced before each show.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Works out the control colours and tints all playback controls. i == -1 means no colour was
     * supplied, so the active colour is read from the toolbar_theme attribute's primary colour;
     * any other value is used as the active colour directly.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int resolveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resolveAttr));
            }
        } else {
            this.activeColor = i;
        }
        // The inactive colour defaults to the active one and becomes the theme's secondary colour
        // only when toolbar_theme resolves to a resource.
        this.inactiveColor = this.activeColor;
        int resolveAttr2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resolveAttr2), this.activeColor);
        }
        // Play, pause, previous, next and both time labels plus the title use the active colour;
        // the shuffle and repeat indicators start with the inactive colour until
        // updateShuffleIndicator or updateRepeatIndicator picks one by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for track i with sound-type code i2 (1, 2 or 4). The checks run in
     * order: external storage mounted, a playlist exists, the index gives an item, the item is not
     * a live stream, and ringtones need telephony. Each failure shows its own long toast and
     * stops.
     */
    private void startSetRingtoneService(int i, int i2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to install as a sound; the message names the
                    // sound type through getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(i2)}), 1).show();
                        return;
                    }
                    // A device without a phone radio cannot take a ringtone (code 1), but
                    // notification and alarm sounds are still allowed there.
                    if (!hasTelephony() && i2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder is passed along with the item so the service can find
                    // the file relative to it.
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", i2);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(i2)}), 1).show();
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Plays track i on the service: moves the local cursor, hands the local playlist to the
     * service, and sends the play action with the track index. The service is bound here if it
     * isn't yet, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so nothing is sent to the
        // service until the list has an adapter.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Auto-play is turned off because the explicit play intent below selects and starts
            // the track.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // 1 is Context.BIND_AUTO_CREATE; serviceBinding stops onStart from issuing a
                // second bind while this one is in flight.
                bindService(intent, this.audioConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Yields "audio_event": the lower-cased activity type with an "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name for a sound-type code; only 1, 2 and 4 are valid and any other value
     * throws IllegalArgumentException, so callers must map menu groups to these codes first.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Records the text in statusText even when the view is missing; updateControls and the
     * receivers compare statusText with the no_track string to decide whether they may overwrite
     * the title, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. The expander's result is
     * set as the manager's current playlist before the EXPAND intent starts, and the manager is
     * asked to save once it has expanded. The reply arrives as PLAYLIST_EXPANDED, which stops the
     * refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271225/playlist_754182_544913_271225";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from preferences, so the rebuilt playlist keeps the user's shuffle and repeat
        // choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio271225_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271225_track_files);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271225_track_titles);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271225_track_descriptions);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271225_track_types);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271225_playlist.json");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, then restores the scroll
     * position saved under listIndex by savePlaybackState. A pending autoPlayTrack, or else
     * startPlayPending with track 0, plays only when the service is stopped or paused on another
     * playlist. Either one is consumed regardless, so it fires at most once.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271225));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences, apart from the named file
        // getPrefs returns; savePlaybackState writes listIndex here.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.startPlayPending = false;
            } else if (this.startPlayPending) {
                boolean isSamePlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist2)) {
                    playTrack(0);
                }
                this.startPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file (MODE_PRIVATE) that holds the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. The stored string must
     * name a RepeatMode constant, since valueOf throws for any other; the fallbacks below apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Fallback order: local playlist, then service, then OFF.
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key with SEQUENTIAL as default, falling
     * back to the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Saves the scroll position, and when a playlist exists its player state name and current
     * index, into the activity's preferences. Called from onPause and before a manual refresh so
     * refreshPlaylistView can restore the position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, for
            // example with an empty list, so the position is saved as 0.
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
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
     * True only with a bound service whose playlist isSameAs the local one; most UI updates and
     * broadcasts are ignored when this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so there is no separate
     * check and the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as having telephony, so
     * only a manager that reports no phone type blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists there is no item, so the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts it.
     */
    private void updateRefreshProgress() {
        boolean z = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            z = true;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * Collapses the indicator and drops any remembered start request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
     * service on this playlist everything is reset to 0:00 and no_track, blinking stops and the
     * list redraws.
     */
    private void updateControls() {
        // Looked up again on each call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when nothing meaningful
                // is shown, so an error or status text set by a broadcast stays visible.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // The service reports -1 when it has no position or duration; both show as 0:00
                // then.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the 1-second progressUpdater loop, which keeps posting itself while the
                // service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only user drags (fromUser true) are handled, so programmatic setProgress
                    // calls from the updater do not seek back. The service seeks only when it is
                    // on this playlist, but the time label follows the drag either way.
                    if (z && Audio271225.this.audioService != null) {
                        if (Audio271225.this.isPlayingCurrentPlaylist()) {
                            Audio271225.this.audioService.seekTo(i);
                        }
                        Audio271225.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause or play is chosen from the service's live playing state.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, so
     * setCurrentPlaylist must come before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271225.PlaylistManager.action.SAVE", null, this, Audio271225_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271225_playlist.json");
        Audio271225_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping the blink may leave the time label invisible, so it is made visible again; without
     * a blink task or time view nothing happens.
     */
    private void stopBlinking() {
        if (this.titleBlinkTask != null && this.currentTimeView != null) {
            this.titleBlinkTask.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Row tap: negative indices mean no valid row and are ignored; any other index plays that
     * track.
     */
    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for track i. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the index resolves to an item.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271225_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is still not
     * allowed the pending request is dropped; otherwise, with both pending values set, the flow
     * continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (!canWriteSettings()) {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            } else if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                checkStoragePermissionAndSet(this.pendingPermissionType, this.pendingTrackIndex);
            }
        }
        // Called for every request code so the superclass sees results it started itself.
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport, shuffle and repeat buttons; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        int currentIndex;
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the button toggles to
                    // SHUFFLE from SEQUENTIAL and to SEQUENTIAL otherwise.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When the service plays this playlist the service advances; otherwise only
                    // the local cursor moves and the list redraws to show the new current row.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.pause:
                    // Pause and stop go to the service as action intents; with no service nothing
                    // happens.
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands the local playlist to the service and starts at the
                        // playlist's current index, or at 0 when there is no playlist. PLAYER_TYPE
                        // 0 is passed as in onStart.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        if (this.playlist != null) {
                            currentIndex = this.playlist.getCurrentIndex();
                        } else {
                            currentIndex = 0;
                        }
                        intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    // Mirrors next: the service steps back when it plays this playlist, else the
                    // local cursor does.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as track index; unknown
     * groups and item id -1 go to the superclass. Every handled group returns true, even when a
     * precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent intent;
        AudioItem item2;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Sound groups 1 to 3 first check the write-settings permission: with it they go
                // straight to the storage step, without it the settings prompt runs first.
                if (!this.ringtoneEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(1, itemId);
                    return true;
                }
                showWriteSettingsPrompt(1, itemId);
                return true;
            case 2:
                if (!this.notificationEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(2, itemId);
                    return true;
                }
                showWriteSettingsPrompt(2, itemId);
                return true;
            case 3:
                if (!this.alarmEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(3, itemId);
                    return true;
                }
                showWriteSettingsPrompt(3, itemId);
                return true;
            case 4:
                if (!this.shareEnabled) {
                    return true;
                }
                // Share sends a plain-text SEND intent built from the item's title, album, artist,
                // year and uri; a missing playlist or item gives a long toast and no intent.
                intent = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String buildNowPlayingText = buildNowPlayingText(item);
                        if (buildNowPlayingText.length() == 0) {
                            buildNowPlayingText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameId)});
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(itemId);
                } else {
                    item2 = null;
                }
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the metadata lookup.
                    this.pendingItem = item2;
                    showDialog(3);
                    return true;
                }
                return true;
            // Group 11 downloads a non-stream downloadable item and plays it when done. The play
            // intent is wrapped in a PendingIntent and handed to the cache, either to the bound
            // cache service or in a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 == null || !item3.isDownloadable() || item3.type.isLiveStream()) {
                        return true;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator; with equal
                    // codes and equal intents the system would return the same PendingIntent.
                    int next = IdGenerator.next();
                    Playlist playlist2 = this.playlist;
                    String str = item3.title;
                    Intent intent3 = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
                    intent3.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    if (playlist2 != null) {
                        intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", playlist2.id);
                    }
                    // The action prefix and the PendingIntent for the LOAD intent let the audio
                    // service reload this playlist from its JSON file when the autoplay intent
                    // fires.
                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271225_PlaylistManager.getActionPrefix());
                    if (str != null && !str.isEmpty()) {
                        intent3.putExtra("com.zalvania.lgunafflma.extra.TITLE", str);
                    }
                    Intent createLoadIntent = Audio271225_PlaylistManager.createLoadIntent(this, "Audio271225_playlist.json");
                    intent3.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, next, intent3, 0);
                    if (service != null) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item3.uri, false, true, service);
                        } else {
                            Intent intent4 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item3.uri);
                            intent4.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                            intent4.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", service);
                            startService(intent4);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent means the play action cannot be scheduled, so nothing
                    // is downloaded.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
                return true;
            // Group 12 only downloads, through the bound cache service when present, else through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 == null || !item4.isDownloadable() || item4.type.isLiveStream()) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.download(item4.uri);
                        return true;
                    }
                    Intent intent5 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent5.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item4.uri);
                    intent5.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                    startService(intent5);
                    return true;
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 == null) {
                        return true;
                    }
                    this.cacheService.cancelDownload(item5.uri);
                    return true;
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent6 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent6);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent7 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent7);
                    return true;
                }
                return true;
            // Group 18 restarts a track: on the current track it seeks the service to 0, and with
            // a cache service it also resets the stored progress to 0. The list redraws only when
            // something changed.
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed;
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (isSamePlaylist && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                } else {
                    changed = false;
                }
                if (!changed) {
                    return true;
                }
                RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                if (adapter3 != null) {
                    adapter3.notifyDataSetChanged();
                    return true;
                }
                return true;
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 == null) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.deleteCache(item6.uri);
                        return true;
                    }
                    Intent intent8 = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent8.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", item6.uri);
                    startService(intent8);
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up controls, list and toolbar, restores saved dialog and menu state, then either asks
     * the manager to load the saved playlist (expandable playlists) or builds a fixed playlist
     * from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean z;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271225_activity_title);
        // The music controls are inflated from the stub first; the button lookups below depend on
        // them. -1 is View.NO_ID, so the inflated layout keeps its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once; later recreations keep a value that is not -1.
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a track info dialog was open or its lookup was running at save time; it
            // forces the playlist reload below to ignore the age limit.
            z = this.showingTrackInfo || this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // play the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio271225_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271225_track_types, R.array.Audio271225_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is one day: a saved playlist older than that is not reused. 0 is
                // passed when dialog state has to be restored.
                long j = 86400000;
                if (this.showingTrackInfo || z) {
                    j = 0;
                }
                loadPlaylistIfStale(j);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown right away, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271225/playlist_754182_544913_271225";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio271225_track_files, R.array.Audio271225_track_titles, R.array.Audio271225_track_descriptions, R.array.Audio271225_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();
                this.playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the refresh action is offered only for expandable
            // playlists, and the spinner starts when an expansion is running.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271225_track_types, R.array.Audio271225_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio271225_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the colour from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel; dialog 3
     * is an indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio271225.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271225.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog2 = new ProgressDialog(this);
                progressDialog2.setMessage(getString(R.string.getting_track_info));
                progressDialog2.setIndeterminate(true);
                progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running metadata task, forgets
                        // the item and removes the dialog so it is built fresh next time.
                        if (Audio271225.this.trackInfoTask != null) {
                            Audio271225.this.trackInfoTask.cancel(true);
                            Audio271225.this.trackInfoTask = null;
                            Audio271225.this.pendingItem = null;
                            Audio271225.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog2;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items by flag, and keeps a
     * reference to the refresh item so the progress indicator can be expanded on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its indicator now.
            if (this.startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task so its callback cannot post to this destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; z is true when the item was handled here, otherwise the superclass
     * gets it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z;
        switch (menuItem.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                z = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can return
                // to it once the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a local playlist; without one the item goes to
                // the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                } else {
                    z = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                } else {
                    z = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                } else {
                    z = false;
                }
                break;
            case R.id.share:
                String str = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                // With nothing to describe, the app name is shared instead.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                z = true;
                break;
            // Shuffle choices leave z false, so after applying the mode the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        if (!z) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll and playback position each time the screen leaves the foreground, and ends any
     * retain cycle started for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingState = false;
    }

    /**
     * Fills the dialogs just before each showing: dialog 2 from the trackInfo fields, dialog 3 by
     * starting the right metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                // Only a dialog opened or restored with showingTrackInfo set is filled.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView textView9 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView9 != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    textView9.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView10 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one rule: empty or
                // null text hides heading, divider line and text (GONE), non-empty text shows all
                // three.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView10 != null) {
                        textView10.setVisibility(8);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView10 != null) {
                        textView10.setText(this.trackInfoArtist);
                        textView10.setVisibility(0);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView11 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView11 != null) {
                        textView11.setVisibility(8);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView11 != null) {
                        textView11.setText(this.trackInfoAlbum);
                        textView11.setVisibility(0);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView12 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView12 != null) {
                        textView12.setVisibility(8);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView12 != null) {
                        textView12.setText(this.trackInfoYear);
                        textView12.setVisibility(0);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView13 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView13 != null) {
                        textView13.setVisibility(8);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView13 != null) {
                        textView13.setText(this.trackInfoShoutcast);
                        textView13.setVisibility(0);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView14 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(0);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(0);
                    }
                    if (textView14 != null) {
                        textView14.setText(this.trackInfoDescription);
                        textView14.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the description
                        // height is known; it restores trackInfoScrollY after recreation and is 0
                        // for a new dialog.
                        final ScrollView scrollView2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            scrollView2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, Audio271225.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(8);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(8);
                    }
                    if (textView14 != null) {
                        textView14.setVisibility(8);
                    }
                }
                return;
            case 3:
                // Picks the lookup by item kind: live streams query the stream server, assets read
                // metadata from the packaged file, and anything else reads file metadata by uri.
                // Each task's callback ends in showTrackInfo.
                final AudioItem audioItem2 = this.pendingItem;
                if (audioItem2 != null) {
                    if (audioItem2.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, is not queried again; the
                        // dialog shows with empty stream info.
                        if (isDifferentFromLastBad(audioItem2.uri)) {
                            this.pendingItem = audioItem2;
                            StreamInfoTask.TrackCallback r2 = new StreamInfoTask.TrackCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 trackInfo) {
                                    Audio271225.this.showTrackInfo(audioItem2, trackInfo, null);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(r2);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem2.uri});
                            return;
                        }
                        showTrackInfo(audioItem2, TrackInfo2.empty(), null);
                        return;
                    }
                    this.pendingItem = audioItem2;
                    TrackInfoCallback r10 = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            Audio271225.this.showTrackInfo(audioItem2, TrackInfo2.empty(), trackInfo);
                        }
                    };
                    // Asset paths are resolved against the playlist folder when it is non-empty,
                    // e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (audioItem2.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(r10);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String str = audioItem2.uri;
                            String str2 = this.playlist != null ? this.playlist.folder : null;
                            if (!(str2 == null || "".equals(str2))) {
                                str = str2 + "/" + str;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            Handler handler = this.handler;
                            final AudioItem audioItem3 = audioItem2;
                            Runnable r0 = new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                        setTrackTitle(audioItem3.title);
                                    }
                                }
                            };
                            if (handler != null) {
                                handler.post(r0);
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(r10);
                    this.trackInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{audioItem2.uri});
                    return;
                }
                // No pending item (for example after cancellation) leaves only the progress dialog
                // to remove, posted so it runs after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio271225.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same lookups as the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat_mode_off so any mode other than ONE_TRACK or ALL_TRACKS checks
                // "off".
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set in checkStoragePermissionAndSet. On grant (first
     * result 0, PERMISSION_GRANTED) the matching service call runs; a refusal or empty result does
     * nothing. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped activity with an expandable playlist refreshes the ad and re-syncs
     * the playlist: an EXPANDED status expands again, a SAVED one reloads it if older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus readStatus = Audio271225_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000);
            }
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

    /**
     * Marks that the activity is being recreated, so the flag tells a configuration change apart
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state under the keys onCreate reads back; the scroll offset is taken
     * from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service, registers the three local receivers once each, then refreshes the
     * controls with whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already started by playTrack is not repeated;
        // onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is created only when its field is null; onStop clears the fields, so every
        // start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        // Before the service connects this resets the controls to the idle state;
        // onServiceConnected runs it again with real data.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds
     * the service, unregisters the receivers and stops blinking and the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio271225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is reset too, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * i is the toolbar colour for the controls background (-1 when none) and i2 the colour passed
     * to applyToolbarTheme, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts. All of them are ignored unless the
     * service is playing this activity's playlist, so another screen's playback leaves this one
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio271225.this.isPlayingCurrentPlaylist()) {
                if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
                    intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlayerState name; valueOf throws for a missing
                    // or unknown one.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows pause at once, resets position to 0:00 and shows the
                        // now-playing text while the track loads.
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
                        // Stopped resets position and buttons and blanks the title unless it
                        // already says no_track.
                        case Stopped:
                            if (Audio271225.this.seekBar == null) {
                                Audio271225.this.seekBar = (SeekBar) Audio271225.this.findViewById(R.id.seekbar);
                            }
                            if (Audio271225.this.seekBar != null) {
                                Audio271225.this.seekBar.setProgress(0);
                            }
                            Audio271225.this.setCurrentTimeText("0:00");
                            Audio271225.this.updatePlayPauseButtons(false);
                            Audio271225.this.stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs updateControls, which also starts the progress loop.
                        case Playing:
                            Audio271225.this.updateControls();
                            Audio271225.this.updatePlayPauseButtons(true);
                            Audio271225.this.stopBlinking();
                            break;
                        // Paused starts the blinking of the elapsed-time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinkTask != null) {
                                titleBlinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the seek bar and time label directly, in
                    // milliseconds as TimeFormatter formats them.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. While the service is stopped, any
                    // text is blanked unless the title already says no_track.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    setTrackTitle(stringExtra);
                } else if (!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action) && "com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        setTrackTitle(stringExtra2);
                    }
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
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True when the service has no other playlist and should be switched to the new one.
            boolean serviceOnPlaylist = true;
            if ("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left on its playlist when there is no service, or when its
                // playlist is non-null and not the same as the local playlist before the swap.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceOnPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist comes from the manager's static slot, not from the broadcast; a
                // null slot leaves the screen unchanged.
                Playlist currentPlaylist = Audio271225_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Modes are reapplied from preferences so a playlist loaded from file follows
                    // the current shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once with the reapplied modes.
                    savePlaylist();
                    if (serviceOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A service already paused on this playlist starts the time label blinking
                    // right away.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is built from resources instead; the
            // expanded broadcast finishes the job.
            if ("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same hand-over as the loaded case but without a save here, since expandPlaylist
            // asked the manager to save after expanding.
            if ("com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceOnPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio271225_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Saved broadcasts need no action; of the error statuses only ERROR_EXPANDING has a
            // visible effect, stopping the refresh indicator.
            if (!"com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zalvania.lgunafflma.Audio271225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track states in line with disk, network
     * and playback. It returns whether anything changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio271225 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.playlist;
            boolean z = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Network conditions are read once per pass and used for every track.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean onMobile = NetworkUtils.canDownload();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no row of this playlist counts as playing.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    z = false;
                    // isCancelled is checked per track so cancel(true) from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(str)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(str);
                                // A saved item stays saved only on Wi-Fi with a non-empty file
                                // name whose file exists in the cache path; otherwise its saved
                                // flag is cleared.
                                if (cacheItem.saved) {
                                    if (!(onWifi && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemSaved(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setItemSaved(str, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when the network allows it, skipping
                                // live streams and non-downloadable items.
                                if (onMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; a stopped service leaves its
                            // state as it is.
                            if (isSamePlaylist && isSameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.PLAYING);
                                    }
                                    z = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.PAUSED);
                                    z = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs; no playback states are
                    // touched.
                    int size2 = this.activity.playlist.size();
                    z = false;
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String str2 = item2.uri;
                            if (this.activity.cacheService.hasItem(str2)) {
                                CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(str2);
                                if (cacheItem2.saved) {
                                    if (!(onWifi && this.activity.cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem2.fileName)).exists())) {
                                        this.activity.cacheService.setItemSaved(str2, false);
                                        z = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem2.fileName)).exists()) {
                                        this.activity.cacheService.setItemSaved(str2, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(z);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after cancellation so a closed screen is not redrawn.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats an item for sharing: the title, then the non-empty album, artist and year in that
     * order in parentheses, then the uri for downloadable items. For example title "Song", album
     * "LP", no artist, year "1999" gives "Song (LP, 1999)". Without a title the uri alone is used;
     * the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String str2 = audioItem.album;
            String str3 = audioItem.artist;
            String str4 = audioItem.year;
            boolean z = str2 != null && str2.length() > 0;
            boolean z2 = str3 != null && str3.length() > 0;
            boolean z3 = str4 != null && str4.length() > 0;
            str = audioItem.title;
            // Commas go only between present parts, so artist "Band" alone gives "Song (Band)".
            if (z || z2 || z3) {
                str = str + " (";
                if (z) {
                    str = str + str2;
                    if (z2) {
                        str = str + ", " + str3;
                    }
                    if (z3) {
                        str = str + ", " + str4;
                    }
                } else if (z2) {
                    str = str + str3;
                    if (z3) {
                        str = str + ", " + str4;
                    }
                } else if (z3) {
                    str = str + str4;
                }
                str = str + ")";
            }
            if (audioItem.isDownloadable()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            str = audioItem.uri;
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    // Blinks the elapsed-time label while playback is paused.
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between VISIBLE (0) and INVISIBLE (4, keeping its
            // space so the layout does not jump).
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays and reposts itself only while
     * isPlaying stays true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * marks a bind call that has not been undone by onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by onServiceConnected from the binder; every use is null-checked because it is null
     * before the first connection and after onDestroy.
     */
    private AudioService audioService;

    /**
     * Connects the activity to AudioService. On connection it refreshes the controls, shares or
     * adopts the playlist, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // Restores the paused-state blink for a service that was already paused on this
            // playlist.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinkTask != null) {
                    titleBlinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // An empty service gets the local playlist without auto-play.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist2);
                    }
                }
                // The autoplay track from the launching intent takes priority over
                // startPlayPending; both are cleared once used so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cached lookup of the title view, dropped by playTrack and onStop so it is found again.
     */
    private TextView trackTitleView;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator request made before the menu existed; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; read by onPrepareDialog and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * The activity's playlist; replaced by the manager's broadcasts and, on connection, by the
     * service's instance when they are the same.
     */
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Track to auto-play from the launching intent, -1 when none.
     */
    private int autoPlayTrack = -1;

    /**
     * Content view of the track info dialog, created in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog, filled by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoDescription;

    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Whether the playlist is expanded by the manager from resources rather than built directly;
     * decides loading, saving and refresh behaviour.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the service and playlist are both ready; onCreate sets it
     * false.
     */
    private boolean startPlayPending;
    /**
     * Current phase of the blink; flipped on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted Runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ServiceHolder cacheObserver;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service switches to one cache file and preloads this playlist's own
     * cache file; a disconnect only clears the flag and the observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.preloadCache("Audio271225_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog, saved while it is showing and restored by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; saved across recreation so the lookup restarts.
     */
    AudioItem pendingItem;
    /**
     * Resource id of the app name, -1 until onCreate looks it up.
     */
    int appNameId = -1;
    /**
     * Stream uri that is not queried for stream info; volatile, so a write on one thread is seen
     * by reads on any other.
     */
    volatile String lastBadHtml;

}
