/*
 * Parcelable value for one track, with the Type enum that the screens' track type strings name.
 * Sameness is by path and title only, and the remote and downloadable checks look at the path's
 * scheme as well as the type.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries in a screen's track arrays, named by the track type strings.
     */
    public enum Type {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A file at an http URL. */
        REMOTE,
        /** A live SHOUTCAST stream at an http URL. */
        SHOUTCAST,
        /** A .m3u or .pls file, bundled or at a URL, listing tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            // Only SHOUTCAST is live, and isDownloadable turns away live streams.
            return this == SHOUTCAST;
        }

        /**
         * The type named by a track type string.
         */
        static Type of(String name) {
            // Case and surrounding spaces are ignored: " Shoutcast " gives SHOUTCAST. An unknown
            // name throws IllegalArgumentException from valueOf, and a null one a
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance with public fields: every empty() caller gets the same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** URL, or file name relative to the playlist's folder; also the cache key. */
    public String path;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String path, String title, String description, Type type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An empty placeholder item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether two items, either of which may be null, are the same track.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; exactly one null does not, since isSameItem returns false
        // for a null other.
        return (first == second) || ((first != null) && first.isSameItem(second));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Decided by the path alone, not by type: a PLAYLIST at an https URL is remote, and a
        // REMOTE item with another scheme is not.
        return (path != null) && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * Whether the track can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        // Description, artist, album, year and type are ignored, so two items with the same path
        // and title match even when their types differ.
        return (other != null) && equal(path, other.path) && equal(title, other.title);
    }

    private static boolean equal(String first, String second) {
        return (first == null) ? (second == null) : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes as its name; createFromParcel reads the fields back in this exact order,
        // so the two must change together.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill path, title and description in the constructor's argument
            // order, which Java evaluates left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A name the enum lacks throws IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
