package com.velsatix.aajseteripadmannewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The url is a remote URL, a local file, or the name of an asset
 * under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, read from the words of the track types array. */
    public enum TrackType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "live_stream" (any case) gives LIVE_STREAM, any other word AUDIO. */
        public static TrackType fromString(String word) {
            return "live_stream".equalsIgnoreCase(word) ? LIVE_STREAM : AUDIO;
        }
    }

    /**
     * Returned by empty() as the same object every time, so == can test for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isRemote() {
        return isRemoteUrl(url);
    }

    /** True when the url names an asset under the playlist's folder. */
    public boolean isAsset() {
        return url != null && !isRemote() && !url.startsWith("file://") && !url.startsWith("/");
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    /** Trims the url and drops a trailing '/', so "http://host/" and "http://host" compare equal. */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both are the same object, or both have urls that are equal once normalized (ignoring case). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares the stored strings exactly, so two items that differ only in url case or a
        // trailing slash are unequal here, though isSameTrack matches them.
        return Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(url, other.url)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals() compares, so equal items hash alike.
        return Objects.hash(title, description, url, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match CREATOR; trackType is written as its enum name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three reads fill url,
            // title and description in the order they were written; trackType is set after the
            // remaining strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
