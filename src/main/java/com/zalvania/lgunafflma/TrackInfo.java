/*
 * Holds a track's tag text and the callback that delivers it. The fields start empty rather than
 * null, so callers can show them without checks.
 */
package com.zalvania.lgunafflma;

/**
 * A track's ID3 tag info; a field the tag lacks is empty.
 */
final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
}

/**
 * Receives the result of an AssetInfoTask or FileMetadataTask on the main thread; null when the track has no tags.
 * It lives in this file because TrackInfoCallback.java is an excluded first-commit file.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);

    /**
     * The empty default body lets callers that don't care about cancellation implement only
     * onTrackInfo.
     */
    default void onCancelled() {
    }
}
