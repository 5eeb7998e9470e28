/*
 * Robolectric tests of Playlist, its PlaylistExpander builder, its PlaylistLoader file reader and
 * writer, and AudioItem. A helper builds a four-track list with a chosen repeat mode and shuffle
 * mode. The tests cover expansion from a screen's resource arrays, how build() picks the id and
 * the owner, bounds on the current index, and stepping forward and back under each repeat mode and
 * under shuffle. They also cover matching by id versus full equivalence, a JSON file round trip,
 * failures on missing or malformed files, and sending an AudioItem through a Parcel.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Four tracks: an asset, a remote file, a live stream and another asset. */
    private Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414439/playlist_844459_656972_414439";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // The four arrays run in parallel: index i of files, titles, descriptions and types
        // together describe track i.
        return expander.addTracks(
                new String[] {"a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live", "d.wav"},
                new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"},
                new String[] {"asset", "file", "stream", "asset"}).build();
    }

    @Test
    public void screenArraysExpandIntoAssetTracksUnderTheKeysFolder() {
        // hasResourceTracks reports that screen 39's type and file arrays describe tracks.
        assertTrue(Playlist.hasResourceTracks(context, R.array.Audio414439_track_types,
                R.array.Audio414439_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414439/playlist_844459_656972_414439";
        Playlist pl = expander.resources(context, R.array.Audio414439_track_files,
                R.array.Audio414439_track_titles, R.array.Audio414439_track_descriptions,
                R.array.Audio414439_track_types).build();
        // The three tracks come from the arrays, the folder is the part of the key before the
        // slash, and a freshly built list has no current track (-1).
        assertEquals(3, pl.size());
        assertEquals("Audio414439", pl.folder);
        assertTrue(pl.get(0).isAsset());
        assertEquals(-1, pl.getCurrentIndex());
        // The screens open "folder/uri" through an asset file descriptor: it must be stored
        // uncompressed. (Closing it needs java.io opened to Robolectric, so it is left open.)
        try {
            assertTrue(context.getAssets().openFd(pl.folder + "/" + pl.get(0).uri).getLength() > 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buildTakesTheKeyFromTheKeyFieldsAndTheOwnerFromAnIdThatIsNotTheKey() {
        // Here id holds a class name and storageKey holds the key, so the key becomes both id and
        // playlistId while the class name becomes ownerClass.
        Playlist.PlaylistExpander asIn46 = new Playlist.PlaylistExpander(context);
        asIn46.storageKey = "Audio414446/playlist_844459_656972_414446";
        asIn46.id = "com.mivorio.dev656972.app844459.Audio414446";
        Playlist pl = asIn46.build();
        assertEquals("Audio414446/playlist_844459_656972_414446", pl.id);
        assertEquals(pl.id, pl.playlistId);
        assertEquals("com.mivorio.dev656972.app844459.Audio414446", pl.ownerClass);

        // Here id is itself the key, and the owner comes from ownerClassName.
        Playlist.PlaylistExpander asIn48 = new Playlist.PlaylistExpander(context);
        asIn48.id = "Audio414448/playlist_844459_656972_414448";
        asIn48.ownerClassName = "com.mivorio.dev656972.app844459.Audio414448";
        pl = asIn48.build();
        assertEquals("Audio414448/playlist_844459_656972_414448", pl.id);
        assertEquals("com.mivorio.dev656972.app844459.Audio414448", pl.ownerClass);
    }

    @Test
    public void indexChecksIgnoreMinusOneAndOutOfRange() {
        Playlist pl = playlist(null, null);
        // Both -1 and 4 (equal to the size) are rejected, and the index stays at -1; get(4)
        // returns null rather than throwing.
        assertFalse(pl.setCurrentIndex(-1));
        assertFalse(pl.setCurrentIndex(4));
        assertEquals(-1, pl.getCurrentIndex());
        assertNull(pl.get(4));
        assertFalse(pl.isCurrentIndex(-1));
        assertTrue(pl.setCurrentIndex(3));
        assertTrue(pl.isCurrentIndex(3));
        assertEquals("D", pl.getCurrentItem().title);
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        // With no current track, a manual advance lands on 0; under OFF, previous fails at 0 and a
        // completed advance fails at 3, leaving the index unchanged.
        Playlist pl = playlist(Playlist.RepeatMode.OFF, null);
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, pl.getCurrentIndex());
        assertFalse(pl.previous());
        pl.setCurrentIndex(3);
        assertFalse(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, pl.getCurrentIndex());
        assertTrue(pl.previous());
        assertEquals(2, pl.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        // Under ALL_TRACKS, completing track 3 wraps to 0, and previous from 0 wraps back to 3.
        Playlist pl = playlist(Playlist.RepeatMode.ALL_TRACKS, null);
        pl.setCurrentIndex(3);
        assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(pl.previous());
        assertEquals(3, pl.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysACompletedTrackButSkipsOnManualAdvance() {
        // Under ONE_TRACK, a completed track 3 stays at 3, but a manual advance moves on and wraps
        // from 3 to 0.
        Playlist pl = playlist(Playlist.RepeatMode.ONE_TRACK, null);
        pl.setCurrentIndex(3);
        assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, pl.getCurrentIndex());
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, pl.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndGoesBackTheSameWay() {
        // Starting with no current track, four manual advances must reach four distinct indices
        // and a fifth must fail under OFF. Previous then retraces visited[2], visited[1] and
        // visited[0] in reverse. repeatMode is read on each call, so switching to ALL_TRACKS lets
        // previous from visited[0] wrap to visited[3], and advance from there wrap to visited[0].
        Playlist pl = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        int[] visited = new int[4];
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
            visited[i] = pl.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(4, seen.size());
        assertFalse(pl.advance(Playlist.AdvanceReason.MANUAL));
        for (int i = 2; i >= 0; i--) {
            assertTrue(pl.previous());
            assertEquals(visited[i], pl.getCurrentIndex());
        }
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(pl.previous());
        assertEquals(visited[3], pl.getCurrentIndex());
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(visited[0], pl.getCurrentIndex());
    }

    @Test
    public void sameListByIdButEquivalentOnlyWithTheSameTracks() {
        // matches compares only ids, so an empty list with the same key matches; isEquivalent also
        // needs the same tracks, and matches(null) is false.
        Playlist one = playlist(null, null), other = playlist(null, null);
        assertTrue(one.matches(other));
        assertFalse(one.matches((Playlist) null));
        assertTrue(one.isEquivalent(other));
        Playlist.PlaylistExpander shorter = new Playlist.PlaylistExpander(context);
        shorter.key = one.id;
        Playlist empty = shorter.build();
        assertTrue(one.matches(empty));
        assertFalse(one.isEquivalent(empty));
    }

    @Test
    public void savedFileReadsBackEverything() throws IOException {
        Playlist pl = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        pl.setCurrentIndex(2);
        pl.description = "described";
        pl.get(1).artist = "someone";
        // The loader built around a playlist writes it to the named file in the app's private
        // files directory.
        new Playlist.PlaylistLoader(pl).write(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        // open records the file's last-modified time in timestamp before anything is read.
        assertEquals(context.getFileStreamPath("round.json").lastModified(), loader.timestamp);
        // The read must bring back the folder, both modes, the current index, the description, a
        // changed artist and the stream source of track 2.
        Playlist back = loader.read(context);
        assertTrue(back.isEquivalent(pl));
        assertEquals(pl.folder, back.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals("described", back.description);
        assertEquals("someone", back.get(1).artist);
        assertTrue(back.get(2).source.isStream());
    }

    @Test
    public void missingAndBrokenFilesThrow() throws IOException {
        try {
            // Opening a file that does not exist throws FileNotFoundException straight away.
            new Playlist.PlaylistLoader().open(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open succeeds on a malformed file; the failure shows only at read, which throws
        // IOException and leaves hasFailed true.
        loader.open(context, "broken.json");
        try {
            loader.read(context);
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist(null, null).get(1);
        item.album = "album";
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name along with the fields, so readParcelable needs a
        // class loader that can find the class's CREATOR.
        parcel.writeParcelable(item, 0);
        // The position is rewound to 0 so that reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.isSameAs(item));
        assertEquals("B", back.title);
        assertEquals("b", back.description);
        assertEquals("album", back.album);
        // Track 1 is a "file" track at an http address, which the item reports as cacheable.
        assertTrue(back.isCacheable());
    }
}
