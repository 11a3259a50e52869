/*
 * Reads track tags from one asset descriptor in doInBackground through readTags. It hands the
 * result, or null, to the callback in onPostExecute. A cancelled task reports onCancelled instead
 * of a result.
 */
package com.zalvania.lgunafflma;

import android.content.res.AssetFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset; delivers null when it has none or can't be read. It closes the descriptor.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        InputStream in = null;
        try {
            in = files[0].createInputStream();
            return readTags(in);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // If createInputStream threw, in is still null, so the descriptor itself is closed
            // instead.
            closeQuietly(in != null ? in : files[0]);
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

    /**
     * Closing the stream closes the descriptor too; a failure to close doesn't lose tags already read.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
