/*
 * Describes a playlist track by its URI, its type and its display texts, and moves between
 * components as a Parcelable. Two items count as the same track when their type and URI match,
 * whatever their titles or tags.
 */
package com.zalvania.lgunafflma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what kind of source it is and what to show for it.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET: a file in the app's assets, relative to the playlist folder. FILE: a remote audio
     * file. STREAM: a live stream. FEED: a podcast RSS feed, expanded into FILE items.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * A FILE item with an empty URI, so isSameAs matches it only with other FILE items whose URI
     * is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Fields are read in the order writeToParcel writes them. A null type name becomes a
            // null type instead of a valueOf failure.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not constructor arguments. They start empty and are set
     * afterwards, as createFromParcel does.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isHttpUrl(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the track can be downloaded or shared as a link.
     */
    public boolean isDownloadable() {
        return isHttpUrl(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored. Two items of the same type whose URIs are both null count
        // as the same.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by its enum name, so createFromParcel can restore it with valueOf.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
