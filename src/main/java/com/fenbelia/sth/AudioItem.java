package com.fenbelia.sth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: its title, description, location (uri) and type. Parcelable, because
 * the screens keep an item in their saved state and send one to SetRingtoneService. The credits
 * (artist, album, year) only feed the screens' share text.
 */
public class AudioItem implements Parcelable
{
    /**
     * What kind of location an item's uri is. In the resource arrays a type is written by its
     * name in any case, e.g. "asset", "remote", "live_stream" or "playlist".
     */
    public enum Type
    {
        /** A file under the app's assets (relative to the playlist's folder). */
        ASSET,
        /** A file on a server: it can be downloaded and cached. */
        REMOTE,
        /** A live stream on a server: it has no end, so it is never downloaded. */
        LIVE_STREAM,
        /** A playlist listing (M3U or PLS) on a server; Playlist.PlaylistExpander expands it. */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** The type a resource array names; an unknown name throws IllegalArgumentException. */
        static Type parse(String name)
        {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel item that is the same track as no item, itself included. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Null-safe: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return (a != null) && a.isSameTrack(b);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** A server's file or live stream: its uri is worth sharing, and a file can be downloaded. */
    public boolean isRemote()
    {
        return (type == Type.REMOTE) || (type == Type.LIVE_STREAM);
    }

    /** The same track is the same location; an item without one is the same as nothing. */
    public boolean isSameTrack(AudioItem other)
    {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /** Equal in every field (Playlist.indexOf looks items up by this equality). */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && (type == other.type)
            && Objects.equals(title, other.title) && Objects.equals(description, other.description)
            && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
            && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, type, title);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
