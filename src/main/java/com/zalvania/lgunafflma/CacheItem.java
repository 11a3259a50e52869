/*
 * A mutable record of one cached track: its URL, its file name, whether it is saved, its download
 * or playback state, and a progress value.
 */
package com.zalvania.lgunafflma;

/**
 * One entry of the audio cache map: a track URL and its downloaded file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url = "";
    /**
     * Relative to the cache directory.
     */
    public String fileName = "";
    public boolean saved;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
