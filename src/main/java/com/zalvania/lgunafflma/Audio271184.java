/*
 * Shows one audio playlist as a scrolling list with player controls, and drives a bound
 * AudioService from it. The list is either built at once from resource arrays or, when those
 * arrays need expanding, loaded, expanded and saved by the Audio271184_PlaylistManager service.
 * That service hands lists over through its static setLoadedPlaylist and getLoadedPlaylist and
 * reports back by local broadcast to PlaylistManagerReceiver. onStart binds the player and
 * registers the receivers, onStop saves, unbinds and unregisters them, and broadcast updates from
 * the player are ignored unless isActivePlaylist holds. Shuffle and repeat modes persist in a
 * named preference file and are pushed to both this screen's list and the service's. A per-row
 * context menu opens a track info dialog fed by background fetches, sets a track as ringtone,
 * notification or alarm sound after a permission flow, shares it, and drives downloads through
 * AudioCacheService.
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

import com.zalvania.lgunafflma.CacheItem.CacheState;
import com.zalvania.lgunafflma.Playlist.AdvanceReason;
import com.zalvania.lgunafflma.Playlist.PlaylistExpander;
import com.zalvania.lgunafflma.Playlist.ExpandMode;
import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter, so refreshList builds the adapter with this activity
 * passed in both roles.
 */
public class Audio271184 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sDefaultEnabled = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the key
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text put on the title view, kept even when the view is missing. updatePlayerControls and
   * the receivers compare it with the no_track string, and it is saved and restored across
   * recreation.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy. The bind is asynchronous, so nearly every
   * control path tests it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Only set once cacheConnection connects. The download, delete and progress paths either call it
   * directly or, when it is null, send the same request to AudioCacheService as an intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * State of the track info dialog (id 2) and its progress dialog (id 3). fillTrackInfo writes the
   * strings, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them and the
   * scroll offset across recreation, so a rotated screen can show the same dialog again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; onSaveInstanceState saves it, and its presence in
   * onCreate marks the track info as being restored.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata fetch, whichever of the three task kinds onPrepareDialog chose; the
   * progress dialog's cancel listener and onDestroy cancel it.
   */
  MetadataTask trackInfoTask;
  /**
   * Volatile, so a write made by the fetch callback on any thread is seen by the next read. It
   * holds the string passed to onError, which isNewHtml compares with a stream's uri to skip a
   * refetch.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that the playlist manager must expand; it
   * decides whether onRestart reloads, onStop saves, and onCreate loads through the manager.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played as soon as both the playlist and the bound service are
   * present; it is cleared once that has been tried.
   */
  private boolean playFirstTrack;
  private boolean retainedForConfigChange;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a refresh animation is asked for before the options menu has created refreshItem;
   * onCreateOptionsMenu replays it. Saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh entry stays in the options menu; set for expandable playlists
   * only.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should be visible; its two dismiss listeners clear it, so a
   * recreated screen does not show a dialog the user already closed.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It can be a separate object from the service's list even when
   * isSameAs reports them equal; onServiceConnected then adopts the service's instance so both
   * share one current index.
   */
  private Playlist playlist;
  private ServiceHolder playerSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once in onCreate and used for the share text when no track label is available.
   */
  int appNameId = -1;
  /**
   * Together with pendingPosition this holds a set-sound request across the write-settings and
   * storage permission round trips; -1 in both means nothing is pending. The type here is the menu
   * group (1 ringtone, 2 notification, 3 alarm), not the sound type passed to setSound.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused so a new message replaces the text of the toast already showing instead of queueing
   * another one.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyColors once the toolbar theme or swatch is known. The
   * indicators are tinted with inactiveColor for off states and activeColor for on states.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * playerBinding stops onStart and playTrack from starting a second bind while one is pending;
   * onStop resets both flags after unbinding.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuItemEnabled = true;
  /**
   * Phase of the blink: each tick shows the time view when true, hides it when false, then flips,
   * so the view alternates on every tick.
   */
  private boolean titleVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed by
   * whichever of onServiceConnected or refreshList first sees both the playlist and the bound
   * service, and reset to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;
  /**
   * Handles the bind to AudioService: it stores the service, refreshes the controls, reconciles
   * the two playlists, and then runs any pending autoplay request.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is reached through the binder's serviceReference; the checks below still test
      // it for null before using it.
      Audio271184.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio271184.this.playerBound = true;
      Audio271184.this.updatePlayerControls();
      // A paused session of this same list restarts the blinking time display that onStop stopped.
      if ((Audio271184.this.audioService != null) && (Audio271184.this.isActivePlaylist()) && (Audio271184.this.audioService.getState() == AudioService.PlayerState.Paused)) {
        Audio271184.this.startBlinking();
      }
      if ((Audio271184.this.playlist != null) && (Audio271184.this.audioService != null))
      {
        Playlist servicePlaylist = Audio271184.this.audioService.getPlaylist();
        // A non-empty service list that isSameAs this one is adopted, so the screen and the player
        // share one instance. A non-empty but different list is left alone, since it belongs to
        // other playback.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio271184.this.playlist.isSameAs(servicePlaylist))
          {
            Audio271184.this.playlist = servicePlaylist;
            Audio271184.this.audioService.startIndex = 0;
            Audio271184.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio271184.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // With no list or an empty one in the service, this screen's list is installed, autoplay
          // is switched off and startIndex set to 0 before any explicit play request below.
          Audio271184.this.audioService.setPlaylist(Audio271184.this.playlist);
          Audio271184.this.audioService.startIndex = 0;
          Audio271184.this.audioService.setAutoPlay(false);
        }
        // An explicit track request wins over playFirstTrack. Both flags are cleared afterwards,
        // so a later reconnect does not replay the track.
        if (Audio271184.this.autoPlayTrack >= 0)
        {
          Audio271184.this.playTrack(Audio271184.this.autoPlayTrack);
          Audio271184.this.autoPlayTrack = -1;
          Audio271184.this.playFirstTrack = false;
        }
        else if (Audio271184.this.playFirstTrack)
        {
          Audio271184.this.playTrack(0);
          Audio271184.this.playFirstTrack = false;
        }
      }
      Audio271184.this.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio271184.this.playerBound = false;
    }
  };
  /**
   * On connect it sets the cache service's cache file to audio_cache.dat and then preloads this
   * screen's own cache file, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio271184.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio271184.this.cacheBound = true;
      Audio271184.this.audioCacheService.switchCache("audio_cache.dat");
      Audio271184.this.audioCacheService.preloadCache("Audio271184_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio271184.this.cacheBound = false;
      Audio271184.this.playerSession = null;
    }
  };
  // Toggles the current time view while playback is paused.
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The time view is looked up lazily by setCurrentTimeText, so before that first lookup there
      // is nothing to blink and the phase is not flipped.
      if (Audio271184.this.currentTimeView != null)
      {
        if (Audio271184.this.titleVisible) {
          Audio271184.this.currentTimeView.setVisibility(0);
        } else {
          Audio271184.this.currentTimeView.setVisibility(4);
        }
        Audio271184.this.titleVisible = !Audio271184.this.titleVisible;
      }
    }
  });
  /**
   * Polls the service's position once a second. Each run reposts itself only while the service is
   * playing, so a pause or stop ends the loop without an explicit removal; updatePlayerControls
   * posts the first run.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio271184.this.audioService != null)
      {
        if (Audio271184.this.seekBar != null)
        {
          int position = Audio271184.this.audioService.getPosition();
          // getPosition returns -1 when there is no position; the label then reads 0:00 instead of
          // formatting -1.
          if (position != -1)
          {
            Audio271184.this.seekBar.setProgress(position);
            Audio271184.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio271184.this.seekBar.setProgress(position);
            Audio271184.this.setCurrentTimeText("0:00");
          }
          if (Audio271184.this.audioService.isPlaying()) {
            Audio271184.this.seekBar.postDelayed(Audio271184.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item: the title with whichever of artist, album and year exist
   * in brackets, plus the uri for downloadable items, or the uri alone when there is no title. The
   * result is always wrapped in the listening_to string, even when the label is empty.
   */
  private String buildTrackLabel(AudioItem audioItem)
  {
    String label = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Worked examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B"
        // with year "1999" gives "Song (B, 1999)"; year alone gives "Song (1999)"; with none of
        // the three the title stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        label = audioItem.isDownloadable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * WRITE_EXTERNAL_STORAGE is needed before handing the track to setSound. When it is missing, the
   * request is asked for with the menu type as request code, so onRequestPermissionsResult can
   * finish the job. Menu types 1, 2 and 3 map to sound types 1, 2 and 4.
   */
  private void setSoundWithPermission(int type, int position)
  {
    this.pendingType = type;
    this.pendingPosition = position;
    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; anything
    // else goes through the request flow.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the system says a rationale should be shown, the request waits behind a confirm
      // dialog, and the pending pair stays set until the user answers.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              // -1 is the positive button: the request goes out with pendingType as its request
              // code. The negative button (-2) and any other value drop the pending request.
              case -1:
                ActivityCompat.requestPermissions(Audio271184.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio271184.this.pendingType);
                break;
              case -2:
              default:
                Audio271184.this.pendingType = -1;
                Audio271184.this.pendingPosition = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              Audio271184.this.pendingType = -1;
              Audio271184.this.pendingPosition = -1;
            }
          });
        return;
      }
      // No rationale needed, so the system dialog is asked for at once; the pending pair stays set
      // for the result callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type)
    {
    case 1:
      setSound(position, 1);
      break;
    case 2:
      setSound(position, 2);
      break;
    case 3:
      setSound(position, 4);
      break;
    default:
      break;
    }
    // Reached only when the permission was already held, so the pending pair is cleared here
    // rather than in onRequestPermissionsResult.
    this.pendingType = -1;
    this.pendingPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
   * MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours) or 0. The answer arrives as a LOADED or
   * NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent localIntent = new Intent("com.zalvania.lgunafflma.Audio271184.PlaylistManager.action.LOAD", null, this, Audio271184_PlaylistManager.class);
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271184_playlist.json");
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(localIntent);
  }

  /**
   * result is compared with TrackInfo2.empty() by reference; only a real result adds the fetched
   * title and the status, listener and bitrate lines. For example, title "Radio" and fetched title
   * "Live" give "Radio", a blank line, then "Live". Artist, album and year come from a file's
   * tags; without them those sections stay hidden in the dialog.
   */
  private void fillTrackInfo(AudioItem audioItem, TrackInfo2 result, TrackInfo tags)
  {
    String shoutcastText;
    if ((result != null) && (result != TrackInfo2.empty()))
    {
      // The platform line separator is used twice, so the fetched song title sits below the item
      // title on its own paragraph.
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;
      // Five lines in order: online or offline status, current and unique listeners, peak
      // listeners, maximum listeners, and bitrate, each filled from its string resource.
      shoutcastText = new StringBuilder()
        .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, result.bitrate))
        .toString();
    }
    else
    {
      this.trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // tags is null for stream results, so artist, album and year come out empty for streams and
    // onPrepareDialog hides their sections.
    this.trackInfoArtist = tags != null ? tags.artist : "";
    this.trackInfoAlbum = tags != null ? tags.album : "";
    this.trackInfoYear = tags != null ? tags.year : "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * Fetch callbacks end here, so the dialog work is posted to the handler, which was created on
   * the UI thread along with the activity. The task and item are cleared first, so a later cancel
   * of dialog 3 finds nothing to cancel; then dialog 3 is replaced by dialog 2, scrolled to the
   * top.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result, final TrackInfo tags)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio271184.this.removeDialog(3);
          Audio271184.this.fillTrackInfo(audioItem, result, tags);
          Audio271184.this.trackInfoScrollY = 0;
          Audio271184.this.showingTrackInfo = true;
          Audio271184.this.showDialog(2);
          Audio271184.this.isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Builds the callback for a stream info fetch. A successful result opens the info dialog with
   * the stream status and no file tags.
   */
  private StreamInfoTask.TrackCallback createTrackInfoListener(final AudioItem audioItem)
  {
    return new StreamInfoTask.TrackCallback()
    {
      // The string kept here is compared with the item's uri when the dialog is next prepared; if
      // they match, the fetch is skipped and empty info is shown at once. Only a malformed url
      // (-1) or a bad status page (-3) counts as bad track info; empty info follows the error.
      @Override
      public final void onError(String html, int code)
      {
        if ((html != null) && ((code == -1) || (code == -3))) {
          Audio271184.this.lastBadHtml = html;
        }
      }

      @Override
      public final void onTrackInfo(TrackInfo2 result)
      {
        Audio271184.this.showTrackInfo(audioItem, result, null);
      }
    };
  }

  /**
   * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints it
   * active. Any other mode gets the reset icon and inactive tint and returns early, as it has
   * already been tinted.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, refreshes the indicator,
   * stores the mode under PLAYLIST_MODE, and shows the message when non-empty. The service's list
   * is shuffled again only when matches() is false for this screen's list, or there is no screen
   * list.
   */
  private void applyShuffleMode(ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // getShuffleMode reads this key back, so the indicator, the menu check marks and future
        // playlists all follow the stored name.
        localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
   * ALL_TRACKS the plain icon tinted active. An unknown mode gets the plain icon, tinted inactive,
   * and returns early.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same order as applyShuffleMode: service first, then this screen's list, indicator, the
   * REPEAT_MODE preference, and an optional toast. Options-menu choices pass null to skip the
   * toast; the indicator button passes a message.
   */
  private void applyRepeatMode(RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", repeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or a touch
   * outside the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when the service is playing and its list is this screen's, so
   * playback started from another screen leaves the play button showing. 8 is GONE and 0 is
   * VISIBLE.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean playAudio = (playing) && (isActivePlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (playAudio) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (playAudio) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise it checks that
   * the path the cache service maps the name to exists on disk.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachePath(fileName)).exists());
  }

  /**
   * True for a non-null string that differs from lastBadHtml; onPrepareDialog uses it to decide
   * whether a stream's info is fetched again.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * From API 23 on, writing system settings needs the user to allow it in the system settings
   * screen. The request is stored as pending, and OK opens that screen for this package with
   * request code 50; onActivityResult resumes the request when the permission is then held.
   */
  private void requestWriteSettings(int type, int position)
  {
    this.pendingType = type;
    this.pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
          Audio271184.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Audio271184.this.pendingType = -1;
          Audio271184.this.pendingPosition = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio271184.this.pendingType = -1;
        Audio271184.this.pendingPosition = -1;
      }
    });
  }

  // Keeps the given playlist in step with the one the audio service is playing.
  private void applyPlaylistSync(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Playlist.checkState() runs before the comparisons below.
        Playlist.checkState();
        // If the service's list matches this screen's current list, only the player state is
        // copied. Otherwise only a list the service treats as the same gets the service's index; a
        // foreign list makes the method return without touching the service.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if the new list's item at it is the one actually
          // playing. Otherwise the playing item is looked up in the new list, first by item and
          // then by uri. If that fails the index is -1 and the new list keeps its own index.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the live player state, so savePreferences stores what the
        // service is really doing.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service list matched, was the same list, or was null; the service then
      // holds the new instance and restarts its start index at 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are dropped without showing a toast.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no swatch colour: the active colour is then the toolbar theme's primary colour, or
   * stays unchanged when the theme attribute is missing. The inactive colour is the theme's
   * secondary colour derived from the active one, or equals it with no theme. Play, pause, prev,
   * next, title and times get the active colour; shuffle and repeat start inactive until
   * updateIndicators retints them.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), this.activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }

  /**
   * Refuses with a long toast when external storage is not mounted, there is no playlist, the
   * index is invalid, the item is a live stream, or a ringtone is asked for on a device without a
   * phone. Otherwise SetRingtoneService gets the item, the playlist folder and the type. type is 1
   * ringtone, 2 notification or 4 alarm, as getSoundTypeName maps them.
   */
  private void setSound(int pos, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(pos)) {
          audioItem = this.playlist.getItem(pos);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
          }
          else if ((!isPhoneAvailable()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", audioItem);
            i.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            i.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Moves this list's index, hands the whole list to the service and sends its play action with
   * the index. If the activity is not bound yet it binds with the same intent, and
   * onServiceConnected refreshes the controls; when bound they are refreshed now. The item comes
   * from the adapter, and without it or the service nothing is sent.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(position);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes updatePlayerControls replace the title with the
      // service's now-playing text.
      this.titleView = null;
      if (!this.playerBound)
      {
        this.playerBinding = true;
        bindService(intent, this.playerConnection, 1);
        return;
      }
      updatePlayerControls();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Lower-cases the fixed prefix, giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only 1, 2 and 4 are valid and any other value throws, so callers must pass setSound's sound
   * types, not the menu group ids 1 to 3.
   */
  private String getSoundTypeName(int type)
  {
    int id;
    switch (type)
    {
    case 1:
      id = R.string.ringtone;
      break;
    case 2:
      id = R.string.notification_sound;
      break;
    case 4:
      id = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still survives for
   * saving and later comparisons.
   */
  private void setTitleText(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * The playlist skeleton is handed over through setLoadedPlaylist before the manager service is
   * started, and SAVE_AFTER_EXPANDING is set on the intent.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.zalvania.lgunafflma.Audio271184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271184_PlaylistManager.class);
    // The skeleton carries the stored shuffle and repeat modes and this class's name as its
    // playlist id; the four resource array ids in the extras describe the files, titles,
    // descriptions and track types.
    PlaylistExpander pl = new PlaylistExpander(this);
    pl.key = "Audio271184/playlist_754182_544913_271184";
    pl.expandMode = ExpandMode.AUTOMATIC;
    pl.shuffleMode = getShuffleMode();
    pl.repeatMode = getRepeatMode();
    pl.playlistId = getClass().getName();
    Audio271184_PlaylistManager.setLoadedPlaylist(pl.build());
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271184_track_files);
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271184_track_titles);
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271184_track_descriptions);
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271184_track_types);
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271184_playlist.json");
    localIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // The refresh spinner keeps running until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
    // status stops it.
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call or swaps this list into the existing one, scrolls back
   * to the row savePreferences stored, then serves a pending autoplay. An autoplay request only
   * plays when the service is stopped, or paused on a different list, so playback that is already
   * running is never interrupted.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271184));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences(0) is the activity's own private file, separate from getPrefs, which holds
    // the modes.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bl))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // With neither request pending, the method returns here without touching playFirstTrack.
        if (!this.playFirstTrack) {
          return;
        }
        boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bl))) {
          playTrack(0);
        }
      }
      this.playFirstTrack = false;
    }
  }

  /**
   * A named private file (mode 0) that holds the PLAYLIST_MODE and REPEAT_MODE keys.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on an unknown stored name rather than
   * returning null, so the fallbacks to the list, the service and OFF only apply when getPrefs
   * returns null.
   */
  private RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    RepeatMode localRepeatMode = null;
    if (localSharedPreferences != null) {
      localRepeatMode = RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localRepeatMode = RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the key and default.
   */
  private ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    ShuffleMode localShuffleMode = null;
    if (localSharedPreferences != null) {
      localShuffleMode = ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localShuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
   * scroll back to; with a playlist it also stores the player state name and the current index.
   * Nothing is saved without the layout manager. Called from onPause and before a refresh.
   */
  private void savePreferences()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only when bound and the service's list isSameAs this one. AudioServiceReceiver and
   * updatePlayerControls rely on it, so playback from another screen is not shown here.
   */
  private boolean isActivePlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 the permission is granted at install, so the answer is always true there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone. Otherwise PHONE_TYPE_NONE (0) means no phone,
   * which hides the ringtone menu entry and makes setSound refuse ringtones.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Before the menu exists there is no item to expand, so the request is kept in progressPending
   * and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.progressPending = false;
    }
    else
    {
      this.progressPending = true;
    }
  }

  /**
   * Looks the seek bar up again when onStop has dropped it, then zeroes both the bar and the time
   * label.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressPending = false;
  }

  /**
   * The seek bar is looked up on every call since onStop drops it. For the active list it enables
   * seeking, sets the maximum to the duration, fills the title, times and progress, and starts the
   * once-a-second loop while playing. Otherwise every control resets to no_track and blinking
   * stops.
   */
  private void updatePlayerControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isActivePlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when its view was dropped, never set, or shows no_track, so
          // a newer text from NOW_PLAYING_TEXT_CHANGED is not overwritten.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this list is the active one; the time label follows
        // the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio271184.this.audioService != null))
            {
              if (Audio271184.this.isActivePlaylist()) {
                Audio271184.this.audioService.seekTo(progress);
              }
              Audio271184.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylistToFile()
  {
    Intent fIntent = new Intent("com.zalvania.lgunafflma.Audio271184.PlaylistManager.action.SAVE", null, this, Audio271184_PlaylistManager.class);
    fIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271184_playlist.json");
    Audio271184_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(fIntent);
  }

  private void startBlinking()
  {
    if (this.blinkHandler != null) {
      this.blinkHandler.start();
    }
  }

  private void stopBlinking()
  {
    if ((this.blinkHandler != null) && (this.currentTimeView != null))
    {
      this.blinkHandler.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  private void updateIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a click without a bound row, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group picks the action and its item id carries the row index, which
   * onContextItemSelected reads back. Group 6 is track info, 1 to 3 are ringtone, notification and
   * alarm, and 4 is share; the ringtone entry appears only on devices with a phone.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (isPhoneAvailable())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio271184_activity_title);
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
    // Asks the shared checker whether the parent screen can be reached, under the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code requestWriteSettings uses. If writing settings is now allowed the pending
    // request resumes through setSoundWithPermission, which may still ask for storage; otherwise
    // it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingPosition != -1)) {
          setSoundWithPermission(this.pendingType, this.pendingPosition);
        }
      }
      else
      {
        this.pendingType = -1;
        this.pendingPosition = -1;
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
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    // Play installs this list in the service and plays from its current index, or 0 without a
    // list; the player type extra is 0.
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      // Prev and next go to the service only for the active list. Otherwise they just move this
      // list's index and redraw the rows without starting playback.
      if (isActivePlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isActivePlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Anything other than SEQUENTIAL counts as on, so a click from any other mode turns shuffle
      // off.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast
      // for each step.
      RepeatMode rm = getRepeatMode();
      switch (rm)
      {
      case OFF:
        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the row index set by onCreateContextMenu; -1 means no row, so the superclass
    // handles it.
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
    // for trackInfoItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // The set-sound groups first need WRITE_SETTINGS and then storage; the menu group travels on
    // as the pending type until setSound runs.
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(1, itemId);
        } else {
          requestWriteSettings(1, itemId);
        }
      }
      return true;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(2, itemId);
        } else {
          requestWriteSettings(2, itemId);
        }
      }
      return true;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(3, itemId);
        } else {
          requestWriteSettings(3, itemId);
        }
      }
      return true;
    // Share sends the item's label as plain text, or the app name inside listening_to when the
    // label is empty.
    case 4:
      if (this.shareMenuEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String label = buildTrackLabel(audioItem);
            String text = label.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : label;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      return true;
    // Downloads a downloadable, non-live item and plays it afterwards. The play intent carries the
    // index, playlist id, manager prefix, title and a PendingIntent that reloads the saved
    // playlist, and it is wrapped in a PendingIntent handed to the cache service with autoplay
    // set.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX", Audio271184_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
          }
          Intent loadIntent = Audio271184_PlaylistManager.createLoadIntent(this, "Audio271184_playlist.json");
          // Each PendingIntent gets its own request code from IdGenerator.next(), so the load and
          // play intents are kept apart.
          playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          // Without a PendingIntent there is nothing to fire when the download ends, so the user
          // sees an error and no download starts.
          if (service == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          // A bound cache service is called directly; otherwise the same request is sent to
          // AudioCacheService by intent with the application context.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.startDownload(audioItem.uri, false, true, service);
          }
          else
          {
            Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", service);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      return true;
    // Same checks as group 11, but the download is started without autoplay.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(audioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      return true;
    case 13:
      // Cancelling needs the bound cache service; there is no intent fallback here.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          this.audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      return true;
    case 14:
    case 15:
      // Both groups simply play the row through playTrack.
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only on the row that is the current index of the list the service is
      // playing; other rows are ignored.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 18:
      // Restarts a track: the playing row also seeks to 0, and with a bound cache service any
      // row's stored progress is set to 0. Rows are redrawn only when something changed.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19:
      // Deletes the cached file for the row, directly or by intent when the cache service is
      // unbound.
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCache(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Wires the controls, then picks the playlist source. If the manager is not loading: an
   * expandable list is loaded from the saved JSON with a 24-hour maximum age, or 0 when track info
   * is being restored; a plain list is built at once from the resource arrays and shown. If a load
   * is running, only the flags and spinner are restored and the broadcast delivers the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio271184_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID (-1) the inflated view keeps the id from its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // The recycler's size does not depend on its contents, so RecyclerView can skip a full
    // relayout when rows change.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppUtils.getAppNameId(this);
    }
    boolean restoringTrackInfo;
    // A saved trackInfoItem means a fetch was still running, which also counts as restoring track
    // info and leads to a load with no maximum age below.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        restoringTrackInfo = true;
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
        setTitleText(this.statusText);
      }
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    // The autoplay extra is only read on first creation, so a rotation does not replay the track.
    if (localIntent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstTrack = false;
    if (!Audio271184_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271184_track_types, R.array.Audio271184_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 milliseconds is 24 hours; 0 is passed while track info is showing or being
        // restored.
        startPlaylistLoad((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = "Audio271184/playlist_754182_544913_271184";
        builder = builder.fromResources(this, R.array.Audio271184_track_files, R.array.Audio271184_track_titles, R.array.Audio271184_track_descriptions, R.array.Audio271184_track_types);
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        this.playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // Only recomputed on a fresh start; after recreation the saved flags are kept.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271184_track_types, R.array.Audio271184_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio271184_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys control the music stream (3) while this screen is in front.
    setVolumeControlStream(3);
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 makes applyColors derive the colours from the toolbar theme; onToolbarSwatchReady may
    // supply a swatch colour later.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Id 2 is the track info dialog around a freshly inflated view kept in trackInfoView; either
    // way of closing it clears showingTrackInfo. Id 3 is an indeterminate progress dialog;
    // cancelling it cancels a running fetch and removes the dialog, so the next showDialog(3)
    // builds and prepares it afresh.
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio271184.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio271184.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio271184.this.trackInfoTask != null)
          {
            Audio271184.this.trackInfoTask.cancel(true);
            Audio271184.this.trackInfoTask = null;
            Audio271184.this.trackInfoItem = null;
            Audio271184.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS). The refresh item is
   * kept only when needRefreshAction is set, and its reference lets the refresh animation expand
   * it; a pending animation starts as soon as it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuItemEnabled)
    {
      MenuItem localMenuItem = menu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // A fetch still running would call back into this activity after it is gone, so it is
    // cancelled first.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so refreshList can scroll back to it when
      // the expanded list arrives.
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        applyRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        applyRepeatMode(RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        applyRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareText = "";
      // With a track in the service, the text is its now-playing string plus the uri of a
      // downloadable current item. Without one it labels this list's current item. An empty result
      // falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildTrackLabel(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      // Both shuffle items apply the mode but report not handled, so the superclass also receives
      // them.
      applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      applyShuffleMode(ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here runs on every pause, so the scroll row and player state survive the process
    // being stopped.
    savePreferences();
    this.retainedForConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each of artist, album, year, stream status and description has a heading, a divider line and
    // a text view: all three are shown for a non-empty string and hidden otherwise. An empty title
    // shows track_has_no_title.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // Posted, so the saved scroll offset is applied after the new text has been laid out.
            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, Audio271184.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the fetch for trackInfoItem. Live streams use StreamInfoTask, unless their
      // uri matches lastBadHtml. Assets are read from the playlist folder. All other tracks go
      // through FileMetadataTask.
      final AudioItem item = this.trackInfoItem;
      // Without an item, the progress dialog is removed on the next pass through the handler
      // rather than during this prepare call.
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(createTrackInfoListener(item));
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty(), null);
          return;
        }
        this.trackInfoItem = item;
        // A file has no stream status, so the dialog shows the item's title and description.
        TrackInfoCallback listener = new TrackInfoCallback()
        {
          @Override
          public final void onTrackInfo(TrackInfo info)
          {
            Audio271184.this.showTrackInfo(item, TrackInfo2.empty(), info);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // The asset path joins the playlist folder and the uri, or uses the uri alone when the
            // folder is null or empty; folder "audio" and uri "a.mp3" give "audio/a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          }
          catch (IOException e)
          {
            // A missing asset still ends in the info dialog with only the title and description,
            // posted so it runs after this prepare call.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio271184.this.showTrackInfo(item, TrackInfo2.empty(), null);
                }
              });
            }
          }
          return;
        }
        FileMetadataTask remoteTask = new FileMetadataTask(listener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio271184.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Ticks the submenu entry that matches the stored mode each time the menu opens; ONE_TRACK and
    // ALL_TRACKS pick their own items and everything else ticks repeat_mode_off.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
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
        int itemId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the menu groups 1 to 3, mapped to sound types 1, 2 and 4 on a grant (0 is
    // PERMISSION_GRANTED). An empty results array counts as a refusal. The pending pair is cleared
    // in every case, including codes passed on to the superclass.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingPosition, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingPosition, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingPosition, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are refreshed: an EXPANDED status starts a new expansion, SAVED starts
    // a load with a 24-hour maximum age, and any other status does nothing.
    if (this.playlistExpandable)
    {
      AdLoader.refresh();
      PlaylistStatus ps = Audio271184_PlaylistManager.getStatus(this);
      if (ps == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (ps == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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
    // Set here when the instance is kept for a configuration change, and cleared again in onPause.
    this.retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Mirrors the keys onCreate reads. The scroll offset is only taken from a showing dialog;
    // otherwise the key is absent and onCreate falls back to 0.
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Binds to AudioService with the START action unless already bound or binding (flag 1 is
    // BIND_AUTO_CREATE), registers each local receiver that is not yet registered, and fills the
    // controls from whatever service state is known.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.playerBound) && (!this.playerBinding))
    {
      this.playerBinding = true;
      Intent intent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
      }
    }
    updatePlayerControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Undoes onStart: an expandable list is saved unless a save is already running, a cache sync
    // is cancelled, the player is unbound and the receivers are unregistered.
    if ((this.playlistExpandable) && (!Audio271184_PlaylistManager.isSaving(this))) {
      savePlaylistToFile();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.playerBound)
    {
      unbindService(this.playerConnection);
      this.playerBound = false;
      this.playerBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The cached views are dropped, so the next start looks them up again.
    this.titleView = null;
    this.seekBar = null;
    // onServiceConnected starts the blinking again after the next bind if still paused.
    stopBlinking();
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int titleColor, int backgroundColor)
  {
    // A titleColor of -1 means no swatch, and the control bar keeps its background.
    // backgroundColor goes to applyColors, where -1 again means derive from the theme.
    if (titleColor != -1)
    {
      this.toolbarColor = titleColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(backgroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zalvania.lgunafflma.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results to this screen. Loaded and expanded lists are collected
   * through getLoadedPlaylist().
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean reload = true;
        // reload is worked out before this.playlist is replaced, so it compares the service's list
        // with the old list; it is false when unbound or when the service holds a different
        // non-null list.
        if ((Audio271184.this.audioService == null) || ((Audio271184.this.audioService.getPlaylist() != null) && (!Audio271184.this.audioService.getPlaylist().isSameAs(Audio271184.this.playlist)))) {
          reload = false;
        }
        RepeatMode localRepeatMode = Audio271184.this.getRepeatMode();
        ShuffleMode localShuffleMode = Audio271184.this.getShuffleMode();
        Playlist loaded = Audio271184_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          Audio271184.this.playlist = loaded;
          // The stored shuffle and repeat preferences override whatever modes the loaded list
          // carried.
          Audio271184.this.playlist.repeatMode = localRepeatMode;
          Audio271184.this.playlist.shuffleMode = localShuffleMode;
          Audio271184.this.applyPlaylistSync(Audio271184.this.playlist);
          Audio271184.this.refreshList();
          Audio271184.this.updateIndicators();
          // A loaded list is written back at once; an expanded one is not, since expandPlaylist
          // already set SAVE_AFTER_EXPANDING.
          Audio271184.this.savePlaylistToFile();
          if (reload)
          {
            Audio271184.this.audioService.setPlaylist(Audio271184.this.playlist);
            Audio271184.this.audioService.startIndex = 0;
          }
          Audio271184.this.updatePlayerControls();
          if ((Audio271184.this.audioService != null) && (Audio271184.this.isActivePlaylist()) && (Audio271184.this.audioService.getState() == AudioService.PlayerState.Paused)) {
            Audio271184.this.startBlinking();
          }
        }
        return;
      }
      if ("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be used, so it is built again by expansion.
        Audio271184.this.expandPlaylist();
        return;
      }
      if ("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean reload = true;
        if ((Audio271184.this.audioService == null) || ((Audio271184.this.audioService.getPlaylist() != null) && (!Audio271184.this.audioService.getPlaylist().isSameAs(Audio271184.this.playlist)))) {
          reload = false;
        }
        RepeatMode localRepeatMode = Audio271184.this.getRepeatMode();
        ShuffleMode localShuffleMode = Audio271184.this.getShuffleMode();
        Playlist expanded = Audio271184_PlaylistManager.getLoadedPlaylist();
        if (expanded != null)
        {
          Audio271184.this.playlist = expanded;
          Audio271184.this.playlist.repeatMode = localRepeatMode;
          Audio271184.this.playlist.shuffleMode = localShuffleMode;
          Audio271184.this.applyPlaylistSync(Audio271184.this.playlist);
          Audio271184.this.refreshList();
          Audio271184.this.updateIndicators();
          if (reload)
          {
            Audio271184.this.audioService.setPlaylist(Audio271184.this.playlist);
            Audio271184.this.audioService.startIndex = 0;
          }
        }
        // The spinner stops even when getLoadedPlaylist returned nothing.
        Audio271184.this.stopRefreshAnimation();
        return;
      }
      // Of the error statuses, only a failed expansion needs handling here, to stop the spinner.
      if ((!"com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.zalvania.lgunafflma.Audio271184.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio271184.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored while this screen's list is not the one the service plays.
      if (!Audio271184.this.isActivePlaylist()) {
        return;
      }
      if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
        intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state))
        {
        // While a track prepares, the title shows the now-playing text, the pause button shows and
        // the time is zeroed.
        case Preparing:
          if (Audio271184.this.audioService != null) {
            Audio271184.this.setTitleText(Audio271184.this.audioService.getNowPlayingText());
          }
          Audio271184.this.updatePlayPauseButtons(true);
          Audio271184.this.stopBlinking();
          if (Audio271184.this.seekBar != null) {
            Audio271184.this.seekBar.setProgress(0);
          }
          Audio271184.this.setCurrentTimeText("0:00");
          break;
        // A real title is blanked, but a no_track title is kept.
        case Stopped:
          Audio271184.this.resetProgress();
          Audio271184.this.updatePlayPauseButtons(false);
          Audio271184.this.stopBlinking();
          if ((Audio271184.this.statusText != null) && (!Audio271184.this.statusText.equals(Audio271184.this.getString(R.string.no_track)))) {
            Audio271184.this.setTitleText("");
          }
          break;
        case Playing:
          // updatePlayerControls sets the new duration and restarts the once-a-second progress
          // loop.
          Audio271184.this.updatePlayerControls();
          Audio271184.this.updatePlayPauseButtons(true);
          Audio271184.this.stopBlinking();
          break;
        // Pausing shows the play button and starts the blinking time display.
        case Paused:
          Audio271184.this.updatePlayPauseButtons(false);
          Audio271184.this.startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = Audio271184.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio271184.this.seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
          Audio271184.this.seekBar.setProgress(position);
          Audio271184.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text that arrives while stopped is blanked,
        // unless the title currently shows no_track, in which case the new text replaces it.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio271184.this.audioService != null) && (Audio271184.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio271184.this.statusText != null) && (!Audio271184.this.statusText.equals(Audio271184.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio271184.this.getString(R.string.no_track);
        }
        Audio271184.this.setTitleText(text);
        return;
      }
      // Error messages replace the title text.
      if ((!"com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) && ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio271184.this.setTitleText(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's record for each track with the files on disk and with the
   * player's state, off the UI thread, and redraws the rows when anything changed. activity must
   * be set before execute, since doInBackground reads everything through it; the loops stop early
   * once cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio271184 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean syncRequired = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        // storageReady holds the result of isWifiConnected; a saved file counts as present only
        // when it is true and the file exists.
        boolean storageReady = NetworkUtils.isWifiConnected();
        boolean downloadAllowed = NetworkUtils.canDownload();
        if (this.activity.audioService != null)
        {
          boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When another list is playing, rows are compared against AudioItem.empty() instead of
          // the service's current item.
          AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean sameItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // A saved entry whose file is gone is marked unsaved; a downloaded entry is marked
                // saved when its file exists, or reset to NONE when it does not.
                if (cacheItem.saved)
                {
                  if (!((storageReady) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setItemSaved(uri, false);
                    syncRequired = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  if ((storageReady) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemSaved(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  syncRequired = true;
                }
                CacheState currentState = cacheItem.state;
                // Queued rows resume downloading when canDownload allows it; a row still marked
                // PLAYING or STREAMING that is no longer the service's current item is marked
                // STOPPED.
                if ((downloadAllowed) && (currentState == CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if (((currentState == CacheState.PLAYING) || (currentState == CacheState.STREAMING)) && ((!sameList) || (!sameItem)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                  syncRequired = true;
                }
              }
              // The current row takes STREAMING, PLAYING or PAUSED from the service; a stopped
              // service leaves its status unchanged.
              if ((sameList) && (sameItem))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                  }
                  syncRequired = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                  syncRequired = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the service only the file checks run, and player-related statuses are left as
          // they are.
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.saved)
                {
                  if ((storageReady) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemSaved(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageReady) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemSaved(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                }
                syncRequired = true;
              }
            }
          }
        }
      }
      return new Boolean(syncRequired);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object o)
    {
      Boolean result = (Boolean)o;
      // Rows are redrawn only for a run that was not cancelled and changed something, and only
      // while the recycler still exists.
      if ((!isCancelled()) && (result) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
