/*
 * Describes a playable track as a Parcelable value: a uri, display texts, and a type that decides
 * how it is opened and whether it may be cached or shared. Equality and hashing compare every
 * field. The parcel form writes the fields in a fixed order that the private constructor reads
 * back.
 */
package com.renverix.arijit.singh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // Reads the names used in R.array.Audio574426_track_types; anything else is a file.
        static Type parse(String s) {
            // Comparison ignores case, and null matches neither name, so null parses as FILE.
            if ("asset".equalsIgnoreCase(s)) {
                return ASSET;
            }
            if ("stream".equalsIgnoreCase(s)) {
                return LIVE_STREAM;
            }
            return FILE;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Shared by every call of empty(), so it is never copied per caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String ensemble;
    public String composer;
    public String conductor;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Credit fields start as empty strings rather than null.
        this.ensemble = "";
        this.composer = "";
        this.conductor = "";
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        ensemble = in.readString();
        composer = in.readString();
        conductor = in.readString();
        // The type travels as its name, with null written for a null type; valueOf throws on a
        // name no constant has.
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean same(AudioItem a, AudioItem b) {
        // Null-aware equality: two nulls are the same, and a null and an item are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only FILE items count as cacheable; assets and live streams do not.
     */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    public boolean shareUri() {
        return !isAsset();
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
        // Compares all seven fields, so two items with one uri but different titles are not equal.
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(ensemble, other.ensemble)
                && Objects.equals(composer, other.composer)
                && Objects.equals(conductor, other.conductor)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, ensemble, composer, conductor, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the private Parcel constructor, which reads the strings back
        // in this sequence.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(ensemble);
        dest.writeString(composer);
        dest.writeString(conductor);
        dest.writeString((type != null) ? type.name() : null);
    }
}
