/*
 * Plays tracks through the app's screen and checks the player service that Screen.player()
 * returns, along with the controls and the saved preferences. Time is driven by Screen.playFor
 * against tracks that Host makes 10000 ms long, so one playFor of TRACK_LENGTH plus 500 runs a
 * track to its end. The tests cover the controls and the seek bar, autoplay from an intent extra,
 * playing on after the screen is gone, repeat and shuffle modes and their persistence, and
 * switching a track to its cached copy.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.zalvania.lgunafflma.AudioService.PlayerState;
import com.zalvania.lgunafflma.CacheItem.CacheState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing: play, the controls, shuffle and repeat, and the cache's part in playing.
 */
public class PlaybackTest extends ScreenTest {

    public PlaybackTest(String name) {
        super(name);
    }

    private static AudioService player() {
        return Screen.player();
    }

    private static String nowPlaying() {
        return player().getCurrentItem().title;
    }

    @Test
    public void aTapPlaysAndTheControlsFollowThePlayer() throws Exception {
        Screen screen = Screen.open(name);
        List<String> rows = screen.rowTitles();
        screen.tapRow(0);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(rows.get(0), screen.text(R.id.track_title));
        // Host makes every track 10000 ms long, which TimeFormatter shows as 0:10.
        assertEquals("0:10", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause) && !screen.shown(R.id.play));
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(player()).getLastForegroundNotification());
        assertFalse(shadowOf(player()).isForegroundStopped());

        Screen.playFor(3000);
        screen.click(R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        assertTrue(screen.shown(R.id.play) && !screen.shown(R.id.pause));
        screen.click(R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        // Resuming continues from the paused position, so the position is at least the 3000 ms
        // played before.
        assertTrue(player().getPosition() >= 3000);

        screen.click(R.id.next);
        assertEquals(rows.get(1), nowPlaying());
        screen.click(R.id.prev);
        assertEquals(rows.get(0), nowPlaying());
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser is true) with 7000 ms; the seek only
        // reaches the player once the started intents are run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        Host.runStartedServices();
        // The upper bound allows for time passing after the seek; 7000 ms shows as 0:07.
        assertTrue(player().getPosition() >= 7000 && player().getPosition() < 8000);
        assertEquals("0:07", screen.text(R.id.time_current));

        screen.option(R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(player()).isForegroundStopped());

        screen.tapRow(2);
        // Pauses, stops and destroys the activity, while the service keeps playing row 2 without
        // it.
        screen.controller.pause().stop().destroy();
        Screen.playFor(1000);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(rows.get(2), nowPlaying());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Screen screen = new Screen(name, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(screen.rowTitles().get(1), nowPlaying());
    }

    @Test
    public void recreatingTheScreenDoesNotReplayTheAutoPlayTrack() throws Exception {
        Screen screen = new Screen(name, new Intent().putExtra("AutoPlayTrack", 1));
        Screen.playFor(3000);
        screen.option(R.id.stop);
        // Recreating delivers the same intent with the extra again, and that must not start
        // playback a second time.
        screen.controller.recreate();
        // Waits for any services the recreated screen started, so a replay would show up here.
        Host.awaitServices();
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void repeatAndShuffleAreKeptAndThePlayerFollowsThem() throws Exception {
        Screen screen = Screen.open(name);
        List<String> rows = screen.rowTitles();
        // The modes are kept in the activity's own preferences, under REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.zalvania.lgunafflma.AudioActivity", Context.MODE_PRIVATE);

        screen.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        screen.tapRow(1);
        // One track length plus 500 ms runs past the end, so the choice of the next track has
        // already been made.
        Screen.playFor(Host.TRACK_LENGTH + 500);
        assertEquals(rows.get(1), nowPlaying());

        screen.option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.tapRow(5);
        Screen.playFor(Host.TRACK_LENGTH + 500);
        // Row 5 wraps to row 0, so row 5 must be the last row.
        assertEquals(rows.get(0), nowPlaying());

        screen.option(R.id.repeat_mode_off);
        screen.tapRow(5);
        Screen.playFor(Host.TRACK_LENGTH + 500);
        // With repeat off, the end of the last row stops the player.
        assertEquals(PlayerState.Stopped, player().getState());

        screen.tapRow(3);
        screen.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Set<String> played = new HashSet<>();
        while (player().getState() == PlayerState.Playing) {
            // add returns false for a title seen before, so shuffle must not play any track twice.
            assertTrue(played.add(nowPlaying()));
            Screen.playFor(Host.TRACK_LENGTH + 500);
        }
        // With repeat off, shuffle stops only after it has played every row once.
        assertEquals(new HashSet<>(rows), played);

        screen.controller.pause().stop().destroy();
        Screen again = Screen.open(name);
        again.tapRow(0);
        // The modes survive the screen being destroyed and opened again.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    @Test
    public void aTrackInTheCachePlaysFromIt() throws Exception {
        Screen screen = Screen.open(name);
        // Index 2 of the files array is the URL of row 2.
        String url = screen.array("files")[2];
        screen.tapRow(2);
        assertTrue(player().isStreaming());

        Intent download = new Intent("com.zalvania.lgunafflma.AudioCache.action.DOWNLOAD", null, screen.activity, AudioCacheService.class);
        // Sent through Context.startService, so the intent is queued and picked up by the rounds
        // inside Host.await.
        screen.activity.startService(download.putExtra("com.zalvania.lgunafflma.extra.FROM_URI", url));
        Host.await(() -> Host.service(AudioCacheService.class).getCacheItem(url).state == CacheState.DOWNLOADED);
        screen.click(R.id.next);
        // Moving away and back loads row 2 again, now from the cached file.
        screen.click(R.id.prev);
        assertEquals(PlayerState.Playing, player().getState());
        assertFalse(player().isStreaming());
    }
}
