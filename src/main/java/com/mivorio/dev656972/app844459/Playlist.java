package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list with its current index and its repeat and shuffle modes. Playlists are
 * built by a {@link PlaylistExpander} (from a screen's resource arrays) or read back by a
 * {@link PlaylistLoader}, and are shared by a screen, its playlist manager and the AudioService.
 * <p>
 * The screens and managers each call the same member by their own name; every name is served,
 * one implementation and the other names delegating to it. Fields with several names
 * ({@code id}/{@code playlistId}, {@code title}/{@code name}/{@code path}) are set together.
 */
public class Playlist {
    /** The storage key, e.g. "Audio414439/playlist_844459_656972_414439". */
    String id, playlistId;
    String title, name, path;
    /** The asset folder the item addresses of asset tracks are relative to. */
    String folder;
    PlaylistType type;
    /** The class name of the screen that built the list. */
    String ownerClass;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    int currentIndex = -1;
    int currentPosition;
    // Descriptive metadata, carried through expansion and the saved file.
    String description, imageUrl, link, category, author, artwork, website, creator, date,
            publisher, artist, album, genre, extras, imageName, group, defLocale, defTz, defArtUri,
            defSettings, coverArt;
    boolean sorted;
    // Values the screens copy from the AudioService when they hand it a list; never read back.
    int serviceIndex, position, savedIndex, playbackPosition, listIndex, resumePosition;
    long shuffleSeed;
    int[] playOrder, shuffleOrder, history;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, made when first needed under SHUFFLE. */
    private List<Integer> shuffled;

    private Playlist() {
    }

    private void setId(String key) {
        id = playlistId = key;
    }

    private void setTitle(String text) {
        title = name = path = text;
    }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistType { MANUAL }

    /** Why the list moves on: a user's skip, or the current track playing to its end. */
    enum AdvanceReason { MANUAL, COMPLETED }

    // ---------------------------------------------------------------- static helpers

    /**
     * Whether a screen's resource arrays hold tracks to expand: at least one file, and a type
     * for every file. Such a list goes through the screen's playlist manager and is saved.
     */
    static boolean hasResourceTracks(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesId);
        return files.length > 0 && res.getStringArray(typesId).length == files.length;
    }

    static boolean isExpandable(Context context, int typesId, int filesId) {
        return hasResourceTracks(context, typesId, filesId);
    }

    static boolean loadFromResources(Context context, int typesId, int filesId) {
        return hasResourceTracks(context, typesId, filesId);
    }

    /**
     * The screens call one of these before comparing their list with the service's. A playlist
     * needs no preparation, so they do nothing.
     */
    static boolean isLoggingEnabled() {
        return false;
    }

    static void reset() {
        isLoggingEnabled();
    }

    static void ensureLoaded() {
        isLoggingEnabled();
    }

    static void verify() {
        isLoggingEnabled();
    }

    static void prepare() {
        isLoggingEnabled();
    }

    static void initialize() {
        isLoggingEnabled();
    }

    static void empty() {
        isLoggingEnabled();
    }

    // ---------------------------------------------------------------- items and index

    int size() {
        return items.size();
    }

    int getCount() {
        return size();
    }

    /** The item at an index, or null when the index is out of range. */
    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getItem(int index) {
        return get(index);
    }

    AudioItem itemAt(int index) {
        return get(index);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    int currentIndex() {
        return getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    AudioItem getCurrent() {
        return getCurrentItem();
    }

    AudioItem currentItem() {
        return getCurrentItem();
    }

    AudioItem getItem() {
        return getCurrentItem();
    }

    /** Selects a track; an index of -1 or out of range leaves the current index untouched. */
    boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /** Whether the row at this index is the current track. */
    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex && isValidIndex(index);
    }

    boolean isCurrent(int index) {
        return isCurrentIndex(index);
    }

    boolean isPlayableIndex(int index) {
        return isCurrentIndex(index);
    }

    boolean isSelectable(int index) {
        return isCurrentIndex(index);
    }

    boolean isPlayable(int index) {
        return isCurrentIndex(index);
    }

    /** The address of the item at an index, the key the cache keeps it under; null if none. */
    String getItemUri(int index) {
        AudioItem item = get(index);
        return item == null ? null : item.uri;
    }

    String getUri(int index) {
        return getItemUri(index);
    }

    String getUrl(int index) {
        return getItemUri(index);
    }

    String getKey(int index) {
        return getItemUri(index);
    }

    String getItemKey(int index) {
        return getItemUri(index);
    }

    String getPathAt(int index) {
        return getItemUri(index);
    }

    String getFilename(int index) {
        return getItemUri(index);
    }

    String uriAt(int index) {
        return getItemUri(index);
    }

    /** The index of the same track (see {@link AudioItem#isSameAs}), or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfItem(AudioItem item) {
        return indexOf(item);
    }

    /** The index of the first item with this address, or -1. */
    int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        return indexOfUri(uri);
    }

    int indexOfUrl(String uri) {
        return indexOfUri(uri);
    }

    int indexOfPath(String uri) {
        return indexOfUri(uri);
    }

    int indexOfFilename(String uri) {
        return indexOfUri(uri);
    }

    // ---------------------------------------------------------------- moving

    /** The play order: the indexes in list order, or a fixed random order under SHUFFLE. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffled == null || shuffled.size() != items.size()) {
                shuffled = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    shuffled.add(i);
                }
                Collections.shuffle(shuffled);
            }
            return shuffled;
        }
        List<Integer> inOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            inOrder.add(i);
        }
        return inOrder;
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK.
     * At the end of the order the list wraps to its start unless repeat is OFF, in which case
     * nothing moves and false is returned. With no current track the first in order is taken.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int at = order.indexOf(currentIndex);
        if (at + 1 < order.size()) {
            currentIndex = order.get(at + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    boolean moveToNext(AdvanceReason reason) {
        return advance(reason);
    }

    boolean next(AdvanceReason reason) {
        return advance(reason);
    }

    /**
     * Moves to the previous track in play order; from the first (or with no current track) it
     * wraps to the last unless repeat is OFF, in which case nothing moves and false is returned.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        int at = order.indexOf(currentIndex);
        if (at > 0) {
            currentIndex = order.get(at - 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    boolean moveToPrevious() {
        return previous();
    }

    // ---------------------------------------------------------------- comparing

    /** The same list: the same storage key. False for null. */
    boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    boolean isSamePlaylist(Playlist other) {
        return matches(other);
    }

    boolean isSameAs(Playlist other) {
        return matches(other);
    }

    boolean sameAs(Playlist other) {
        return matches(other);
    }

    /** The same list with the same tracks in the same order (or the very same object). */
    boolean isEquivalent(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !matches((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean matches(Object other) {
        return isEquivalent(other);
    }

    boolean isIdentical(Object other) {
        return isEquivalent(other);
    }

    boolean isEqualTo(Playlist other) {
        return isEquivalent(other);
    }

    boolean isEqual(Object other) {
        return isEquivalent(other);
    }

    // ---------------------------------------------------------------- the saved form

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("title", title)
                .put("folder", folder).put("type", type == null ? null : type.name())
                .put("ownerClass", ownerClass)
                .put("repeatMode", repeatMode == null ? null : repeatMode.name())
                .put("shuffleMode", shuffleMode == null ? null : shuffleMode.name())
                .put("currentIndex", currentIndex).put("currentPosition", currentPosition)
                .put("sorted", sorted);
        String[] meta = metadata();
        for (int i = 0; i < META.length; i++) {
            json.put(META[i], meta[i]);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return json.put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.setId(json.optString("id", null));
        playlist.setTitle(json.optString("title", null));
        playlist.folder = json.optString("folder", null);
        String type = json.optString("type", null);
        playlist.type = type == null ? null : PlaylistType.valueOf(type);
        playlist.ownerClass = json.optString("ownerClass", null);
        String repeat = json.optString("repeatMode", null);
        playlist.repeatMode = repeat == null ? RepeatMode.OFF : RepeatMode.valueOf(repeat);
        String shuffle = json.optString("shuffleMode", null);
        playlist.shuffleMode = shuffle == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(shuffle);
        playlist.currentPosition = json.optInt("currentPosition");
        playlist.sorted = json.optBoolean("sorted");
        String[] meta = new String[META.length];
        for (int i = 0; i < META.length; i++) {
            meta[i] = json.optString(META[i], null);
        }
        playlist.setMetadata(meta);
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static final String[] META = {"description", "imageUrl", "link", "category", "author",
            "artwork", "website", "creator", "date", "publisher", "artist", "album", "genre",
            "extras", "imageName", "group", "defLocale", "defTz", "defArtUri", "defSettings",
            "coverArt"};

    private String[] metadata() {
        return new String[]{description, imageUrl, link, category, author, artwork, website,
                creator, date, publisher, artist, album, genre, extras, imageName, group,
                defLocale, defTz, defArtUri, defSettings, coverArt};
    }

    private void setMetadata(String[] m) {
        description = m[0]; imageUrl = m[1]; link = m[2]; category = m[3]; author = m[4];
        artwork = m[5]; website = m[6]; creator = m[7]; date = m[8]; publisher = m[9];
        artist = m[10]; album = m[11]; genre = m[12]; extras = m[13]; imageName = m[14];
        group = m[15]; defLocale = m[16]; defTz = m[17]; defArtUri = m[18]; defSettings = m[19];
        coverArt = m[20];
    }

    // ---------------------------------------------------------------- building

    /**
     * Builds a playlist. A screen sets the key, type, modes and owner (each under its own field
     * name) and may add its resource arrays; a playlist manager builds from a seed's id and title
     * and adds the arrays it reads. {@link #build()} reads the key from the first key field that
     * is set (key, storageKey, cachePath, path, name, id), and the owner from the owner fields,
     * else from an {@code id}/{@code playlistId} that is not the key.
     * <p>
     * A manager cancels it from the main thread while its worker thread adds tracks.
     */
    static class PlaylistExpander {
        String key, storageKey, cachePath, path, name, id, playlistId, title, folder;
        String ownerClass, ownerClassName, owner, activityClassName, className;
        PlaylistType type, playlistType;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        int currentIndex = -1;
        int currentPosition;
        String description, imageUrl, link, category, author, artwork, website, creator, date,
                publisher, artist, album, genre, extras, imageName, group, defLocale, defTz,
                defArtUri, defSettings, coverArt;
        boolean sorted;

        private final List<AudioItem> tracks = new ArrayList<>();
        private Context context;
        private volatile boolean cancelled, started, finished;

        PlaylistExpander(Context context) {
            this.context = context;
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds a track per file from the four string arrays, read from the resources. */
        PlaylistExpander resources(Context context, int filesId, int titlesId, int descriptionsId,
                                   int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        PlaylistExpander withResources(Context context, int filesId, int titlesId,
                                       int descriptionsId, int typesId) {
            return resources(context, filesId, titlesId, descriptionsId, typesId);
        }

        PlaylistExpander loadTracks(Context context, int filesId, int titlesId,
                                    int descriptionsId, int typesId) {
            return resources(context, filesId, titlesId, descriptionsId, typesId);
        }

        PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                       int descriptionsId, int typesId) {
            return resources(context, filesId, titlesId, descriptionsId, typesId);
        }

        PlaylistExpander loadFromResources(Context context, int filesId, int titlesId,
                                           int descriptionsId, int typesId) {
            return resources(context, filesId, titlesId, descriptionsId, typesId);
        }

        PlaylistExpander withTracks(Context context, int filesId, int titlesId,
                                    int descriptionsId, int typesId) {
            return resources(context, filesId, titlesId, descriptionsId, typesId);
        }

        /**
         * Adds one track per file: its title and description at the same index (null when the
         * array is shorter) and the kind its type token names. A file with an unknown type token
         * is skipped. Stops early once cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                PlayerType kind = PlayerType.fromToken(i < types.length ? types[i] : null);
                if (kind != null) {
                    tracks.add(new AudioItem(i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, files[i], kind));
                }
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            return addTracks(files, titles, descriptions, types);
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            return addTracks(files, titles, descriptions, types);
        }

        /** The playlist; with no tracks added, an empty one that carries the key and modes. */
        Playlist build() {
            Playlist playlist = new Playlist();
            String theKey = first(key, storageKey, cachePath, path, name, id);
            playlist.setId(theKey);
            playlist.setTitle(title);
            playlist.folder = folder != null ? folder
                    : theKey != null && theKey.indexOf('/') > 0
                    ? theKey.substring(0, theKey.lastIndexOf('/')) : null;
            playlist.type = type != null ? type : playlistType;
            playlist.ownerClass = first(ownerClass, ownerClassName, owner, activityClassName,
                    className, notKey(playlistId, theKey), notKey(id, theKey));
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            playlist.currentPosition = currentPosition;
            playlist.sorted = sorted;
            playlist.setMetadata(new String[]{description, imageUrl, link, category, author,
                    artwork, website, creator, date, publisher, artist, album, genre, extras,
                    imageName, group, defLocale, defTz, defArtUri, defSettings, coverArt});
            playlist.items.addAll(tracks);
            playlist.setCurrentIndex(currentIndex);
            finished = true;
            return playlist;
        }

        Playlist getPlaylist() {
            return build();
        }

        private static String first(String... values) {
            for (String value : values) {
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
            return null;
        }

        private static String notKey(String value, String key) {
            return value != null && value.equals(key) ? null : value;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Not yet adding tracks. */
        boolean isPending() {
            return !started && !finished;
        }

        /** Adding tracks, not yet built. */
        boolean isRunning() {
            return started && !finished;
        }

        boolean isStarted() {
            return isRunning();
        }

        boolean isActive() {
            return isRunning();
        }

        boolean isPreparing() {
            return isPending();
        }

        boolean isExpanding() {
            return isRunning();
        }
    }

    /** The expander under the name one manager builds with; the name is the title. */
    static class Builder extends PlaylistExpander {
        Builder(String id, String name) {
            super(id, name);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. A load opens the
     * file (recording its modification time, the time of the last save, as {@code timestamp} and
     * {@code lastModified}) and then reads the playlist; a save writes the playlist it was made
     * with. Failures are thrown: FileNotFoundException when there is no file, IOException for
     * anything else. A manager cancels it from the main thread by setting {@code state} or
     * {@code phase} to one of the CANCELLED constants.
     */
    static class PlaylistLoader {
        enum LoaderState { CANCELLED }

        enum LoaderPhase { CANCELLED }

        enum State { CANCELLED }

        volatile Enum<?> state, phase;
        long timestamp, lastModified;

        private final Playlist toWrite;
        private String text;
        private volatile boolean started, finished, failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist toWrite) {
            this.toWrite = toWrite;
        }

        void open(Context context, String filename) throws IOException {
            started = true;
            try {
                File file = context.getFileStreamPath(filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                timestamp = lastModified = file.lastModified();
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
            } catch (IOException e) {
                failed = finished = true;
                throw e;
            }
        }

        void load(Context context, String filename) throws IOException {
            open(context, filename);
        }

        void openForReading(Context context, String filename) throws IOException {
            open(context, filename);
        }

        /** The playlist in the opened file. */
        Playlist read(Context context) throws IOException {
            try {
                if (text == null) {
                    throw new IOException("no playlist file is open");
                }
                return fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        Playlist createPlaylist(Context context) throws IOException {
            return read(context);
        }

        Playlist load(Context context) throws IOException {
            return read(context);
        }

        Playlist toPlaylist(Context context) throws IOException {
            return read(context);
        }

        Playlist readPlaylist(Context context) throws IOException {
            return read(context);
        }

        Playlist getPlaylist(Context context) throws IOException {
            return read(context);
        }

        Playlist parse(Context context) throws IOException {
            return read(context);
        }

        Playlist buildPlaylist(Context context) throws IOException {
            return read(context);
        }

        /** Writes the playlist this loader was made with to the named file. */
        void write(Context context, String filename) throws IOException {
            started = true;
            try {
                if (toWrite == null) {
                    throw new IOException("no playlist to write");
                }
                byte[] bytes = toWrite.toJson().toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException | IOException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                finished = true;
            }
        }

        void save(Context context, String filename) throws IOException {
            write(context, filename);
        }

        void writePlaylist(Context context, String filename) throws IOException {
            write(context, filename);
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isFailed() {
            return hasFailed();
        }

        boolean hasError() {
            return hasFailed();
        }

        boolean isCancelled() {
            return isCancel(state) || isCancel(phase);
        }

        private static boolean isCancel(Enum<?> value) {
            return value == LoaderState.CANCELLED || value == LoaderPhase.CANCELLED
                    || value == State.CANCELLED || value == Store.State.CANCELLED;
        }

        /** Not yet opened or writing. */
        boolean isPending() {
            return !started && !finished;
        }

        /** Opened or writing, and not yet done. */
        boolean isRunning() {
            return started && !finished;
        }

        boolean isStarted() {
            return isRunning();
        }

        boolean isActive() {
            return isRunning();
        }

        boolean isOpening() {
            return isPending();
        }

        boolean isReading() {
            return isRunning();
        }

        boolean isLoading() {
            return isRunning();
        }

        boolean isSaving() {
            return isRunning();
        }
    }

    /** The loader under the name one manager uses, with its own cancel constant. */
    static class Store extends PlaylistLoader {
        enum State { CANCELLED }

        Store() {
        }

        Store(Playlist toWrite) {
            super(toWrite);
        }
    }
}
