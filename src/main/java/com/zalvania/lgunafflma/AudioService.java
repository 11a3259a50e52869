/*
 * Owns one MediaPlayer at a time and the playlist it plays from. Play, pause, stop, next and
 * previous arrive in onStartCommand. A track change goes through prepare, which chooses a cached
 * file, an asset or the URI and prepares it asynchronously; onPrepared then starts the track and
 * moves the service to the foreground. Every state change goes through setState, which copies it
 * to the playlist and broadcasts it locally. Errors stop playback and broadcast a message. The
 * static hooks reach the running service through a handler on the main thread.
 */
package com.zalvania.lgunafflma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvania.lgunafflma.Playlist.AdvanceReason;
import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it and send their commands as start
 * intents; it reports its state in local broadcasts. It goes on playing, in the foreground with a
 * notification, after the screens close, and plays a track's cached file when there is one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.zalvania.lgunafflma.";
    private static final int NOTIFICATION = R.id.audio_player_notification;
    /**
     * A handler on the main looper, so the static hooks change the service on the thread that runs
     * its lifecycle calls.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The service while it runs, for the hooks that the playlist managers call.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds.
     */
    public int startIndex;
    /**
     * Read only in setPlaylist, when a playlist is handed over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by prepare for each track and not cleared on stop, which is why isStreaming also checks
     * the state.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a playlist: a stopped service that holds the same playlist takes
     * the new copy.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a stopped service swaps playlists, so a track that is playing or paused is
                // never moved out from under the player. isSameAs decides whether the loaded copy
                // is the playlist already held.
                if (instance != null && instance.state == PlayerState.Stopped && loaded.isSameAs(instance.playlist)) {
                    instance.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the playlist that it was given: a stopped service lets go of it.
     */
    static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && instance.state == PlayerState.Stopped && instance.playlist == source) {
                    // With the reference dropped, play does nothing until a new playlist is set.
                    instance.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy; the static hooks check it for null.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache service loads the cache map, in which the tracks' cached files are found.
        startService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class));
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player even when playback was never stopped.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null. The equals calls are made on the constants, so a null
        // action matches no command.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when no index is given, which play takes to mean the current track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; a track that is still Preparing keeps loading.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                // true also removes the notification as the service leaves the foreground.
                stopForeground(true);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance returns false nothing changes and the current track goes on.
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            // previous is not called on an empty playlist. Whatever index previous leaves, that
            // track is prepared again from the start.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        // NOT_STICKY: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay set, handing over a playlist starts its current track; a null playlist
        // only clears the field.
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * Whether a playlist that is handed over starts playing by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Whether the track comes from the network rather than from the cache or the assets.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after stop, so the state check is what makes a stopped
        // service report false.
        return streaming && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * The position in the track in milliseconds, or -1 without a track.
     */
    public int getPosition() {
        // The player is read only while Playing or Paused; while Preparing, -1 is returned.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in milliseconds, or -1 when it is not known.
     */
    public int getDuration() {
        // A live stream reports -1 even when the player gives it a length.
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks made before the track is prepared are dropped; startIndex is the way to start a
        // track elsewhere.
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are reported, and setRepeatMode then does nothing.
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index, or the current one for -1. A paused track goes on where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // An index that getItem maps to null ends the call without changing the index or the
        // state.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is stored before the state checks, so the playlist follows the request even
        // when that track is already playing.
        playlist.setCurrentIndex(index);
        // The same track while Paused resumes from where it stopped instead of being prepared
        // again.
        if (state == PlayerState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION, createNotification());
        } else if (state == PlayerState.Stopped || !AudioItem.areSame(item, currentItem)) {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        // Only one player exists at a time; the old one is released before the new one is made.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String cachedPath = getCachedPath(item);
            // A track counts as streaming only when it has neither a cached file nor an asset.
            streaming = cachedPath == null && !item.isAsset();
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Assets are looked up under the playlist's folder: with folder podcasts and uri
                // a.mp3, the path opened is podcasts/a.mp3. With no folder, the uri is used alone.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The Preparing state and both broadcasts go out before prepareAsync, so screens show
            // the new title while the track loads.
            setState(PlayerState.Preparing);
            sendBroadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            sendBroadcast("TRACK_CHANGED", new Intent());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source or a missing asset throws here and is reported as the exception's text.
            // Failures during preparation come through onError instead.
            fail(e.toString());
        }
    }

    /**
     * The track's downloaded file, or null when the cache has none.
     */
    static String getCachedPath(AudioItem item) {
        // Only the map registered as audio_cache.dat is checked. Until that map is loaded, every
        // track plays from its source.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // A saved entry whose file has gone counts as not cached, so playback falls back to
            // the source.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is used once and then reset, so the next track starts at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION, createNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides from AUTOMATIC whether there is a next track. If there is none,
        // playback stops and the notification is removed.
        if (playlist != null && playlist.advance(AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position after every seek, including the startIndex seek made in onPrepared.
        sendBroadcast("POSITION_CHANGED", new Intent().putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    private void fail(String message) {
        // stop runs first, so the Stopped STATE_CHANGED broadcast goes out before ERROR.
        stop();
        sendBroadcast("ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        // With currentItem null, getNowPlayingText returns an empty string.
        currentItem = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding the playlist can read it
            // without the service.
            playlist.playerState = state;
        }
        Intent intent = new Intent().putExtra(PREFIX + "extra.STATE", state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        sendBroadcast("STATE_CHANGED", intent);
    }

    private void sendBroadcast(String name, Intent intent) {
        // The action becomes PREFIX plus broadcast plus the name, for example
        // com.zalvania.lgunafflma.broadcast.STATE_CHANGED, with the default category added.
        intent.setAction(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification createNotification() {
        // Tapping the notification opens the app's launch activity. FLAG_UPDATE_CURRENT makes an
        // existing pending intent with request code 0 take the new intent's extras.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }
}
