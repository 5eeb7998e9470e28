package com.mivorio.dev656972.app844459;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a {@link Playlist}. It is Parcelable because the screens keep it in their saved
 * state and hand it to SetRingtoneService in an Intent.
 * <p>
 * The screens name the same things differently, so the address is held under {@code uri},
 * {@code url} and {@code path}, and the kind under {@code source}, {@code playerKind},
 * {@code streamType}, {@code type} and {@code trackType}; each alias is set where its field is.
 */
public class AudioItem implements Parcelable {
    String title;
    String description;
    /** The asset name (relative to the playlist folder) or the remote address; the cache key. */
    String uri, url, path;
    String album;
    String artist;
    String year;
    String subtitle;
    String fileName;
    PlayerType source, playerKind, streamType, type, trackType;

    AudioItem(String title, String description, String uri, PlayerType source) {
        this.title = title;
        this.description = description;
        setUri(uri);
        setSource(source);
    }

    private void setUri(String address) {
        uri = url = path = address;
    }

    private void setSource(PlayerType kind) {
        source = playerKind = streamType = type = trackType = kind;
    }

    /** A placeholder for "no track": it has no address, so it is the same as no real item. */
    static AudioItem empty() {
        return new AudioItem("", "", null, PlayerType.ASSET);
    }

    static AudioItem emptyItem() {
        return empty();
    }

    static AudioItem none() {
        return empty();
    }

    boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    boolean isLocal() {
        return isAsset();
    }

    /** Only remote files are downloaded to the cache; assets are local and streams never end. */
    boolean isCacheable() {
        return source == PlayerType.FILE;
    }

    boolean isDownloadable() {
        return isCacheable();
    }

    boolean canDownload() {
        return isCacheable();
    }

    /** Whether the address means something outside the app, so that sharing it is useful. */
    boolean isRemote() {
        return source != PlayerType.ASSET && uri != null && uri.length() > 0;
    }

    boolean isShareable() {
        return isRemote();
    }

    boolean shouldShareUrl() {
        return isRemote();
    }

    boolean isPlayable() {
        return isRemote();
    }

    boolean isShoutcast() {
        return isRemote();
    }

    boolean isUrl() {
        return isRemote();
    }

    boolean hasPath() {
        return isRemote();
    }

    boolean isUrlVisible() {
        return isRemote();
    }

    boolean isLinkShareable() {
        return isRemote();
    }

    /** The same track: the same address and kind. The empty item matches nothing. */
    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    boolean isSameTrack(AudioItem other) {
        return isSameAs(other);
    }

    boolean isSameItem(AudioItem other) {
        return isSameAs(other);
    }

    boolean isSame(AudioItem other) {
        return isSameAs(other);
    }

    boolean matches(AudioItem other) {
        return isSameAs(other);
    }

    static boolean matches(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    static boolean same(AudioItem a, AudioItem b) {
        return matches(a, b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("description", description)
                .put("uri", uri).put("source", source == null ? null : source.name())
                .put("album", album).put("artist", artist).put("year", year)
                .put("subtitle", subtitle).put("fileName", fileName);
    }

    static AudioItem fromJson(JSONObject json) {
        String kind = json.optString("source", null);
        AudioItem item = new AudioItem(json.optString("title", null),
                json.optString("description", null), json.optString("uri", null),
                kind == null ? null : PlayerType.valueOf(kind));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        item.subtitle = json.optString("subtitle", null);
        item.fileName = json.optString("fileName", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source == null ? null : source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(subtitle);
        out.writeString(fileName);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString(), description = in.readString(), uri = in.readString();
            String kind = in.readString();
            AudioItem item = new AudioItem(title, description, uri,
                    kind == null ? null : PlayerType.valueOf(kind));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.subtitle = in.readString();
            item.fileName = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
