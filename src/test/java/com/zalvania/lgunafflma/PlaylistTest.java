/*
 * Unit tests of Playlist's play order, matching, persistence and feed expansion, run under
 * Robolectric for a working Context. The two playlist helpers build playlists through
 * PlaylistExpander with every track typed "file", and play records the indexes that automatic
 * advances visit from the current track. The save test writes through PlaylistLoader to
 * app-private storage and reads the file back, while the feed test starts ExampleWeb before
 * expanding feed URLs.
 */
package com.zalvania.lgunafflma;

import android.content.Context;

import com.zalvania.lgunafflma.AudioItem.TrackType;
import com.zalvania.lgunafflma.Playlist.AdvanceReason;
import com.zalvania.lgunafflma.Playlist.PlaylistExpander;
import com.zalvania.lgunafflma.Playlist.PlaylistLoader;
import com.zalvania.lgunafflma.Playlist.RepeatMode;
import com.zalvania.lgunafflma.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The part before the slash is what a saved playlist reports as its folder, "Audio271155" in
     * savedPlaylistLoadsBack.
     */
    private static final String ID = "Audio271155/playlist_754182_544913_271155";
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "file");
        // Passes one title whatever the file count, and no descriptions, so every test playlist
        // has title and description arrays shorter than its files.
        return new PlaylistExpander(id, "Songs").expand(files, new String[]{"First"}, null, types).build();
    }

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://example.com/track" + i + ".mp3";
        }
        return playlist(ID, files);
    }

    /**
     * The tracks that play from the current one on, as finished tracks advance, until playback ends.
     */
    private static List<Integer> play(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // The size check caps the list at size()+1 entries, so a mode that repeats forever can't
        // hang the test; with 3 tracks and repeat off, advance returns false after track 2, giving
        // [0, 1, 2].
        while (playlist.advance(AdvanceReason.AUTOMATIC) && played.size() <= playlist.size()) {
            played.add(playlist.getCurrentIndex());
        }
        return played;
    }

    @Test
    public void finishedTracksPlayToTheEndWhenRepeatIsOff() {
        Playlist playlist = playlist(3);
        assertEquals(Arrays.asList(0, 1, 2), play(playlist));
        // At the end, advance returns false and leaves the index on the last track.
        assertFalse(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModesDecideWhatFollowsAFinishedTrack() {
        Playlist playlist = playlist(3);
        // Repeat and shuffle modes are plain fields, set directly.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps the automatic advance from track 2 back to 0.
        assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index on an AUTOMATIC advance, but a MANUAL one still moves
        // on, from 0 to 1.
        assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // A MANUAL advance wraps from 2 to 0 even with repeat off, unlike AUTOMATIC; previous
        // wraps the other way, from 0 to 2.
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        // Twenty shuffles from track 3, each of which must still start at 3 and play all 6 tracks.
        for (int i = 0; i < 20; i++) {
            playlist.setCurrentIndex(3);
            playlist.shuffle();
            assertEquals(3, playlist.getCurrentIndex());
            List<Integer> played = play(playlist);
            // Six entries plus set equality prove that no track repeats and none is missing.
            assertEquals(6, played.size());
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(played));
            orders.add(played);
        }
        // More than one distinct order among 20 runs shows the shuffle varies; with 5 tracks after
        // the fixed one there are 5! = 120 possible orders.
        assertTrue(orders.size() > 1);

        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // Back in SEQUENTIAL, play follows the list from 3 to the end, with repeat off.
        assertEquals(Arrays.asList(3, 4, 5), play(playlist));
    }

    @Test
    public void matchesNeedsTheSameTracksInTheSameOrder() {
        Playlist playlist = playlist(ID, "a.mp3", "b.mp3", "c.mp3");
        Playlist copy = playlist(ID, "a.mp3", "b.mp3", "c.mp3");
        Playlist changed = playlist(ID, "a.mp3", "x.mp3", "c.mp3");
        // isSameAs holds for the same id even with a changed track, while matches also needs the
        // same tracks in the same order.
        assertTrue(playlist.matches(copy));
        assertTrue(playlist.isSameAs(changed));
        assertFalse(playlist.matches(changed));

        copy.setCurrentIndex(1);
        // The shuffle reorders the copy, so matches fails while the shared id still satisfies
        // isSameAs.
        copy.shuffle();
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.matches(copy));

        Playlist other = playlist("Audio271156/playlist", "a.mp3", "b.mp3", "c.mp3");
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.matches(other));
        assertFalse(playlist.isSameAs(null));
        // Two playlists with null ids never count as the same.
        assertFalse(playlist(null, "a.mp3").isSameAs(playlist(null, "a.mp3")));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        PlaylistExpander expander = new PlaylistExpander(ID, "Songs");
        // Fields set on the expander carry into the built playlist and through save and load.
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        expander.author = "Someone";
        expander.info = "Notes";
        Playlist playlist = expander.expand(new String[]{"intro.mp3", "http://example.com/live"},
                new String[]{"Intro", "Live"}, new String[]{"", "On air"}, new String[]{"ASSET", "stream"}).build();
        // Tags set on an item after building are saved too.
        playlist.getItem(1).artist = "Band";
        playlist.getItem(1).year = "2020";
        playlist.setCurrentIndex(1);
        // The bounds taken around save and load check that the stored timestamp is the save time.
        long before = System.currentTimeMillis();
        new PlaylistLoader(playlist).save(context, "test_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // Once load has parsed the file, getPlaylist builds the playlist with the context.
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.matches(playlist));
        assertEquals("Songs", loaded.name);
        assertEquals("Audio271155", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
        assertEquals("Someone", loaded.author);
        // The playlist description was never set, so it loads back as null.
        assertNull(loaded.description);
        assertEquals("Notes", loaded.info);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Intro", loaded.getItem(0).title);
        AudioItem live = loaded.getItem(1);
        assertTrue(live.type.isLiveStream());
        // The live item's album was never set, yet it reads back as an empty string, unlike the
        // playlist's null description.
        assertEquals(Arrays.asList("Live", "On air", "Band", "", "2020"),
                Arrays.asList(live.title, live.description, live.artist, live.album, live.year));
    }

    @Test
    public void loadingAMissingOrBrokenFileFails() throws Exception {
        try {
            // A missing file throws FileNotFoundException instead of returning a failed loader.
            new PlaylistLoader().load(context, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE)) {
            // Truncated JSON: the items array is opened but never closed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        PlaylistLoader loader = new PlaylistLoader();
        try {
            loader.load(context, "broken_playlist.json");
            fail();
        } catch (IOException expected) {
            // After a parse failure the loader reports hasFailed and has no playlist to give.
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(context));
        }
    }

    @Test
    public void feedsExpandIntoTheirEpisodes() throws Exception {
        ExampleWeb.start();
        PlaylistExpander expander = new PlaylistExpander(ID, "Podcast");
        Playlist playlist = expander.expand(new String[]{"intro.mp3", "http://example.net/podcast/feed.xml"},
                new String[]{"Intro", "Feed"}, null, new String[]{"asset", "feed"}).build();
        // expand ran to the end before build, so the expander no longer counts as running.
        assertFalse(expander.isRunning());
        // The feed entry is replaced by its two episodes: 1 asset plus 2 episodes gives 3 items.
        assertEquals(3, playlist.size());
        assertEquals("intro.mp3", playlist.getUri(0));
        AudioItem first = playlist.getItem(1);
        // Episodes come out as downloadable FILE items that carry the feed's tags.
        assertEquals(TrackType.FILE, first.type);
        assertTrue(first.isDownloadable());
        assertEquals(Arrays.asList("http://example.net/podcast/episode1.mp3", "Episode 1: Hello", "The first episode.",
                "Ann Example", "Example Podcast", "2019"),
                Arrays.asList(first.uri, first.title, first.description, first.artist, first.album, first.year));
        assertEquals(2, playlist.indexOfUri("http://example.net/podcast/episode2.mp3"));
        assertEquals("2020", playlist.getItem(2).year);

        // A feed that can't be fetched makes build return null, and so does expanding after
        // cancel.
        assertNull(new PlaylistExpander(ID, "Podcast").expand(new String[]{"http://example.net/podcast/missing.xml"},
                null, null, new String[]{"FEED"}).build());
        PlaylistExpander cancelled = new PlaylistExpander(ID, "Podcast");
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"a.mp3"}, null, null, new String[]{"asset"}).build());
    }
}
