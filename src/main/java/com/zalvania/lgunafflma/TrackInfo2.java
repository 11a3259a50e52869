/*
 * Holds the listener counters, bitrate and song title of a stream status, with one shared instance
 * for the empty case.
 */
package com.zalvania.lgunafflma;

/**
 * A SHOUTcast stream's status, from its 7.html page.
 */
final class TrackInfo2 {
    /**
     * Every empty() caller gets this same object, so its public fields must stay untouched.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The shared result that stands for "no info".
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is package-visible and can be set to null from outside the class, so the
        // getter turns null into an empty string.
        return songTitle != null ? songTitle : "";
    }
}
