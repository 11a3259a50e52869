/*
 * Checks the background tasks that read track tags and stream status, using ExampleWeb as the
 * server and a local ID3v1 file. Each task delivers to a callback that appends to results, and the
 * tests wait until the expected kind of entry arrives. The parser is also fed ID3v2 tags built in
 * memory by tag and frame, which cover synchsafe sizes, text encodings and the fallback to an
 * ID3v1 trailer.
 */
package com.zalvania.lgunafflma;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * The path is relative, so it resolves against the directory that the tests run in.
     */
    private static final File ID3V1 = new File("src/test/resources/id3v1.mp3");
    /**
     * Keeps every callback result in the order it arrives. Errors appear as "url code" strings.
     */
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoCallback tags = results::add;

    @Before
    public void setUp() throws Exception {
        // Started before every test, because all the tasks fetch from it.
        ExampleWeb.start();
    }

    private List<Object> streamInfo(String url) {
        new StreamInfoTask(new StreamInfoTask.TrackCallback() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        }).execute(url);
        // Waits for a TrackInfo2 and not just any result, so any error reported before it is also
        // in the returned list.
        Host.await(() -> results.stream().anyMatch(r -> r instanceof TrackInfo2));
        return results;
    }

    private TrackInfo awaitTags() {
        Host.await(() -> !results.isEmpty());
        // Only the first result is taken, and it must be a TrackInfo.
        return (TrackInfo) results.get(0);
    }

    @Test
    public void streamStatusKeepsCommasInTheSongTitle() {
        TrackInfo2 info = (TrackInfo2) streamInfo("http://example.org:8000/live?type=.mp3").get(0);
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
        // The order is online, current, unique, peak and max listeners, then bitrate. online is 1
        // for a stream that is up.
        assertEquals(Arrays.asList(1, 12, 9, 40, 100, 128), Arrays.asList(info.online, info.currentListeners,
                info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
    }

    @Test
    public void streamErrorsAreReportedThenEmpty() {
        assertEquals(Arrays.asList("http://example.com/live -3", TrackInfo2.empty()), streamInfo("http://example.com/live"));
        results.clear();
        assertEquals(Arrays.asList("rtsp://example.org/live -1", TrackInfo2.empty()), streamInfo("rtsp://example.org/live"));
        // The empty info that follows an error is the very instance that TrackInfo2.empty()
        // returns.
        assertSame(TrackInfo2.empty(), results.get(1));
    }

    @Test
    public void urlTrackTagsComeFromId3v23() {
        new FileMetadataTask(tags).execute("http://example.org/music/tagged.mp3");
        assertTags("Café, Ünïcode", "The Artist", "The Album", "2020", awaitTags());
    }

    @Test
    public void assetWithOnlyId3v1() throws Exception {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(ID3V1, ParcelFileDescriptor.MODE_READ_ONLY);
        new AssetInfoTask(tags).execute(new AssetFileDescriptor(fd, 0, ID3V1.length()));
        assertTags("Old Title", "Old Artist", "Old Album", "1999", awaitTags());
    }

    @Test
    public void id3v24WithSynchsafeSizesAndEncodings() throws Exception {
        // In UTF-8 the "Ü" takes two bytes, so the frame size is 202. That is more than 127, so
        // the synchsafe size (0,0,1,74) differs from a plain one (0,0,0,202).
        String title = "Ü" + new String(new char[199]).replace('\0', 'x');
        byte[] tag = tag(4, frame(4, "TIT2", 3, title.getBytes(StandardCharsets.UTF_8)),
                frame(4, "TPE1", 2, "Artist\0".getBytes(StandardCharsets.UTF_16BE)),
                frame(4, "TALB", 0, "Album\0".getBytes(StandardCharsets.ISO_8859_1)),
                frame(4, "TDRC", 0, "2021-03-04".getBytes(StandardCharsets.ISO_8859_1)));
        assertTags(title, "Artist", "Album", "2021", MetadataTask.readTags(new ByteArrayInputStream(tag)));
    }

    @Test
    public void id3v1IsUsedWhenId3v2HasNoneOfTheFour() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // This tag has none of title, artist, album or year, so readTags must fall back to the
        // ID3v1 trailer of the appended file.
        file.write(tag(3, frame(3, "TSSE", 0, "LAME".getBytes(StandardCharsets.ISO_8859_1))));
        file.write(Files.readAllBytes(ID3V1.toPath()));
        assertTags("Old Title", "Old Artist", "Old Album", "1999", MetadataTask.readTags(new ByteArrayInputStream(file.toByteArray())));
    }

    private static void assertTags(String title, String artist, String album, String year, TrackInfo info) {
        assertNotNull(info);
        assertEquals(Arrays.asList(title, artist, album, year), Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    /**
     * Builds a text frame: a four-byte ID, a four-byte size (synchsafe only for version 4), two
     * zero flag bytes, then the encoding byte and the text.
     */
    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte, hence the +1.
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        writeSize(out, size, version == 4);
        out.write(0);
        out.write(0);
        out.write(encoding);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /**
     * Writes the ten-byte header: "ID3", the major version, revision 0, flags 0, and the size of
     * the body alone.
     */
    private static byte[] tag(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame, 0, frame.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0}, 0, 6);
        // The tag's size is written synchsafe for both versions 3 and 4. Only frame sizes differ
        // by version.
        writeSize(out, body.size(), true);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /**
     * Writes the size big-endian in four bytes of 7 or 8 bits each. For 202 synchsafe: 202>>7 = 1
     * and 202&0x7f = 74, which gives 0,0,1,74.
     */
    private static void writeSize(ByteArrayOutputStream out, int size, boolean synchsafe) {
        int shift = synchsafe ? 7 : 8;
        for (int i = 3; i >= 0; i--) {
            out.write((size >> (shift * i)) & (synchsafe ? 0x7f : 0xff));
        }
    }
}
