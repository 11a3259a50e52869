/*
 * Reads the tags of one track in the background. A local file is read directly and an http(s) URL
 * through MetadataTask.connect, and both go through MetadataTask.readTags. The result, or null on
 * any failure, reaches the callback on the main thread; cancellation calls the callback's
 * onCancelled instead.
 */
package com.zalvania.lgunafflma;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a track at an http(s) URL or a local file path; delivers null when it has none or can't be read.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            String uri = uris[0];
            if (!uri.regionMatches(true, 0, "http://", 0, 7) && !uri.regionMatches(true, 0, "https://", 0, 8)) {
                try (InputStream in = new FileInputStream(uri)) {
                    return readTags(in);
                }
            }
            HttpURLConnection connection = connect(new URL(uri));
            try {
                // connect has already sent the request, so this only reads the stored code.
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return readTags(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Network, file and parsing errors all end up as null info.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
