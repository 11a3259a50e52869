/*
 * Shows one audio playlist in a list with transport controls and keeps it in step with a bound
 * AudioService, which does the actual playback. User actions become intents started on the
 * service, and the service reports back through local broadcasts that AudioServiceReceiver turns
 * into seek bar, time, title and button updates. Loading, expanding and saving the playlist go
 * through Audio271170_PlaylistManager, with the list passed through its static loaded-playlist
 * holder and the outcome announced to PlaylistManagerReceiver. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local list and the service's list. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service-dependent paths
 * check audioService for null first.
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
import android.content.res.AssetManager;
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

import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and serves the adapter as both
 * row-click and context-menu listener, so taps and long presses on rows end in onItemClick,
 * onCreateContextMenu and onContextItemSelected below.
 */
public class Audio271170 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {


  /**
   * Registered with the local broadcast manager in onStart for the five service actions and
   * unregistered in onStop; each broadcast updates the transport views, and a state change also
   * redraws the list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service is bound and playing this activity's list, so
      // events about another list, including its errors, do not reach these views.
      if (!isPlaylistActive())
        return;
      if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
        intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
        // valueOf throws on a null or unknown name, so the service must send the name of a
        // PlayerState constant.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        // Each state decides which of play or pause is visible, the seek bar position and the
        // blinking time; Paused is the only state that starts the blinker, and the other three
        // stop it.
        switch (state) {
          // Preparing a track shows its title and the pause button at once and rewinds the seek
          // bar and time to zero before any position broadcast arrives.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Stopped:
            // onStop clears seekBar, so a stop that arrives before refreshPlaybackUi has run again
            // looks the view up here.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked on stop unless it already shows the no-track text, which is
            // kept so an empty selection still says so.
            if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;

          // refreshPlaybackUi reloads duration, position and title from the service and schedules
          // progressUpdater while playing.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // A pause keeps the last position on screen and signals it by blinking the current time
          // label.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so the row marks follow playback; recyclerView
        // is set in onCreate and used here without a null check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar maximum, which refreshPlaybackUi sets
          // from getDuration, and TimeFormatter renders it for the time label.
          int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text falls back to the no-track string; for example a null extra
        // shows no_track, while a real title sent while the service is Stopped is blanked by the
        // check below.
        String title = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
        if (title != null && title.length() != 0) {
          // A stopped player keeps an empty title unless nothing is selected.
          if (audioService != null
              && audioService.getState() == AudioService.PlayerState.Stopped
              && statusText != null
              && !(statusText.equals(getString(R.string.no_track))))
            title = "";
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
        // The error text replaces the title until the next state or title broadcast; a null
        // message leaves the title as it is.
        String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }


  /**
   * Handles results of Audio271170_PlaylistManager. LOADED and EXPANDED take the new list from the
   * manager's static holder, apply the stored modes, hand it to the service and redraw; NOT_LOADED
   * falls back to expanding from resources, whose result returns here as EXPANDED.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced, so it compares against the old list: true when
        // the service has no list or is playing the one shown until now, which lets the service be
        // moved to the new list below.
        boolean equivalentPlaylists = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            equivalentPlaylists = true;
          }
        }

        // Modes come from preferences rather than from the loaded file, so the user's last shuffle
        // and repeat choice wins over whatever was stored with the list.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The holder is also filled by savePlaylist and expandPlaylist in this class; null leaves
        // the current list untouched.
        Playlist newPlaylist = Audio271170_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist carries the service's current track position and player state into
          // the new list before it is displayed.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written straight back with the preferred modes applied.
          savePlaylist();
          // equivalentPlaylists can only be true when audioService was non-null above, so this
          // dereference is covered; it also hands over the list in the case where
          // syncServicePlaylist returned early.
          if (equivalentPlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // The blinking current time marks a paused service, so it is restarted once the new list
          // is in place and active.
          if (audioService != null && isPlaylistActive()) {
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Paused) {
              if (blinker != null)
                blinker.start();
            }
          }
        }
      } else if ("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager reports that it did not load the saved file, so the list is rebuilt from the
        // resource arrays instead.
        expandPlaylist();
      } else if ("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for LOADED except the list is not saved here, because expandPlaylist
        // already asks the manager to save after expanding; the refresh animation is stopped
        // afterwards.
        boolean equivalentPlaylists = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            equivalentPlaylists = true;
          }
        }

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio271170_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (equivalentPlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Stopped even when no playlist came back, so a finished expansion always ends the refresh
        // animation.
        stopRefreshAnimation();
      } else if ("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name and valueOf throws on any other string;
        // only an expansion error changes the UI, by stopping the refresh animation.
        String statusString = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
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


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Reconciles the cache service's entries for each track with the files on disk and with what the
   * audio service is doing. The activity field must be set before execute; doInBackground returns
   * whether any entry changed and onPostExecute redraws the rows if so. onStop cancels the
   * instance held in trackInfoTask.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio271170 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // Files are only looked for while NetworkUtils.isWifiConnected() is true; otherwise
        // fileExists stays false in every check below and saved entries are treated as missing.
        boolean onlyShowIfFileExists = NetworkUtils.isWifiConnected();
        // Queued downloads are started only when NetworkUtils.canDownload() allows it.
        boolean downloadQueued = NetworkUtils.canDownload();

        if (activity.audioService != null) {
          // Current-track matching only means something when this activity's list is the one being
          // played, so otherwise each item is compared with an empty item.
          boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each pass, so a cancelled task stops between items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audioUri = item.uri;
              boolean current = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(audioUri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                // A saved entry whose file cannot be confirmed loses its saved flag.
                if (cacheItem.saved) {
                  boolean fileExists = false;
                  if (onlyShowIfFileExists && activity.cacheService != null) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      String path = activity.cacheService.getCachePath(filename);
                      File file = new File(path);
                      if (file.exists())
                        fileExists = true;
                    }
                  }
                  if (!fileExists) {
                    activity.cacheService.setItemSaved(audioUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (onlyShowIfFileExists && activity.cacheService != null) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      String path = activity.cacheService.getCachePath(filename);

                      File file = new File(path);
                      if (file.exists())
                        fileExists = true;
                    }
                  }
                  if (fileExists) {
                    activity.cacheService.setItemSaved(audioUri, true);
                  } else {
                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // After the file checks the entry's state drives two more rules: queued items are
                // started, and playing or streaming marks are cleared from any item that is not
                // the current track of the active list.
                CacheItem.CacheState state = cacheItem.state;
                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                  // Only downloadable tracks that are not live streams are sent to download.
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.download(item.uri);
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!activePlaylist || !current) {
                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track of the active list then takes its mark from the service:
              // STREAMING or PLAYING while playing, PAUSED while paused, and no change otherwise;
              // this runs whether or not the item is in the cache.
              if (activePlaylist && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run, so playing, streaming and
          // queued states are left alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audioUri = item.uri;
              boolean inCache = activity.cacheService.hasItem(audioUri);
              if (inCache) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                if (cacheItem.saved) {
                  boolean fileExists = false;
                  if (onlyShowIfFileExists && activity.cacheService != null) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      String path = activity.cacheService.getCachePath(filename);
                      File file = new File(path);
                      if (file.exists())
                        fileExists = true;
                    }
                  }
                  // A confirmed saved file needs no change, so the loop moves on without setting
                  // changed.
                  if (fileExists) {
                    continue;
                  }
                  activity.cacheService.setItemSaved(audioUri, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (onlyShowIfFileExists && activity.cacheService != null) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      String path = activity.cacheService.getCachePath(filename);

                      File file = new File(path);
                      if (file.exists())
                        fileExists = true;
                    }
                  }
                  if (fileExists) {
                    activity.cacheService.setItemSaved(audioUri, true);
                  } else {
                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                  }
                } else
                  continue;

                // Reached only after one of the two updates above, so entries in other states do
                // not trigger a redraw.
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // Boxed so onPostExecute can cast the generic result back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // A cancelled task leaves the views alone even if entries were changed before cancellation.
      if (!isCancelled() && changed.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    // The title reported to analytics is the activity's own title string.
    return getString(R.string.Audio271170_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  private static String getAudioEventName() {
    // Yields audio_event: the activity type lower-cased with a suffix.
    return "Audio".toLowerCase() + "_event";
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
  protected boolean isDetailActivity() {
    return false;
  }


  @Override
  protected boolean isParentReachable() {
    // Delegates to a ParentChecker shared by all instances, asking about the material parent.
    return parentChecker.isReachable(this, "material");
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  @Override
  public final void onItemClick(int position) {
    // Row taps play the tapped track at once; negative positions are ignored.
    if (position < 0)
      return;
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }


  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry's group id is the action and its item id is the row position, which is how
    // onContextItemSelected recovers both; nothing is added for an invalid position.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the row has an item; otherwise only the generic header
        // is set.
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone entries need a telephony device, checked by isCellular; notification, alarm and
      // share depend only on their flags.
      if (ringtoneAllowed && isCellular()) {
        menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
      }
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings uses to open the system write-settings screen.
    // If the permission is now granted the remembered action resumes, with pendingSoundType
    // holding the row position; if not, the pending action is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending values must be set; they are -1 when the confirm dialog was cancelled or
        // the action already finished.
        if (pendingRequestCode != -1 && pendingSoundType != -1)
          setSoundWithPermission(pendingRequestCode, pendingSoundType);
      } else {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  @Override
  public void onClick(View v) {
    // Routes the control buttons by view id. Play, pause and stop need the bound service; previous
    // and next fall back to moving the local selection when this list is not the one playing.
    if (v == null)
      return;
    int id = v.getId();
    // Play hands this list to the service first, so pressing play on a list that is not active
    // switches the service to it, then starts from the list's current index, or 0 without a list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAudioEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When this list is playing the service moves to the previous track and reports back by
      // broadcast; otherwise only the local selection moves and the rows are redrawn.
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between its two modes and shows a toast naming the new one.
      ShuffleMode mode = getShuffleMode();
      if (mode == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a toast
      // for each.
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Handles the long-press menu built in onCreateContextMenu: the group id names the action and
    // the item id is the row position.
    int position = item.getItemId();
    // -1 is the default item id, so entries not added with a row position go to the superclass.
    if (position == -1)
      return super.onContextItemSelected(item);

    int category = item.getGroupId();
    switch (category) {
      // Track info only stores the item and opens the progress dialog; onPrepareDialog then starts
      // the loader that fills the info dialog.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Setting a sound needs WRITE_SETTINGS, asked for through the system screen when missing,
      // and then storage permission in setSoundWithPermission; the row position travels as
      // pendingSoundType.
      case TYPE_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(TYPE_RINGTONE, position);
          else
            requestWriteSettings(TYPE_RINGTONE, position);
        }
        break;

      case TYPE_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(TYPE_NOTIFICATION, position);
          else
            requestWriteSettings(TYPE_NOTIFICATION, position);
        }
        break;

      case TYPE_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(TYPE_ALARM, position);
          else
            requestWriteSettings(TYPE_ALARM, position);
        }
        break;

      case CONTEXT_MENU_SHARE_TRACK:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // describeItem builds a listening-to sentence from title, artist, album, year and,
              // for downloadable tracks, the URI.
              String message = describeItem(audioItem);
              if (message.length() == 0)
                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;

      // Download-and-play builds a play request that the cache service is given as its autoplay
      // intent: track index, player type, playlist id, manager prefix, title and a second
      // PendingIntent that reloads the playlist file.
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Separate IdGenerator request codes keep the play and load PendingIntents from
            // matching earlier ones, which flag 0 would return unchanged with their old extras.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
                Audio271170_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
            Intent loadIntent = Audio271170_PlaylistManager.createLoadIntent(this, "Audio271170_playlist.json");
            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // A null PendingIntent is reported to the user as the audio service being unavailable.
            if (playPendingIntent != null) {
              // When the cache service is bound the download starts directly; otherwise the same
              // request goes to AudioCacheService as a DOWNLOAD intent with the autoplay extras.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAudioEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD_TRACK:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Live streams and non-downloadable items are skipped without a message.
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;

      case CONTEXT_MENU_CANCEL_TRACK:
        // Cancelling needs the bound cache service; there is no intent route as there is for
        // download and delete.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case CONTEXT_MENU_DELETE_TRACK:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deleting removes the cached copy through the bound service or, when not bound,
            // through a DELETE intent.
            if (cacheService != null) {
              cacheService.deleteCache(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      case CONTEXT_MENU_PAUSE_TRACK:
        // Pause acts only when the row is the current track of the list the service is playing;
        // startIndex and autoplay are reset before the request is sent.
        if (audioService != null && playlist != null) {
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          if (sameList && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case CONTEXT_MENU_STOP_TRACK:
        // Same rule as pause: only the current track of the active list can be stopped from its
        // row.
        if (audioService != null && playlist != null) {
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          if (sameList && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case CONTEXT_MENU_REWIND_TRACK:
        // Rewind seeks the service to zero and clears saved progress for the current track of the
        // active list; for any other row only the saved progress in the cache is cleared. Rows are
        // redrawn only if something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          if (sameList && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXT_MENU_PLAY_TRACK_AT_SPECIFIC_TIME:
      case CONTEXT_MENU_PLAY_TRACK_NOW:
        // Both entries play the row now, the same as tapping it.
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every handled action consumes the selection.
    return true;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up views and controls, restores track-info and refresh state after a recreate, then
    // obtains the playlist: from the manager when the list can be expanded, or built directly from
    // resource arrays when it cannot.
    super.onCreate(savedInstanceState);

    // All receivers in this activity use this local manager, so their broadcasts stay inside the
    // app.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio271170_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // setInflatedId(-1), which is View.NO_ID, lets the inflated layout keep the id it already
      // has.
      controlsStub.setInflatedId(-1);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle them;
    // the other buttons only need the click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // recyclerView must exist in the audio_main layout; later code uses it without null checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppUtils.getAppNameId(this);
    }

    // requestLoad records that the activity is being recreated while track info was shown or being
    // fetched; it later selects 0 instead of a day as the playlist's maximum age.
    boolean requestLoad;
    if (savedInstanceState != null) {
      requestLoad = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
      showingTrackInfo = requestLoad;
      lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_HTML);

      // A stored item means info was still loading, so it counts as a pending request.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
      if (trackInfoItem != null)
        requestLoad = true;

      trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);

      // The restored title text is shown at once so it survives rotation.
      statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      refreshPending = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY);
      refreshAvailable = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
    } else {
      requestLoad = false;
    }

    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, so a recreate does not play the track again; -1
    // means none.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // If the manager is not already loading or expanding, the list is loaded from its saved file
    // when expandable or built in place from the resource arrays; otherwise the running job's
    // broadcast brings it.
    if (!Audio271170_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio271170_track_types,
          R.array.Audio271170_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;
        // 86400000 ms is 24 hours; a fresh start passes that as the maximum age, while a recreate
        // with track info pending passes 0.
        long maxAge = 0L;
        if (!showingTrackInfo && !requestLoad)
          maxAge = 86400000L;
        loadPlaylistIfStale(maxAge);
      } else {
        // The non-expandable list is built synchronously with the stored shuffle and repeat modes
        // and this class's name as playlist id, and shown immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271170/playlist_754182_544913_271170";
        Playlist.PlaylistExpander loaded = expander.fromResources(this,
            R.array.Audio271170_track_files,
            R.array.Audio271170_track_titles,
            R.array.Audio271170_track_descriptions,
            R.array.Audio271170_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.playlistId = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // While the manager is busy, the expandable flags are recomputed only on a fresh start,
      // since a recreate restored them from the bundle.
      if (savedInstanceState == null) {
        refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio271170_track_types,
            R.array.Audio271170_track_files);
      }
      // Resumes the refresh animation if an expansion is still running; before the menu exists
      // startRefreshAnimation only marks it pending.
      if (Audio271170_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    // Rotation is kept only when a display is available and stays -1 otherwise.
    if (display != null)
      rotation = display.getRotation();

    // -1 asks applyThemeColors to take colours from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyThemeColors(-1);
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    // Creates the two managed dialogs: an indeterminate progress dialog shown while track info
    // loads, and the info dialog whose view is kept in trackInfoView for onPrepareDialog to fill.
    final Dialog dialog;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running loader and forgets the item;
            // removeDialog discards the dialog so the next showDialog creates it again.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;

      case DIALOG_SHOW_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Closing the info dialog either way clears showingTrackInfo, so a later recreate
                // does not treat it as open.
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

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is shown as an always-visible action when allowed and removed otherwise.
    if (showShare) {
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

    // The refresh item is kept only for expandable lists, so its action view can show loading.
    if (refreshAvailable) {
      refreshItem = menu.findItem(R.id.refresh);
      // A refresh that started before the menu existed is shown now.
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }


  @Override
  protected void onDestroy() {
    // Stops any running track-info loader and drops the service reference; unbinding already
    // happened in onStop.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Mode entries set result to false so the superclass also processes them, and unhandled ids go
    // to the superclass.
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The scroll position is saved first because refreshList restores it after the expanded
        // list arrives.
        savePlaybackPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.repeat_mode_off:
        // Repeat entries need a playlist; without one they fall through to the superclass.
        if (playlist != null)
          setRepeatMode(RepeatMode.OFF, null);
        else
          result = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        else
          result = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        else
          result = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.share:
        // The share text prefers the service's now-playing title plus the URI of a downloadable
        // current item, then the local current item, and otherwise names the app. For example
        // title Song with a downloadable item gives the listening_to text for Song, a space and
        // the URI.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no-track text is not a real title and is left out.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isDownloadable()) {
            if (message.length() > 0)
              message += " ";
            message += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = describeItem(audioItem);
        }

        if (message.length() == 0)
          message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;

      default:
        result = false;
        break;
    }

    // A true answer from the superclass is returned directly; otherwise the result stays false.
    if (!result) {
      result = super.onOptionsItemSelected(item);
      if (result)
        return true;
    }

    return result;
  }


  @Override
  protected void onPause() {
    // Saves the scroll position and current track each time the activity leaves the foreground.
    super.onPause();
    savePlaybackPosition();

    // onRetainCustomNonConfigurationInstance sets this flag again during a configuration change.
    retainedForConfigChange = false;
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills dialogs just before each show. The info dialog shows each field with its heading and
    // divider, or hides all three when empty; the progress dialog starts the loader suited to the
    // item.
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_SHOW_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (v != null) {
          String title = trackInfoTitle;
          // A missing title shows a dedicated message rather than an empty line.
          if (title == null || title.length() == 0)
            title = getString(R.string.track_has_no_title);
          v.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (v != null) {
            v.setText(trackInfoArtist);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (v != null)
            v.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        v = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (v != null) {
            v.setText(trackInfoAlbum);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (v != null)
            v.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        v = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (v != null) {
            v.setText(trackInfoYear);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (v != null)
            v.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (v != null) {
            v.setText(trackInfoShoutcast);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (v != null)
            v.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        v = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (v != null) {
            v.setText(trackInfoDescription);
            v.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the text is laid out, restoring the offset
              // saved in onSaveInstanceState.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (v != null)
            v.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams are queried unless their URI equals lastBadHtml, in which case empty info is
      // shown directly; assets are read through a file descriptor and other items through
      // FileMetadataTask. Each task reports through the processor made for the item.
      AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String url = audioItem.uri;
          // lastBadHtml is restored from the bundle, so a stream stored there is still skipped
          // after a recreate.
          if (isDifferentHtml(url)) {
            trackInfoItem = audioItem;
            Audio271170$16 processor = new Audio271170$16(this, audioItem);
            StreamInfoTask metadataTask = new StreamInfoTask(processor);
            trackInfoLoader = metadataTask;
            metadataTask.execute(new String[]{audioItem.uri});
          } else {
            TrackInfo2 loadResult = TrackInfo2.empty();
            showTrackInfo(audioItem, loadResult);
          }
        } else {
          String uri = audioItem.uri;
          trackInfoItem = audioItem;
          Audio271170$17 processor = new Audio271170$17(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask artworkTask = new AssetInfoTask(processor);
            trackInfoLoader = artworkTask;
            try {
              AssetFileDescriptor fd = null;
              AssetManager assetManager = getAssets();
              String filename = uri;
              // Asset tracks are opened under the playlist's folder when one is set; for example
              // folder music and file a.mp3 give music/a.mp3.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder))
                filename = folder + "/" + filename;
              fd = assetManager.openFd(filename);
              artworkTask.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              // If the asset cannot be opened the load is abandoned, its state cleared and a
              // runnable for the item posted to the handler.
              e.printStackTrace();
              trackInfoLoader = null;
              trackInfoItem = null;
              if (handler != null)
                handler.post(new Audio271170$18(this, audioItem));
            }
          } else {
            FileMetadataTask remoteInfoTask = new FileMetadataTask(processor);
            trackInfoLoader = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // With no item to load, a runnable is posted to the handler instead of starting a task.
        if (handler != null) {
          handler.post(new Audio271170$19(this));
        }
      }
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the sub-menu entries matching the stored shuffle and repeat modes before the menu is
    // shown; repeat defaults to the off entry.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu sub = shuffleModeItem.getSubMenu();
      if (sub != null) {
        int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = sub.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu sub = repeatModeItem.getSubMenu();
      if (sub != null) {
        int itemId = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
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
        MenuItem item = sub.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes here are the TYPE_* values passed to requestPermissions in
    // setSoundWithPermission; each is mapped to the matching RingtoneManager type, and
    // pendingSoundType holds the row. The pending pair is cleared afterwards whatever the result.
    switch (requestCode) {
      case TYPE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case TYPE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case TYPE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingSoundType = -1;
  }


  @Override
  protected void onRestart() {
    super.onRestart();

    // When returning to an expandable list, the manager's last status decides: after an expansion
    // the list is expanded again, after a save it is reloaded with a day as maximum age.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio271170_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainedForConfigChange = true;

    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Stores the track-info state and refresh flags that onCreate reads back; the dialog's scroll
    // offset is read from the live view only while it is showing.
    super.onSaveInstanceState(bundle);

    if (trackInfoItem != null) {
      bundle.putParcelable(TAG_GETTING_TRACK_INFO, trackInfoItem);
    }

    bundle.putString(TAG_LAST_BAD_HTML, lastBadHtml);
    bundle.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    bundle.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
    bundle.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
    bundle.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
    bundle.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
    bundle.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    bundle.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    bundle.putBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
    bundle.putBoolean(TAG_NEED_REFRESH_ACTION, refreshAvailable);
    bundle.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    bundle.putString(TAG_STATUS_TEXT, statusText);
  }


  @Override
  protected void onStart() {
    super.onStart();

    // Binds the audio service unless already bound or binding, registers the three local receivers
    // if not registered, then draws the controls, which show the idle state until
    // onServiceConnected runs.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding prevents a second bind while the first is pending; onServiceConnected then
    // sets serviceBound.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.zalvania.lgunafflma.audio.action.START",
          null,
          this,
          AudioService.class);
      bindIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    // The null checks keep each receiver from being registered twice; onStop unregisters and
    // clears them.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
      filter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalvania.lgunafflma.Audio271170.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    refreshPlaybackUi();
  }


  @Override
  protected void onStop() {
    super.onStop();

    // Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
    // cancels the cache sync task, unbinds and unregisters the receivers.
    if (playlistExpandable && !Audio271170_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are cleared so they are looked up again; a null titleView also makes
    // refreshPlaybackUi rewrite the title.
    titleView = null;
    seekBar = null;
    // onServiceConnected starts the blinking again after the next bind if still paused.
    stopBlinking();
    stopRefreshAnimation();
  }


  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    // A swatch of -1 means none, so the controls keep their background; applyThemeColors then
    // falls back to the theme for -1.
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(accentSwatch);
  }


  @Override
  protected void onUserLeaveHint() {
  }


  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }


  private static boolean eventsEnabled = true;
  /**
   * Shared by all instances and used by isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last text passed to setTrackTitle, also saved in the bundle; several checks compare it with
   * the no-track string.
   */
  private String statusText;
  private int toolbarColor;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 until onCreate looks the app name resource up; used in share texts.
   */
  int appNameId = -1;

  /**
   * serviceBinding is true from bindService until onStop; serviceBound is true from
   * onServiceConnected until disconnect or onStop.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;

  /**
   * Set in onServiceConnected and cleared in onDestroy; null until the first bind completes.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioReceiver;

  private boolean cacheServiceBound;
  /**
   * Filled by cacheConnection; download and delete actions fall back to AudioCacheService intents
   * while it is null.
   */
  private AudioCacheService cacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private ServiceHolder cacheListener;

  /**
   * Holds the CacheSyncTask; onStop cancels it.
   */
  private CacheSyncTask trackInfoTask;

  /**
   * These flags gate both the context-menu entries and their handlers.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShare = true;

  /**
   * Context-menu group ids; they must stay distinct from each other and from the TYPE_* ids 1 to
   * 3, since onContextItemSelected switches on the group alone.
   */
  private static final int CONTEXT_MENU_SHARE_TRACK = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
  private static final int CONTEXT_MENU_CANCEL_TRACK = 13;
  private static final int CONTEXT_MENU_DELETE_TRACK = 19;
  private static final int CONTEXT_MENU_PLAY_TRACK_AT_SPECIFIC_TIME = 15;
  private static final int CONTEXT_MENU_PLAY_TRACK_NOW = 14;
  private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
  private static final int CONTEXT_MENU_STOP_TRACK = 17;
  private static final int CONTEXT_MENU_REWIND_TRACK = 18;

  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate.
   */
  private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String TAG_LAST_BAD_HTML = "LastBad7Html";
  private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String TAG_STATUS_TEXT = "StatusText";

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Starting tints; applyThemeColors, called from onCreate, replaces both.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Looked up lazily and cleared in onStop; the setters find them again when null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private void stopRefreshAnimation() {
    // Collapses the refresh item's action view and clears the pending flag so onCreateOptionsMenu
    // does not restart it.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }


  private void updatePlayPauseButtons(boolean isPlaying) {

    // Pause is shown only when playing and this list is the active one, so a service playing
    // another list still shows play here; the two buttons always swap.
    boolean visible = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  private void updateRepeatIndicator(RepeatMode repeatMode) {

    // Sets the repeat icon and tint: the repeat-one icon for ONE_TRACK, the plain icon in the
    // active colour for ALL_TRACKS, and the plain icon in the inactive colour otherwise.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator == null)
      return;

    switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }


  private void setRepeatMode(RepeatMode repeatMode, String message) {
    // Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
    // the REPEAT_MODE preference that getRepeatMode reads. Callers pass null when no toast is
    // wanted.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    int res = R.drawable.ic_shuffle_black_24dp;
    int color;
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(res));
          color = inactiveColor;
          break;
        // SHUFFLE only changes the tint and keeps whatever drawable is already set.
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(res));
          color = inactiveColor;
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }


  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    // Applies a shuffle mode to the local list and the service's list, updates the indicator and
    // stores it under PLAYLIST_MODE; turning shuffle on reshuffles the lists.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when there is no local list or it does not match it,
        // so a list matching the one shuffled above is not shuffled a second time.
        boolean shouldShuffle = false;
        if (playlist == null)
          shouldShuffle = true;
        else if (!servicePlaylist.matches(playlist))
          shouldShuffle = true;
        if (shouldShuffle)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  private boolean isCellular() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // True when the device reports a phone type, and also when no TelephonyManager is available.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from Android 6.0 (M); before that there is no runtime check,
    // so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }


  private int rotation = -1;

  private int autoPlayTrack = -1;


  private void loadPlaylistIfStale(long maxAgeMillis) {
    // Asks the manager to load the saved list with the given maximum age in milliseconds; the
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.LOAD",
        null,
        this,
        Audio271170_PlaylistManager.class);

    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271170_playlist.json");
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(serviceIntent);
  }


  private boolean isPlaylistActive() {
    // This activity's list counts as active only when the bound service holds a list that isSameAs
    // it.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }


  private void refreshPlaybackUi() {
    // Redraws the seek bar, times, title and buttons from the service. When this list is active
    // the seek bar gets the duration as maximum and the position as progress, and a once-a-second
    // updater runs while playing; otherwise everything shows the idle state.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when no title view is cached yet or nothing
          // real is shown, so an error or other text set earlier is kept.
          if (titleView == null || statusText == null || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          // -1 means no position yet and is shown as 0:00; a -1 duration likewise shows 0:00 as
          // total.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration == -1) {
            setTotalTime("0:00");
          } else {
            setTotalTime(TimeFormatter.format(duration));
          }

          if (audioService.isPlaying()) {
            // progressUpdater reposts itself every 1000 ms while the service keeps playing.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so progress set by broadcasts or the updater does not feed
            // back into the service; a drag while another list plays moves just the label.
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }


  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int res;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        res = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        res = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        res = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(res);
  }


  private void setTrackTitle(String text) {
    // statusText is updated even when the view cannot be found, so the text is still saved and
    // compared.
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(text);
    }
  }


  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }


  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }


  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  AudioItem trackInfoItem;
  private Playlist playlist;

  MetadataTask trackInfoLoader;

  volatile String lastBadHtml;


  private RepeatMode getRepeatMode() {
    // A stored REPEAT_MODE name wins, OFF when the key is absent, and valueOf throws on an unknown
    // stored name; the playlist, service and OFF fallbacks apply only when no preferences object
    // is returned.
    SharedPreferences prefs = getPrefs();
    RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    if (repeatMode == null) {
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


  private ShuffleMode getShuffleMode() {
    // Same rule as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
    SharedPreferences prefs = getPrefs();
    ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }


  private SharedPreferences getPrefs() {
    // Modes go to this named file, while scroll position uses the activity's own getPreferences
    // file.
    return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);
  }


  private void savePlaybackPosition() {
    // Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
    // state and current track; refreshList scrolls back to listIndex.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * The pending sound action while permissions are asked for: the TYPE_* code and the row
   * position, both -1 when none.
   */
  private int pendingRequestCode = -1;
  private int pendingSoundType = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;


  private void setSoundWithPermission(int requestCode, int position) {
    // Remembers the action first so the permission callbacks can finish it; shows a rationale
    // dialog when the system asks for one, otherwise requests directly with the TYPE_* code as
    // request code; with permission already granted it sets the sound at once and clears the
    // pending pair.
    int permission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    pendingRequestCode = requestCode;
    pendingSoundType = position;

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the remembered TYPE_* value, which
                    // onRequestPermissionsResult maps back to a sound type.
                    ActivityCompat.requestPermissions(Audio271170.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Audio271170.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      switch (requestCode) {
        case TYPE_RINGTONE:
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
          break;
        case TYPE_NOTIFICATION:
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case TYPE_ALARM:
          setRingtoneOfType(pendingSoundType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingSoundType = -1;
    }
  }


  private void requestWriteSettings(int requestCode, int position) {
    // Asks the user to grant WRITE_SETTINGS on the system screen for this package; the return
    // lands in onActivityResult with request code 50, which resumes the remembered action, while
    // declining or cancelling clears it.
    pendingRequestCode = requestCode;
    pendingSoundType = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingSoundType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingSoundType = -1;
          }
        });
  }


  private void setRingtoneOfType(int position, int type) {
    // Sends the track at the given row to SetRingtoneService as the given RingtoneManager type.
    // Needs mounted external storage and a valid row; live streams are refused, and so is a
    // ringtone on a device without telephony, each with a toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            boolean cellular = isCellular();
            if (!cellular && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
              serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
              startService(serviceIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }


  /**
   * True when the track resources describe a list the manager can expand; decides between manager
   * loading and building in place.
   */
  private boolean playlistExpandable;


  private void expandPlaylist() {
    // Asks the manager to rebuild the list from the resource arrays and save it to the playlist
    // file, with the result coming back as PLAYLIST_EXPANDED; the holder first gets a list built
    // with this list's key, modes and id.
    Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio271170_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio271170/playlist_754182_544913_271170";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio271170_PlaylistManager.setLoadedPlaylist(expander.build());

    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271170_track_files);
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271170_track_titles);
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271170_track_descriptions);
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271170_track_types);
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271170_playlist.json");
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(serviceIntent);
    startRefreshAnimation();
  }


  private void savePlaylist() {
    // Puts the current list in the manager's holder and asks it to write the list to the playlist
    // file.
    Intent serviceIntent = new Intent("com.zalvania.lgunafflma.Audio271170.PlaylistManager.action.SAVE",
        null,
        this,
        Audio271170_PlaylistManager.class);
    serviceIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271170_playlist.json");
    Audio271170_PlaylistManager.setLoadedPlaylist(playlist);
    startService(serviceIntent);
  }


  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by its which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }


  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean refreshAvailable;

  boolean showingTrackInfo;

  private void startRefreshAnimation() {
    // Shows loading on the refresh item or, before the options menu exists, sets refreshPending so
    // onCreateOptionsMenu starts it.
    boolean startProgressWhenActionReady = true;
    if (refreshItem != null) {
      startProgressWhenActionReady = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    this.refreshPending = startProgressWhenActionReady;
  }


  private void refreshList() {
    // Shows the current list, creating the adapter on first use, scrolls to the saved row and then
    // handles a pending autoplay once the service is bound.
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271170);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // listIndex is written by savePlaybackPosition and read as 0 when never saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
        // A requested track plays only while the service is stopped or is paused on another
        // list. The request is dropped in every case.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!pendingAutoPlay) {
        return;
      } else {
        // pendingAutoPlay plays from the first track under the same conditions as a requested
        // track.
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped()) {
          playTrackAt(0);
        } else if (audioService.isPaused() && !playlistsMatch) {
          playTrackAt(0);
        }
      }
      // Cleared after either autoplay branch, whether or not a track started.
      pendingAutoPlay = false;
    }
  }


  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's own index is trusted only while it still points at the item the
          // service reports as current in the new list. Otherwise that item is looked up there,
          // first as an item and then by URI, and -1 means it was not found.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state so rows can show it.
        newPlaylist.playerState = audioService.getState();
      }
      // Unless the early return above applied, the service ends up holding the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }


  private boolean retainedForConfigChange;
  private boolean pendingAutoPlay;


  private String describeItem(AudioItem audioItem) {
    // Builds the share text for one item. For title Song, artist A and year 1999 the inner text is
    // Song (A, 1999); a downloadable item adds a space and its URI, and an item without title uses
    // its URI. The result is wrapped in the listening_to string.
    String description = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        boolean hasArtist = artist != null && artist.length() > 0;

        String album = audioItem.album;
        boolean hasAlbum = album != null && album.length() > 0;

        String year = audioItem.year;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          description = title + " (";

          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }

          description += ")";
        } else {
          description = title;
        }

        if (audioItem.isDownloadable()) {
          if (description.length() > 0)
            description += " ";
          description += audioItem.uri;
        }
      } else {
        String filename = audioItem.uri;
        if (filename != null && filename.length() > 0) {
          description = audioItem.uri;
        }
      }
    }
    description = getString(R.string.listening_to, description);
    return description;
  }


  private static final int DIALOG_SHOW_TRACK_INFO = 2;

  /**
   * Sound kinds used as context-menu group ids and permission request codes; setRingtoneOfType
   * receives the RingtoneManager type instead.
   */
  private static final int TYPE_RINGTONE = 0x0001;
  private static final int TYPE_NOTIFICATION = 0x0002;
  private static final int TYPE_ALARM = 0x0003;


  private void playTrackAt(int position) {
    // Selects the row in the local list, hands the list to the service and starts playing that
    // index; without an adapter item at the position or a bound service nothing is sent.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, so the position is a row index of the displayed list.
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing titleView makes the next refreshPlaybackUi take the title from the service.
        titleView = null;
        // If not bound yet, the play intent is also used to bind, and onServiceConnected then
        // redraws the controls.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }


  /**
   * On connect, keeps the service reference, redraws the controls, then reconciles lists: an empty
   * service receives this list, and a service holding an equal list has its list adopted here so
   * both use one object. Pending autoplay runs last.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isPlaylistActive()) {
        AudioService.PlayerState state = audioService.getState();
        // A service that is already paused on this list shows the blinking time right after
        // binding.
        if (state == AudioService.PlayerState.Paused) {
          if (blinker != null)
            blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A track requested by the launching intent wins over the plain pending autoplay, which
        // starts the first track.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators are redrawn from the stored modes once the service is known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Selects the shared cache file and preloads this activity's cache file once the cache
      // service connects.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.preloadCache("Audio271170_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Also drops the cache listener.
      cacheListener = null;
    }
  };

  View trackInfoView;

  int trackInfoScrollY;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;


  private void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 result) {
    // Turns stream metadata into the info dialog's fields. With data, the title gets the current
    // song after a blank line and the stream section lists online status, listeners, peak, maximum
    // and bitrate; without, only the item's title is used. Artist, album and year are emptied for
    // streams.
    String shoutcastInfo;
    // TrackInfo2.empty() is compared by reference, so only that exact instance counts as having no
    // data.
    if (result != null && result != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0
          ? audioItem.title + newline + newline + result.getSongTitle()
          : audioItem.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(result.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      trackInfoTitle = audioItem.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }


  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
    // Clears the loader state at once and posts the dialog swap to the handler created with the
    // activity, so the dialog work runs on the main thread whatever thread calls this.
    trackInfoLoader = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info is stored and the info dialog shown,
          // with the scroll offset reset to the top.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setStreamTrackInfo(audioItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isDifferentHtml(audioItem.uri);
        }
      });
    }
  }


  /**
   * Ticks once a second while the service plays, moving the seek bar and time, and stops
   * rescheduling when playback ends, the service is gone or the seek bar is cleared.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;

      if (seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible, producing the paused
   * blink.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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

  private boolean blinkVisible = false;

  /**
   * Created with the activity, so runnables posted to it run on the main thread.
   */
  private final Handler handler = new Handler();


  private void stopBlinking() {
    // Does nothing until currentTimeView has been looked up; otherwise stops the timer and leaves
    // the time visible.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }


  private void applyThemeColors(int toolbarTextColor) {
    // Derives the active tint from the given colour or, for -1, from the toolbar theme's primary
    // colour, and the inactive tint from the theme's secondary colour; controls and times use the
    // active tint, the shuffle and repeat indicators the inactive one until their own updates.
    if (toolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        activeColor = toolbarTextColor;
      }
    } else {
      activeColor = toolbarTextColor;
    }
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(activeColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(activeColor);
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(activeColor);
  }


  private boolean isDifferentHtml(String html) {
    // True for any non-null URI other than lastBadHtml; null counts as not different.
    return (html != null && !html.equals(lastBadHtml));
  }


  private void showToast(String message) {
    // Reuses one Toast so a new message replaces the one on screen instead of queueing behind it.
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
}
