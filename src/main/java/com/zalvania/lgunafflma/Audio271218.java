/*
 * Shows a playlist in a RecyclerView and drives playback through a bound AudioService, sending it
 * commands as startService intents and following its state through local broadcasts received by
 * AudioServiceReceiver. An expandable playlist is loaded from, expanded into and saved to a JSON
 * file by Audio271218_PlaylistManager, which reports back through PlaylistManagerReceiver; the new
 * playlist is then handed to the service with syncServicePlaylist. Shuffle and repeat modes live
 * in a named preferences file and are copied onto each new playlist. Context-menu actions cover
 * track info dialogs, sharing, cache downloads and setting a track as a system sound behind a
 * write-settings and storage permission chain. Bindings and receivers are set up in onStart and
 * torn down in onStop.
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

/**
 * Activity behind the audio screen; it is its own listener for the transport buttons, for row
 * clicks in PlaylistAdapter and for building each row's context menu.
 */
public class Audio271218 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	@Override
	protected String getActivityTypeForAnalytics() {
		// Type label reported to the base class's analytics hooks.
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271218_activity_title);
	}
	@Override
	public void onDelayedAdLoad() {
		// The base class decides when this runs; the content ad is then reloaded into the same
		// contentAdLayout that onCreate fills.
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Class names from this array resource are what the base class treats as possible parent
		// screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * One checker is shared by every instance of this activity and is asked by isParentReachable
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	private int toolbarColor;
	/**
	 * -1 marks "not resolved yet". onCreate fills it from AppUtils.getAppNameId.
	 */
	int appNameId = -1;
    /**
     * Category of the pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same number is passed as the permission request code, so onRequestPermissionsResult can
     * map the answer back to a sound type.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the track to set as a sound, paired
     * with permissionRequestCode; -1 means nothing pending. Both are reset together on every exit
     * of the permission flow.
     */
    private int pendingRingtoneType = -1;
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing, saved across
	 * recreation, and compared against the no_track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting icon colours for the music controls; applyToolbarTheme and onToolbarSwatchReady
	 * replace both once a theme or toolbar colour is known.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * path checks it for null first.
	 */
	private AudioService audioService;
	private ServiceHolder cacheSession;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only after the connection callback; bindRequested is set as soon
	 * as bindService is called, so onStart and playTrackAt do not bind twice while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Content of the track info dialog (id 2), kept in fields and in the saved state so the dialog
	 * can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched for the progress dialog (id 3); non-null means a
	 * fetch is expected, and it is saved as a parcelable so a recreated activity knows one was in
	 * flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled from onDestroy or when the progress dialog is cancelled.
	 */
	MetadataTask pendingTask;
	/**
	 * Written from the metadata callbacks; isNewBadHtml refetches stream info for a uri only when
	 * that uri differs from this value.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each flag gates one context-menu entry and its handler; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Visibility the next blink tick gives the current-time text; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread and may touch
	 * views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it turns on
	 * the refresh action, reloads in onRestart and saves in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service exist; consumed by
	 * refreshPlaylistAdapter or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is cleared after its
	 * first use so it starts playback at most once.
	 */
	private int autoPlayTrack = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio271218_activity_title);

		// The controls layout is inflated into the stub here; with an inflated id of NO_ID the
		// inflated root keeps its own id, which onToolbarSwatchReady looks up as
		// R.id.music_controls.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility on each state change; the other buttons only need the click listener.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list, so layout of the RecyclerView itself can be skipped
		// on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		// Becomes true when the track info dialog was showing or a fetch was in flight before
		// recreation; it forces the saved playlist file to be reused as it is.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Every key read here is written by onSaveInstanceState, and the two must stay in
			// step.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title line so the no_track checks in refreshPlaybackUi see the text
			// shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a configuration change does not start the same
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track is off unless something sets this later.
		autoPlayPending = false;

		// When the manager is already loading or expanding, this instance just waits for its
		// broadcast instead of asking again.
		if (!Audio271218_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271218_track_types, R.array.Audio271218_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is shown or being fetched, just reload the local file. Otherwise,
				// expire and reload if the file is > 24 hours old.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillisecs = 0L;
				}
				// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled in PlaylistManagerReceiver.
				loadPlaylistFile(maxAgeMillisecs);
			} else {
				// A playlist that needs no expansion is built at once from the resource arrays,
				// with the stored shuffle and repeat modes and this class's name as its id, and
				// shown without a round trip to the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio271218/playlist_754182_544913_271218";
				expander = expander.fromResources(this,
					R.array.Audio271218_track_files,
					R.array.Audio271218_track_titles,
					R.array.Audio271218_track_descriptions,
					R.array.Audio271218_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A restored instance already has these flags from its saved state, so they are
			// recomputed only for a fresh one.
			if (savedInstanceState == null) {
				// Only expand playlist if this is a fresh new instance
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio271218_track_types, R.array.Audio271218_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio271218_PlaylistManager.isExpanding(this)) {
				// The manager is mid-expansion, so the refresh spinner is shown until
				// PLAYLIST_EXPANDED or an expanding error arrives.
				showRefreshItem();
			}
		}

		// Hardware volume keys on this screen change the music stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take its colours from the toolbar_theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Writes list scroll, player state and current track to this activity's own preferences
	 * (getPreferences), which are separate from the shuffle/repeat file of getPrefs. Called from
	 * onPause and before a manual refresh; refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (empty list or mid-scroll) is stored as the top row.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before a refresh or
					// pause moves on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so scroll and
	 * view holders survive a reload. It then restores the saved scroll row and runs any pending
	 * autoplay if the service is bound; otherwise onServiceConnected runs it later.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271218);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Restores the row saved by savePlaybackState; 0 when nothing was saved.
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// autoPlayTrack is consumed here even when playback is not started. Playback starts
			// only if the service is stopped, or paused on a different playlist.
			if (autoPlayTrack >= 0) {
				// For example, launched with AutoPlayTrack=2 while the service is stopped:
				// playTrackAt(2) runs and autoPlayTrack goes back to -1. If the service is paused
				// on this same playlist, nothing starts but the request is still dropped.
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending: leave autoPlayPending as it is.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Reads PLAYLIST_MODE from the named preferences file, defaulting to SEQUENTIAL. Enum.valueOf
	 * needs the stored text to be an exact constant name, which setShuffleMode guarantees by
	 * writing shuffleMode.name(). The fallbacks to the playlist or service apply only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		
		if (shuffleMode == null) {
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
	 * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF; setRepeatMode writes the
	 * matching name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		
		if (repeatMode == null) {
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
	
	private SharedPreferences getPrefs() {
		// Named file used for the shuffle and repeat modes, apart from getPreferences used by
		// savePlaybackState.
		return this.getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The primary colour marks an active mode and the secondary colour an inactive one; SHUFFLE
	 * keeps whatever drawable is set and only recolours it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; the other modes use the plain repeat drawable.
	 * In ALL_TRACKS the second setColorFilter call replaces the first, so the icon ends up in
	 * primaryIconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service
	 * holds this playlist. For example, a Playing broadcast for another playlist still leaves play
	 * showing.
	 */
	private void updatePlayPauseButtons(boolean shouldShowPause) {
		boolean isShowPause = shouldShowPause && this.isPlayingCurrentPlaylist(); 
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True whenever the service's playlist isSameAs this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A cache file counts only when the cache service is bound and the name is non-empty; the path
	 * comes from the service and existence from the file system.
	 */
	private boolean isCachedFilePresent(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, reshuffling this one for
	 * SHUFFLE. The service's copy is reshuffled on its own only when this playlist is null or does
	 * not match it. The mode is then stored and shown on the icon, with an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.matches(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String modeString = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				// The stored name is what getShuffleMode passes to valueOf on the next read.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode through the service's setter and onto this playlist, then stores its name
	 * for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String modeString = repeatMode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@SuppressWarnings("deprecation")
	private boolean isCellularDevice() {
		boolean cellularDevice = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			cellularDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return cellularDevice;
	}

	private void showToast(String message) {
		// Empty or null messages show nothing, which lets setShuffleMode and setRepeatMode pass
		// null from the options menu.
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
	 * Expands the refresh item's action view; when the menu has not been created yet, the request
	 * is remembered in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared whether or not the item exists, so a later menu rebuild does not
	 * bring the spinner back.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}
	
	/**
	 * A blink may leave the time text invisible, so stopping it makes the text visible again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the playback bar from the service. If the service is missing or holds another
	 * playlist, everything resets to zero and no_track; otherwise the seek bar takes the track's
	 * duration and position, -1 from the service meaning unknown and shown as 0:00. While playing,
	 * progressUpdater is scheduled after 1000 ms. The seek bar listener is installed again on each
	 * call.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !this.isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view is
				// cached yet or the title is empty or no_track, so an error message already shown
				// is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				// Only drags by the user seek, and only when the service holds this playlist;
    				// the time text follows the thumb either way.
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
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	
	/**
	 * True for a non-null text that differs from lastBadHtml; onPrepareDialog(3) uses it to decide
	 * whether a live stream's info is fetched again.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Clears the pending fetch, then on the main thread replaces the progress dialog with the
	 * track info dialog. Stream info adds its song title under the item title after a blank line
	 * and fills the status lines; tags fill artist, album and year, blank when null. The item's
	 * description is shown as it is.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					String nowPlaying = "";
					String shoutcast = "";
					// The reference check against TrackInfo2.empty() treats the shared empty
					// instance as "no stream info" even if its fields hold values.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							nowPlaying = item.title + newline + newline + trackInfo.getSongTitle();
						} else {
							nowPlaying = item.title;
						}
						// Status lines in order: online or offline, current/unique listeners,
						// peak, maximum, bitrate.
						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) 
							+ newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) 
							+ newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) 
							+ newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) 
							+ newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						nowPlaying = item.title;
					}
					trackInfoTitle = nowPlaying;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					// Scroll goes back to the top for new content; only a restored dialog reuses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is filled from the fields just set when onPrepareDialog runs.
					showDialog(2);
					isNewBadHtml(item.uri);
				} 
			});
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible to signal a paused
	 * track; started on Paused and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			} 
		}
	});
	
	/**
	 * Moves the seek bar and time once per second while the service plays, and stops rescheduling
	 * itself once it is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// SeekBar clamps a negative progress to 0, so an unknown position shows as the
					// start.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * statusText is updated first so the title survives even when the view is not found, and
	 * onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Makes position the playlist's current index, gives the playlist to the service and sends the
	 * play action with that index. Nothing is sent if the adapter has no item there or the service
	 * is not bound. Clearing titleView lets the next refreshPlaybackUi take the title from the
	 * service.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent srvIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			srvIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", position);
			this.startService(srvIntent);

			titleView = null;
			// The new track's state comes back either from refreshPlaybackUi now or from
			// onServiceConnected after a bind.
			if (!serviceBound) {
				bindRequested = true;
				this.bindService(srvIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		String event = getEventName();
		String prefix = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && isCellularDevice()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
						// fetch for pendingTrackItem.
						showDialog(3);
					}
				}
				return true;
			}
			case 4: {
				// Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem =  playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							// buildNowPlayingText wraps the text in listening_to; the app-name
							// fallback covers an empty result.
							String audioTitle = buildNowPlayingText(audioItem);
							if (audioTitle.length() == 0) {
								String label = AppUtils.getAppName(this, appNameId);
								audioTitle = getString(R.string.listening_to, label);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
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
			}
			case 1: {
				// Ringtone
				if (ringtoneMenuEnabled) {
					// Write-settings access is needed first; once granted, onActivityResult
					// continues with the storage permission step for the same category and
					// position.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, menuItemIndex);
					} else {
						requestWriteSettingsPermission(1, menuItemIndex);
					}
					return true;
				}
				break;
			}
			case 2: {
				// Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, menuItemIndex);
					} else {
						requestWriteSettingsPermission(2, menuItemIndex);
					}
					return true;
				}
				break;
			}
			case 3: {
				// Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, menuItemIndex);
					} else {
						requestWriteSettingsPermission(3, menuItemIndex);
					}
					return true;
				}
				break;
			}
			case 11: {
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// With flags 0, a request for a matching existing PendingIntent (same code
						// and an equal intent) returns the old one with its old extras, so reusing
						// a code could start the wrong track.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The service starts this intent when the download finishes: it names the
						// track index, player type, playlist id and manager prefix, and carries a
						// separate PendingIntent for the manager's load of the saved playlist
						// file.
						Intent playIntent = new Intent("com.zalvania.lgunafflma.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", menuItemIndex);
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_MANAGER_PREFIX",
							Audio271218_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalvania.lgunafflma.extra.TITLE", title);
						}
						Intent loadIntent = Audio271218_PlaylistManager.createLoadIntent(this, "Audio271218_playlist.json");
						playIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent with the same autoplay extras starts the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", true);
							intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(intent);
						}
						String event = getEventName();
						String prefix = getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case 12: {
				// Download
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download with no autoplay; either the bound cache service or a
						// DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalvania.lgunafflma.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it the case falls through to
				// return true with nothing done.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case 19: {
				// Delete cached file
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Without a bound cache service a DELETE intent asks the service to
							// remove the cached file.
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.zalvania.lgunafflma.AudioCache.action.DELETE", null, 
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
							return true;
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play
				playTrackAt(menuItemIndex);
				String event = getEventName();
				String prefix = getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent srvIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(srvIntent);
					return true;
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) 
					&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent srvIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(srvIntent);
					return true;
				}
				break;
			}
			case 18: {
				// Restart
				if (audioService != null && playlist != null) {
					// The current track is rewound through the service and its saved progress
					// reset; any other track only has its saved progress reset, which needs the
					// bound cache service. Either way the list is redrawn to show the change.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
					boolean needRefresh = false; 
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Label for a RingtoneManager type, used inside error toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeCode = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeCode = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeCode = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeCode = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(typeCode);
	}
	
    /**
     * Records category and position before asking, because the answer arrives later in
     * onRequestPermissionsResult, which reads them. With permission already granted the sound is
     * set at once; otherwise a rationale dialog may come first and then the system request, whose
     * code is the category.
     */
    private void requestStoragePermissionAndSet(int category, int position) {
    	permissionRequestCode = category;
        pendingRingtoneType = position;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        	!= PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request), 
                	new DialogInterface.OnClickListener() {
	    			  	@Override        
		    			public void onClick(DialogInterface dialog, int which) {
				    		switch (which){
					    	case DialogInterface.BUTTON_POSITIVE:
		                        ActivityCompat.requestPermissions(Audio271218.this,
		                        	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        	    break;
                        	case DialogInterface.BUTTON_NEGATIVE:
                        	    // Declining through either button or cancelling clears the pending
                        	    // request so no later result can act on it.
                        	    permissionRequestCode = -1;
                                pendingRingtoneType = -1;
					    		break;
					    	default:
                        	    permissionRequestCode = -1;
                                pendingRingtoneType = -1;
					    		break;
				    		}
					    }
				    },
				    new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
					    }
				    });
            } else {
            	ActivityCompat.requestPermissions(this, 
                	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, category);
            }
        } else {
        	
        	// Permission has already been granted!
            switch (permissionRequestCode) {
            	// permissionRequestCode was set from category at the top, so this switch picks the
            	// sound type from the context-menu group.
            	case 1:
            		setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            		break;
            	case 2:
            		setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            		break;
            	case 3:
            		setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            		break;
            }
        	permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	            	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }

	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	            	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }

	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	            	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        default: 
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    
    	permissionRequestCode = -1;
        pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If access is now
		// allowed and a request is pending, the flow moves on to the storage permission; otherwise
		// the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionAndSet(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Sets the track at position as a ringtone, notification or alarm sound through
     * SetRingtoneService. External storage must be mounted, live streams are refused, and a
     * ringtone needs a phone radio; each refusal shows a toast naming the sound type.
     */
    private void setAsSound(int position, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						int toastTime = Toast.LENGTH_LONG;
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), toastTime).show();
					} else if (!isCellularDevice() && which == RingtoneManager.TYPE_RINGTONE) {
						int toastTime = Toast.LENGTH_LONG;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, toastTime).show();
					} else {
    					Intent srvIntent = new Intent(this, SetRingtoneService.class);
						srvIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_ITEM", item);
						// The playlist folder goes along with the item so the service can resolve
						// a relative asset path.
						srvIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						srvIntent.putExtra("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_TYPE", which);
						this.startService(srvIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int toastTime = Toast.LENGTH_LONG;
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), toastTime).show();
		}
	}

    /**
     * Records the pending request and asks the user before opening the system write-settings
     * screen for this package; onActivityResult (code 50) continues from there.
     */
    private void requestWriteSettingsPermission(int category, int position) {
    	permissionRequestCode = category;
        pendingRingtoneType = position;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
        	new DialogInterface.OnClickListener() {
	  		@Override        
    			public void onClick(DialogInterface dialog, int which) {
	    		switch (which){
		    	case DialogInterface.BUTTON_POSITIVE:
		    		// Launch the settings dialog
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        	intent.setData(Uri.parse("package:com.zalvania.lgunafflma"));
		        	Audio271218.this.startActivityForResult(intent, 50);
		    		break;
	    		case DialogInterface.BUTTON_NEGATIVE:
        	        permissionRequestCode = -1;
                    pendingRingtoneType = -1;
	    			break;
	    		default:
        	        permissionRequestCode = -1;
                    pendingRingtoneType = -1;
	    			break;
	    		}
	    	}
        }, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		        permissionRequestCode = -1;
                pendingRingtoneType = -1;
			}
		});
    }

	
	/**
	 * Chooses the icon colours and paints the music controls with them. A colour of -1 means
	 * "resolve from the toolbar_theme attribute"; if that attribute is missing, primaryIconColor
	 * keeps its previous value. The secondary colour is derived from the theme and the primary
	 * one, or equals the primary when there is no theme.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
				primaryIconColor = color;
			}
		} else {
			primaryIconColor = color;
		}
		secondaryIconColor = primaryIconColor;
		
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);		
		if (theme != 0) {		
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryIconColor);		
		}		

		
		// Play, pause, prev, next and the time and title texts take the primary colour; shuffle
		// and repeat take the secondary colour, which updateShuffleIcon and updateRepeatIcon use
		// for an inactive mode.
		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryIconColor, int secondaryIconColor) {
        // The first colour paints the controls' background and the second becomes the icons'
        // primary colour, so icons are drawn against the toolbar colour. A -1 first colour leaves
        // the background alone.
        if (primaryIconColor != -1) {
            toolbarColor = primaryIconColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(secondaryIconColor);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist matches the activity's current one, the new playlist
				// is taken as it is; if it neither matches nor isSameAs the new one, the service
				// is left untouched. Otherwise the new playlist's index is moved to the service's
				// current item.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The current index is trusted only if it still points at the item the service
					// is playing in the new playlist. Otherwise the item is looked up there by
					// identity, then by URL, and -1 leaves the new playlist's index unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// For example, the service plays item X at index 4 and the new playlist has X
					// at 6: getItem(4) is not X, indexOf finds 6, and the new playlist's current
					// index becomes 6.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's player state so the list rows show the
				// same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Registered in onStart for the SetRingtoneService result actions; both are recognised and
     * neither changes anything here.
     */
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
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * current one, takes the stored shuffle and repeat modes and is passed to the service. A
     * missing or stale file triggers expansion, and an expanding error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Worked out before the playlist field is replaced, so it tells whether the
        		// service held the old playlist or none.
        		boolean attachToService = audioService != null
        			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newPlaylist = Audio271218_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back with the modes just applied.
					savePlaylist();
                    if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
        			refreshPlaybackUi();
    				// Restarts the blink when the service is paused on this playlist, since the UI
    				// was just rebuilt.
    				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
    					if (blinkTimer != null) {
    						blinkTimer.start();
    					}
    				}
        		}
            } else if ("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved file, so the playlist is rebuilt from the resource arrays.
            	expandPlaylist();
            } else if ("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean attachToService = audioService != null
        			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newPlaylist = Audio271218_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			refreshPlaylistAdapter();
        			updateShuffleIcon(getShuffleMode());
        			updateRepeatIcon(getRepeatMode());
        			if (attachToService) {
        				audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
        			}
        		}
        		// Hidden even when no playlist came back, ending the spinner started by
        		// expandPlaylist.
        		hideRefreshItem();
            } else if ("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusString = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS");
        		if (statusString == null) {
        			return;
        		}
        		// Enum.valueOf needs the status extra to be an exact PlaylistStatus name.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        		if (status == PlaylistStatus.ERROR_SAVING) {
        		} else if (status == PlaylistStatus.ERROR_LOADING) {
        		} else if (status == PlaylistStatus.ERROR_EXPANDING) {
        			hideRefreshItem();
        		}
            }
    	}
	}
	
    /**
     * Has no behaviour of its own; every broadcast it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

	/**
	 * Mirrors the service's broadcasts into the playback bar and list, but only while the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// If not playing this playlist, ignore all events
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.zalvania.lgunafflma.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zalvania.lgunafflma.extra.STATE");
				intent.getIntExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the STATE extra to be an exact PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
				    		seekBar.setProgress(0);
						}
			    		setCurrentTimeText("0:00");
			    		updatePlayPauseButtons(false);
			    		stopBlinking();
			    		// A stopped player blanks the title unless it already reads no_track.
			    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    			setTrackTitle("");
			    		}
			    		break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
			    		}
			    		// While preparing, pause shows so the user can stop the pending start.
			    		updatePlayPauseButtons(true);
			    		stopBlinking();
						if (seekBar != null) {
				    		seekBar.setProgress(0);
				    	}
			    		setCurrentTimeText("0:00");
			    		break;
					}
					case Playing: {
						refreshPlaybackUi();
			    		updatePlayPauseButtons(true);
			    		stopBlinking();
			    		break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
			    		break;
					}
				}
				// Rows show per-track state, so any state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while a seek bar is cached from refreshPlaybackUi or
				// a Stopped event.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zalvania.lgunafflma.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(seekPosition);
		    		setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.zalvania.lgunafflma.extra.NOW_PLAYING_TEXT");
				// Empty text shows as no_track; while the player is stopped other text is blanked
				// unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalvania.lgunafflma.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.zalvania.lgunafflma.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
        	}
		}
	}
	
	/**
	 * Reconciles the cache service's records with the files on disk and the player's state, off
	 * the main thread; activity must be set before execute. Saved items stay saved only while
	 * Wi-Fi is connected and the file exists, downloaded items become saved or reset to NONE,
	 * queued downloads resume when the network allows, and only the service's current item may be
	 * PLAYING or STREAMING. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio271218 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean cacheStateChanged = false;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				return new Boolean(cacheStateChanged);
			}
			
			boolean wifiConnected = NetworkUtils.isWifiConnected();
			boolean networkAvailable = NetworkUtils.canDownload();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int playlistSize = activity.playlist.size();
				// isCancelled is checked on each pass, so cancel(true) from onStop ends the scan
				// early.
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					
					String url = audioItem.uri;
					// currentItem is AudioItem.empty() when the service holds another playlist,
					// which keeps isCurrentItem false for every row.
					boolean isCurrentItem = audioItem.isSameAs(currentItem); 

					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						if (cacheItem.saved) {
							// A saved item whose file is missing is no longer saved
							if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
								activity.audioCacheService.setItemSaved(url, false);
								cacheStateChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A downloaded item is marked saved, or reset when its file is missing
							if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemSaved(url, true);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							cacheStateChanged = true;
						}
												
						CacheItem.CacheState itemState = cacheItem.state;
						// cacheItem was read before the saved/status updates above, so this uses
						// the state as it was at the start of the pass.
						if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
							// Resume queued downloads
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								activity.audioCacheService.download(audioItem.uri);
							}
						} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
							// Only the service's current track can be playing or streaming
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							cacheStateChanged = true;
						}
					}
					
					// Sync playback state
					if (isCurrentPlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						cacheStateChanged = true;
					}
				}
			} else {
				// This playlist isn't playing, so only deal with "saved" and downloaded items
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					
					String url = audioItem.uri;

					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						if (cacheItem.saved) {
							if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemSaved(url, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemSaved(url, true);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						}
						cacheStateChanged = true;
					}
				}
			}			
			
			return new Boolean(cacheStateChanged);
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean cacheStateChanged) {
			if (!isCancelled()) {
				if (cacheStateChanged) {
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
	
	/**
	 * The playlist is placed in the manager's current slot before the SAVE intent starts it, so
	 * the manager writes this playlist to the JSON file.
	 */
	private void savePlaylist() {
        Intent srvIntent = new Intent("com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.SAVE", null, 
        	this, Audio271218_PlaylistManager.class);
       	srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271218_playlist.json");
       	Audio271218_PlaylistManager.setCurrentPlaylist(playlist);
       	this.startService(srvIntent);
	}
	
	/**
	 * Seeds the manager with an empty playlist built with this screen's key, modes and id, then
	 * asks it to expand the resource arrays and save the result to the JSON file. The spinner runs
	 * until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
        Intent srvIntent = new Intent("com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.EXPAND", null, 
        	this.getApplicationContext(), Audio271218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio271218/playlist_754182_544913_271218";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = this.getClass().getName();
       	Audio271218_PlaylistManager.setCurrentPlaylist(expander.build());
		srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271218_track_files);
		srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271218_track_titles);
		srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271218_track_descriptions);
		srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271218_track_types);
       	srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271218_playlist.json");
       	srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       	this.startService(srvIntent);
       	showRefreshItem();
	}
	
	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillisecs; 0 accepts the
	 * file at any age. Results come back as PlaylistManager broadcasts.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent srvIntent = new Intent("com.zalvania.lgunafflma.Audio271218.PlaylistManager.action.LOAD", null, this, Audio271218_PlaylistManager.class);
        srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", "Audio271218_playlist.json");
        srvIntent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(srvIntent);
	}
	
	/**
	 * Builds the text for sharing a track and wraps it in listening_to. Title "T" with artist "A",
	 * album "B", year "Y" gives "T (A, B, Y)"; with only year it gives "T (Y)"; with none of them
	 * just "T". A downloadable item then gets a space and its uri appended; an item without a
	 * title falls back to its uri alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String playingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album; 
				String trackYear = audioItem.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					if (hasArtist) {
						playingText = trackTitle + " (" + trackArtist;
						if (hasAlbum) {
							playingText +=  ", " + trackAlbum;
						}
						if (hasYear) {
							playingText +=  ", " + trackYear;
						}
					} else {
						if (hasAlbum) {
							playingText = trackTitle + " (" + trackAlbum;
							if (hasYear) {
								playingText +=  ", " + trackYear;
							}
						} else {
							playingText = trackTitle;
							if (hasYear) {
								playingText += " (" + trackYear;
							}
						}
					}
					playingText += ")";
				} else {
					playingText = trackTitle;
				}
				if (audioItem.isDownloadable()) {
					if (playingText.length() > 0) { 
						playingText += " ";
					}
					playingText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					playingText = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, playingText);
	}
	
	/**
	 * On connect, takes the service from the binder's reference, rebuilds the playback bar and
	 * resumes the blink if paused. If the service already holds a non-empty playlist that isSameAs
	 * this one, the activity adopts the service's copy so index and state agree; if the service
	 * has none, it receives this playlist. Pending autoplay then runs once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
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
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the cache service is switched to the shared cache file and this screen's own
	 * cache file is preloaded; disconnect drops the session reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.preloadCache("Audio271218_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Repeat entries need a playlist before they count as handled. Shuffle entries change the mode
	 * but leave handled false, so they are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track: {			    	
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}					
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}					
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}					
				break;
			}

			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.share: {
				String audioTitle = "";
				// Sharing prefers the service's now-playing text plus the uri of a downloadable
				// current item, then the playlist's current item, then the app name.
				if (audioService != null && audioService.hasTrack()) {
		        	String trackTitle = audioService.getNowPlayingText();
		        	if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							audioTitle = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (audioTitle.length() > 0) { 
								audioTitle += " ";
							}
							audioTitle += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (audioTitle.length() == 0) {
					String label = AppUtils.getAppName(this, appNameId);
					audioTitle = getString(R.string.listening_to, label);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					Intent srvIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(srvIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Scroll position and player state are stored before the playlist is rebuilt from
				// resources.
				this.savePlaybackState();
				this.expandPlaylist();
				String event = getEventName();
				String prefix = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();  
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {			    	
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an always-visible action with its icon, or removed entirely.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner requested while the menu did not exist, for example when expansion
			// started in onCreate.
			if (startProgressPending) { // If menu is being recreated while refreshing
				showRefreshItem();
			}
		} else {
		    refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Base-class overload that takes the inflater along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
        // A running metadata task is cancelled so its callbacks do not act on a destroyed
        // activity.
        if (pendingTask != null) {
	        pendingTask.cancel(true);
	        pendingTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Transport buttons act through service intents. Play hands the playlist to the service and
	 * starts its current index, 0 without a playlist. Prev and next go to the service when it
	 * holds this playlist; otherwise they only move this playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent srvIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				srvIntent.putExtra("com.zalvania.lgunafflma.extra.TRACK_INDEX", currentIndex);
				srvIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
				this.startService(srvIntent);
				String event = getEventName();
				String prefix = getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent srvIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(srvIntent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent srvIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(srvIntent);
			}
			return;
		}
		if (id == R.id.prev) {
			
			if (this.isPlayingCurrentPlaylist()) {
				Intent srvIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(srvIntent);
				return;
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			
			if (this.isPlayingCurrentPlaylist()) {
				Intent srvIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(srvIntent);
				return;
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();			
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				} 
			}	
			return;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshPlaylistAdapter can restore the scroll position later.
		this.savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * The same listener is used for both buttons; it tells them apart through the which argument,
	 * and cancelListener covers back and outside touches.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        	.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
		    .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener)
		    .create().show();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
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
	 * Writes the keys onCreate reads back. The dialog's scroll offset is stored only while it is
	 * showing with a view; otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 fills title, artist, album, year, stream status and description from the trackInfo
	 * fields; each section's heading, rule and text show only when its value is non-empty. Dialog
	 * 3 starts the metadata fetch for pendingTrackItem, or closes at once when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;
				View headingView = null;
				View lineView = null;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String nowPlaying = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						nowPlaying = trackInfoTitle;
					} else {
						// An empty title shows a placeholder string instead of a blank line.
						nowPlaying = getString(R.string.track_has_no_title);
					}
					textView.setText(nowPlaying);
				}				
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits for layout, so scrollTo can reach the saved offset
							// once the text has been measured.
							scrollView.post(new Runnable() {     
							    @Override
							    public void run() {
							        scrollView.scrollTo(0, trackInfoScrollY); 
							    } 
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					// A live stream is queried again only when its uri differs from lastBadHtml;
					// otherwise the dialog opens without stream status.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.TrackCallback listener = new StreamInfoTask.TrackCallback() {
							@Override public void onTrackInfo(TrackInfo2 trackInformation) {
								// A successful read clears lastBadHtml so later checks start
								// fresh.
								lastBadHtml = null;
								showTrackInfo(item, trackInformation, null);
							}
							@Override public void onCancelled() {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											pendingTrackItem = null;
										} 
									});
								}
							}
							@Override public void onError(final String errorMessage, int code) {
								// The error text becomes lastBadHtml and the progress dialog is
								// closed.
								lastBadHtml = errorMessage;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
										} 
									});
								}
								pendingTask = null;
								pendingTrackItem = null;
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty(), null);
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInformation) {
							lastBadHtml = null;
							showTrackInfo(item, TrackInfo2.empty(), trackInformation);
						}

						@Override
						public void onCancelled() {
							if (handler != null) {
					    		handler.post(new Runnable() {  
										@Override
										public void run() {
								        removeDialog(3);
								        pendingTrackItem = null;
									} 
							    });
							}
						}
					};
					// Bundled assets are read through an AssetFileDescriptor, with the playlist
					// folder prefixed when set; other items go to FileMetadataTask by uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);		
						pendingTask = task;			
					    try {	
					    	String url = item.uri;
					    	String folder = playlist != null ? playlist.folder : null;
					    	if (folder != null && !"".equals(folder)) {
					    		url = folder + "/" + url; 
						    }
							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
				    		if (handler != null) {
					    		handler.post(new Runnable() {  
											@Override
											public void run() {
												showTrackInfo(item, TrackInfo2.empty(), null);								  
									    	} 
							    	});
				    		}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
	    		// Nothing to fetch, so the progress dialog is removed.
	    		if (handler != null) {
		    		handler.post(new Runnable() {  
							@Override
							public void run() {
							  removeDialog(3);
				    	} 
		    		});
	    		}
			}
		}
	}

	/**
	 * Dialog 2 is the track info view with an OK button; OK or cancel clears showingTrackInfo so
	 * it is not rebuilt after recreation. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the pending task and clears the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
		        .setTitle(R.string.audio_context_menu_track_info)
		    	.setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {      
               		@Override
               		public void onClick(DialogInterface dialog, int which) {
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
		} else if (id == 3) {
			ProgressDialog pd = new ProgressDialog(this); 
			pd.setMessage(getString(R.string.getting_track_info)); 
			pd.setIndeterminate(true); 
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() { 					
				@Override
				public void onCancel(DialogInterface dialog) {
				if (pendingTask != null) {
			        pendingTask.cancel(true);
			        pendingTask = null;
			        pendingTrackItem = null;
				    removeDialog(3);
			        }
                } 
			}); 
			return pd;
		}
		return super.onCreateDialog(id);
	}
		
	/**
	 * Binds to AudioService once (bindRequested blocks a second bind while one is pending) and
	 * registers the three receivers on the local broadcast manager, each only if not already
	 * registered. refreshPlaybackUi then shows whatever state is known; the full sync follows in
	 * onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent srvIntent = new Intent("com.zalvania.lgunafflma.audio.action.START", null, this, AudioService.class);
			srvIntent.putExtra("com.zalvania.lgunafflma.extra.PLAYER_TYPE", 0);
			this.bindService(srvIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceEvents = new IntentFilter("com.zalvania.lgunafflma.broadcast.STATE_CHANGED");
			audioServiceEvents.addAction("com.zalvania.lgunafflma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceEvents.addAction("com.zalvania.lgunafflma.broadcast.POSITION_CHANGED");
			audioServiceEvents.addAction("com.zalvania.lgunafflma.broadcast.TRACK_CHANGED");
			audioServiceEvents.addAction("com.zalvania.lgunafflma.broadcast.ERROR");
			audioServiceEvents.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceEvents);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneEvents = new IntentFilter("com.zalvania.lgunafflma.SetRingtoneService.RINGTONE_SET");
			setRingtoneEvents.addAction("com.zalvania.lgunafflma.SetRingtoneService.ERROR");
			setRingtoneEvents.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneEvents);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter pmActivityEvents = new IntentFilter("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmActivityEvents.addAction("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmActivityEvents.addAction("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmActivityEvents.addAction("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmActivityEvents.addAction("com.zalvania.lgunafflma.Audio271218.PlaylistManager.broadcast.ERROR");
			pmActivityEvents.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, pmActivityEvents);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to the screen refreshes an expandable playlist: an expanded one is expanded
		// again, and a saved one is reloaded if it is no older than 86,400,000 ms (24 hours).
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio271218_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 1000 * 60 * 60 * 24;
				loadPlaylistFile(maxAgeMillisecs);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that the activity is being kept across a configuration change; onPause clears the
	    // mark.
	    retainedInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
			
	@Override
	protected void onStop() {
		super.onStop();
        
        // Saves the playlist unless the manager is still busy saving or expanding.
        if (playlistExpandable && !Audio271218_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        // Stops any cache scan so it does not touch services that are about to be unbound.
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding and resetting both flags lets the next onStart bind again.
		if (serviceBound) {
			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		
		// onServiceConnected starts the blinking again after the next bind if still paused.
		stopBlinking();
		
		hideRefreshItem();
	}	
}
