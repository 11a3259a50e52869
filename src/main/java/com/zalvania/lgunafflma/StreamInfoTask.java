/*
 * Looks up a stream's status page in the background and reports it to a TrackCallback.
 * doInBackground turns the stream URL into the server's /7.html address, fetches and decodes the
 * page, and parses its comma-separated body. On any failure it records a negative code in error
 * and returns null. onPostExecute then passes either the parsed info or the code followed by an
 * empty info.
 */
package com.zalvania.lgunafflma;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a SHOUTcast stream's status (listeners, bitrate, song title) from the server's 7.html page.
 */
final class StreamInfoTask extends MetadataTask<String, TrackInfo2> {
    /**
     * Negative codes handed to onError; a successful run sets error to 0.
     */
    static final int MALFORMED_METADATA_URI = -1;
    static final int IO_EXCEPTION = -2;
    static final int HTTP_CLIENT_PROTOCOL_EXCEPTION = -3;
    static final int OTHER_EXCEPTION = -4;

    /**
     * Lazy and DOTALL, so the group is the first body's content even when it spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the result on the main thread. On failure onError comes first, then onTrackInfo(TrackInfo2.empty()).
     */
    public interface TrackCallback {
        void onTrackInfo(TrackInfo2 info);

        /**
         * Both defaults do nothing, so a callback needs only onTrackInfo.
         */
        default void onError(String url, int code) {
        }

        default void onCancelled() {
        }
    }

    private final TrackCallback callback;
    /**
     * Kept for onError, which reports the URL that was asked for.
     */
    private String url;
    /**
     * Written by doInBackground and read by onPostExecute.
     */
    private int error = OTHER_EXCEPTION;

    StreamInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        // Only the first URL is used; none gives null, which statusUrl rejects as malformed.
        url = urls.length > 0 ? urls[0] : null;
        try {
            URL status = statusUrl(url);
            HttpURLConnection connection = connect(status);
            try {
                // Any code outside 200 to 299 fails; for example, 404 / 100 is 4.
                if (connection.getResponseCode() / 100 != 2) {
                    error = HTTP_CLIENT_PROTOCOL_EXCEPTION;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    // A page that is not in the expected form counts as a protocol error, the same
                    // as a bad status.
                    TrackInfo2 info = parseStatus(decode(readAll(in, 65536)));
                    error = info == null ? HTTP_CLIENT_PROTOCOL_EXCEPTION : 0;
                    return info;
                }
            } finally {
                // Runs after try-with-resources has closed the stream, and also on the early
                // return.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            error = MALFORMED_METADATA_URI;
        } catch (IOException e) {
            error = IO_EXCEPTION;
        } catch (RuntimeException e) {
            error = OTHER_EXCEPTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            callback.onError(url, error);
            info = TrackInfo2.empty();
        }
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /**
     * The status page of a stream: scheme://host[:port]/7.html.
     */
    static URL statusUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null) {
            throw new MalformedURLException("no URL");
        }
        // Surrounding spaces are trimmed before parsing.
        URL stream = new URL(streamUrl.trim());
        String scheme = stream.getProtocol();
        // Only http and https URLs with a host pass; other schemes, such as file, are rejected as
        // malformed.
        if (!("http".equals(scheme) || "https".equals(scheme)) || stream.getHost().isEmpty()) {
            throw new MalformedURLException("not an http URL: " + streamUrl);
        }
        // Keeps scheme, host and port and replaces the rest: a stream on port 8000 at /live maps
        // to the same host and port at /7.html. A URL with no port gives -1, which leaves the port
        // out.
        return new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
    }

    /**
     * Parses CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE from the page's body; null if it isn't in that form.
     */
    static TrackInfo2 parseStatus(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: 5,1,10,100,4,128,Artist, Song gives a
        // seventh field of Artist, Song.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        // Any of the six numeric fields that is not an integer rejects the whole page.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The STATUS field is stored as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Keeps only the title's first line, trimmed.
        info.songTitle = fields[6].split("[\r\n]", 2)[0].trim();
        return info;
    }

    /**
     * Tries strict UTF-8 first, which reports bad bytes instead of replacing them; ISO-8859-1 maps
     * every byte to a character, so the fallback cannot fail.
     */
    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}
