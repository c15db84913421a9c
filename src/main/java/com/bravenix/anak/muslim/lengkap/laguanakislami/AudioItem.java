/*
 * Describes one playable track and carries it between components as a Parcelable. For playback,
 * identity is the source plus the URL, checked through sameAs and areSame, so titles and tags
 * never decide whether two items count as the same track. The parcel stores the source by its enum
 * name, then seven strings in a fixed order that createFromParcel reads back in that same order.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it comes from, its texts and the tags read from it. */
public class AudioItem implements Parcelable {

    /** Where a track is played from; parsed from the track-type word of the playlist arrays. */
    public enum Source {
        /**
         * isRemote treats FILE and STREAM alike, but only STREAM is live; AudioService then
         * reports the duration as unknown.
         */
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * One shared placeholder with empty texts; since its fields are public, callers must not
     * change it.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    public Source source;
    public String url;
    public String title;
    public String description;
    /**
     * Tags start as empty strings, not null, and are filled after construction, as
     * createFromParcel does.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return source == Source.FILE || source == Source.STREAM;
    }

    public boolean isUrlShareable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean sameAs(AudioItem other) {
        // Source and URL must both match. A null URL never matches anything, not even another item
        // whose URL is also null.
        return other != null && source == other.source && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Safe with nulls in either argument: a null a gives false, and sameAs itself rejects a
        // null b.
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The source travels by name(), so reordering the enum constants keeps parcels readable
        // but renaming one does not; createFromParcel must read the fields in exactly this order.
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads return source, url,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
