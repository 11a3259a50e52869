/*
 * Gives the track-info tasks an HTTP helper and an ID3 reader. readTags buffers at most 4 MiB of
 * the stream and tries the ID3v2 tag at the start. It falls back to the ID3v1 block in the last
 * 128 bytes only when the whole stream fit. Both parsers fill a TrackInfo with title, artist,
 * album, year and, for ID3v2, a comment. They report null when the four main fields are all empty.
 */
package com.zalvania.lgunafflma;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the tasks that fetch a track's info in the background; holds the ID3 tag reader they share.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * 4 << 20 is 4,194,304 bytes, the most readTags buffers.
     */
    private static final int MAX_BYTES = 4 << 20;
    /**
     * Used for both the connect and the read timeout, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Opens a GET request through the JVM's proxy settings; the caller checks the response code.
     */
    static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Sends the request here, so a failure to connect surfaces as an IOException from connect.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Reads at most max bytes; a longer stream is cut to max + 1 bytes so the caller can tell.
     */
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Each read asks for at most max + 1 - size bytes, so the output stops at exactly max + 1.
        // With max 10, the first read asks for 11 bytes and the loop then ends.
        while (out.size() <= max && (n = in.read(buffer, 0, Math.min(buffer.length, max + 1 - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the ID3v2 tag at the start of the stream, or else the ID3v1 tag at its end; null if neither has info.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        byte[] data = readAll(in, MAX_BYTES);
        // A length of max + 1 means the stream was cut, so its end, where ID3v1 sits, was never
        // read.
        boolean whole = data.length <= MAX_BYTES;
        TrackInfo info = readId3v2(data);
        return info != null ? info : whole ? readId3v1(data) : null;
    }

    private static TrackInfo readId3v2(byte[] data) {
        // An ID3v2 tag starts with "ID3" and a 10-byte header: major version at byte 3, flags at
        // byte 5, and a synchsafe tag size at bytes 6 to 9.
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int version = data[3];
        int flags = data[5] & 0xff;
        // Only versions 2.2 to 2.4 are read. In 2.2, flag 0x40 marks a compressed tag, which this
        // reader refuses.
        if (version < 2 || version > 4 || (version == 2 && (flags & 0x40) != 0)) {
            return null;
        }
        // The header's size is clamped to the bytes present, so a tag claiming more than was read
        // is parsed as far as it goes.
        byte[] tag = slice(data, 10, Math.min(synchsafe(data, 6), data.length - 10));
        // Flag 0x80 means tag-wide unsynchronisation; in 2.4 it is handled per frame instead,
        // further down.
        if (version < 4 && (flags & 0x80) != 0) {
            tag = unsynchronise(tag);
        }
        int pos = 0;
        if (version > 2 && (flags & 0x40) != 0 && tag.length >= 4) {
            // Skips the extended header (flag 0x40). In 2.3 its size field leaves out its own 4
            // bytes, hence the added 4; in 2.4 the synchsafe size includes them.
            pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : synchsafe(tag, 0);
        }
        int idLength = version == 2 ? 3 : 4;
        // Version 2.2 frames have a 3-byte id and a 3-byte size; later versions have a 4-byte id,
        // a 4-byte size and 2 flag bytes.
        int headerLength = version == 2 ? 6 : 10;
        TrackInfo info = new TrackInfo();
        // A zero byte where a frame id should be marks the start of padding, which ends the
        // frames. The pos check guards against a negative extended-header length.
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            // A 4-byte big-endian size above Integer.MAX_VALUE comes out negative and is rejected
            // just below.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3) : version == 3 ? bigEndian(tag, pos + 4, 4) : synchsafe(tag, pos + 4);
            int start = pos + headerLength;
            // A frame that runs past the end of the tag ends the scan rather than being cut short.
            if (size < 0 || size > tag.length - start) {
                break;
            }
            // pos moves past the frame before any skip, so a continue resumes at the next frame.
            pos = start + size;
            byte[] body = slice(tag, start, size);
            if (version > 2) {
                // The second flag byte, just before the body, holds the format flags.
                int format = tag[start - 1] & 0xff;
                // Compressed or encrypted frames are skipped: bits 0x80 and 0x40 in 2.3, 0x08 and
                // 0x04 in 2.4.
                if (version == 3 ? (format & 0xc0) != 0 : (format & 0x0c) != 0) {
                    continue;
                }
                // Bytes that precede the data: a 1-byte grouping id (0x20 in 2.3, 0x40 in 2.4)
                // and, in 2.4, a 4-byte data-length indicator (0x01). With both set in 2.4, the
                // skip is 5.
                int skip = version == 3 ? ((format & 0x20) != 0 ? 1 : 0)
                        : ((format & 0x40) != 0 ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
                // The skip is capped at the frame size, so a short frame yields an empty body
                // rather than a negative length.
                body = slice(body, Math.min(skip, size), size - Math.min(skip, size));
                if (version == 4 && (format & 0x02) != 0) {
                    body = unsynchronise(body);
                }
            }
            switch (id) {
                case "TT2": case "TIT2": info.title = text(body); break;
                case "TP1": case "TPE1": info.artist = text(body); break;
                case "TAL": case "TALB": info.album = text(body); break;
                case "TYE": case "TYER": info.year = text(body); break;
                // Keeps only a leading four-digit year from a 2.4 recording time, so a full
                // timestamp is cut to its year; text not starting with four digits is kept whole.
                case "TDRC": info.year = text(body).replaceFirst("^(\\d{4}).*", "$1"); break;
                // COM is the 2.2 id and COMM the later one; both use the comment layout handled by
                // comment().
                case "COM": case "COMM": info.description = comment(body); break;
                default: break;
            }
        }
        return isEmpty(info) ? null : info;
    }

    private static TrackInfo readId3v1(byte[] data) {
        // ID3v1 is a fixed 128-byte block at the end: "TAG", then 30-byte title, artist and album
        // fields, then a 4-byte year.
        int start = data.length - 128;
        if (start < 0 || data[start] != 'T' || data[start + 1] != 'A' || data[start + 2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = latin1(data, start + 3, 30);
        info.artist = latin1(data, start + 33, 30);
        info.album = latin1(data, start + 63, 30);
        info.year = latin1(data, start + 93, 4);
        return isEmpty(info) ? null : info;
    }

    private static boolean isEmpty(TrackInfo info) {
        // The comment is not counted, so a tag with only a comment is treated as having no info.
        return info.title.isEmpty() && info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty();
    }

    private static String text(byte[] body) {
        if (body.length == 0) {
            return "";
        }
        // The index is the ID3 text-encoding byte: 0 ISO-8859-1, 1 UTF-16 with a byte order mark,
        // 2 UTF-16BE, 3 UTF-8.
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = body[0];
        // An unknown encoding gives an empty string rather than guessed text.
        if (encoding < 0 || encoding > 3) {
            return "";
        }
        // Only the first string is kept; any values after a NUL separator are dropped.
        return untilNul(new String(body, 1, body.length - 1, charsets[encoding]));
    }

    /**
     * The text of a comment frame, which follows its encoding, language and short description.
     */
    private static String comment(byte[] body) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        // The body needs at least the encoding byte and the 3-byte language code.
        if (body.length < 4 || body[0] < 0 || body[0] > 3) {
            return "";
        }
        // Skips the encoding byte and the language code; what remains decodes to the short
        // description, a NUL, then the text.
        String all = new String(body, 4, body.length - 4, charsets[body[0]]);
        int nul = all.indexOf('\0');
        // With no NUL after the description, there is no text. The text's own byte order mark
        // survives decoding the body as one string, so it is stripped here.
        return nul < 0 ? "" : untilNul(all.substring(nul + 1).replace("\uFEFF", ""));
    }

    private static String latin1(byte[] data, int start, int length) {
        return untilNul(new String(data, start, length, StandardCharsets.ISO_8859_1));
    }

    private static String untilNul(String s) {
        int nul = s.indexOf('\0');
        // Cuts at the first NUL and trims, because fixed-size fields are padded with NULs or
        // spaces.
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    private static byte[] unsynchronise(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            out.write(in[i]);
            // Undoes unsynchronisation by dropping a 0x00 that follows 0xFF, so FF 00 E0 becomes
            // FF E0.
            if ((in[i] & 0xff) == 0xff && i + 1 < in.length && in[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static byte[] slice(byte[] data, int start, int length) {
        // A negative length yields an empty array instead of an exception.
        byte[] out = new byte[Math.max(length, 0)];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    private static int synchsafe(byte[] b, int at) {
        // Synchsafe integers carry 7 bits per byte, so bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Plain big-endian, so bytes 00 01 00 give 256.
            value = value << 8 | (b[at + i] & 0xff);
        }
        return value;
    }
}
