/*
 * Describes one track and is passed between components as a Parcelable. The uri alone decides the
 * source: a http, https or rtsp scheme makes it remote; no scheme and no leading slash makes it an
 * asset. Equality compares every field, while isSameTrack compares only normalized uris ignoring
 * case; AudioService uses the latter to find its current track in a reloaded playlist. The Builder
 * fills only file name, title, description and type, leaving artist, album and year null.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist folder), an
 * absolute file path or a remote address.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri, title, description, artist, album, year;
    public final Type type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static class Builder {
        public String fileName, title, description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(fileName, title, description, null, null, null, type);
        }
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, null, null, null, Type.FILE);
    }

    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return scheme != null && scheme.matches("(?i)https?|rtsp");
    }

    public boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null && !uri.startsWith("/");
    }

    public boolean hasSource() {
        // Only remote items count as having a source, so files and assets return false.
        return isRemote();
    }

    // Trimmed and percent-decoded, so "a%20b.mp3" and "a b.mp3 " name the same track.
    public static String normalize(String uri) {
        // Trimming comes before decoding, so " a%20 " becomes "a%20" and then "a ", keeping an
        // encoded space at the end.
        return Uri.decode(uri.trim());
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null items or null uris never match, not even two nulls.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Arrays.equals compares element by element with equals, so two null fields count as
        // equal.
        return Arrays.equals(fields(), other.fields());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use the same fields array.
        return Arrays.hashCode(fields());
    }

    private Object[] fields() {
        return new Object[] { uri, title, description, artist, album, year, type };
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, and a null type as a null string.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, in the order writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Playlist.enumOf(Type.class, in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
