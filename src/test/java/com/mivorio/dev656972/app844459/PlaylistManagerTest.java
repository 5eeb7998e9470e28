/*
 * Runs one set of scenarios against thirteen playlist manager services, each found by name from a
 * screen number given by the parameter list. Each test creates the service through Robolectric and
 * registers a local receiver for five broadcast actions under that screen's prefix. Intents are
 * run by calling onHandleIntent reflectively on the test thread, and then the main looper is idled
 * so that queued broadcasts arrive. The manager's static playlist slot, also found by reflection,
 * supplies the input playlist and holds the result. The scenarios cover expand and save followed
 * by load, stale and missing files, saving without a file name, and cancelling an expansion.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Each playlist manager driven with the intents its screen builds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev656972.app844459.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    /**
     * The {0} pattern puts the screen number into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[] {"39", "43", "45", "46", "47", "48", "49", "50", "51", "52",
                "53", "54", "55"}) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String screen;
    private final String prefix;
    private final String filename;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> managerClass;
    private IntentService manager;

    /**
     * For example "39" gives the screen "Audio414439", the prefix
     * "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager." and the file
     * "Audio414439_playlist.json".
     */
    public PlaylistManagerTest(String number) {
        screen = "Audio4144" + number;
        prefix = PACKAGE + screen + ".PlaylistManager.";
        filename = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        managerClass = Class.forName(PACKAGE + screen + "_PlaylistManager");
        // Only create() is run, so the intents reach the manager through handle() and not through
        // the service's own queue.
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class))
                .create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // adding the default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The manager's static slot setter or getter (each manager names them its own way). */
    private Method slot(boolean setter) {
        // This picks the first static method whose name starts with set or get, ends with
        // Playlist, and takes one or zero parameters; setAccessible lets a private one be called.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("Playlist")
                    && m.getName().startsWith(setter ? "set" : "get")
                    && m.getParameterCount() == (setter ? 1 : 0)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no slot in " + managerClass);
    }

    private void setSlot(Playlist playlist) throws Exception {
        // The target is null because the slot methods are static.
        slot(true).invoke(null, playlist);
    }

    private Playlist getSlot() throws Exception {
        return (Playlist) slot(false).invoke(null);
    }

    /** Runs an intent on the manager as its worker thread would, then delivers the broadcasts. */
    private Intent handle(Intent intent) throws Exception {
        // Clearing first makes the list, and the returned last entry, hold only the broadcasts
        // from this intent.
        broadcasts.clear();
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // A reflective call runs the work synchronously on the test thread, so the slot and the
        // files are final when it returns.
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If the manager sent no broadcast, this throws IndexOutOfBoundsException and the test
        // fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name) {
        // The intent is explicit: it carries the prefixed action, no data, and the manager class
        // as its component.
        return new Intent(prefix + "action." + name, null, context, managerClass);
    }

    private int array(String name) {
        // Manager 50 has no screen; any screen's arrays do.
        String owner = screen.equals("Audio414450") ? "Audio414439" : screen;
        // getIdentifier returns 0 when no array has that name.
        return context.getResources().getIdentifier(owner + "_track_" + name, "array",
                context.getPackageName());
    }

    /** The screen's expandPlaylist(): a seed with the key in the slot, then EXPAND and save. */
    private Playlist expandAndSave() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        // For "Audio414439" the part after the first five characters is "414439", which gives
        // "Audio414439/playlist_844459_656972_414439".
        seed.key = screen + "/playlist_844459_656972_" + screen.substring(5);
        seed.type = Playlist.PlaylistType.MANUAL;
        setSlot(seed.build());
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", filename);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Intent last = handle(expand);
        // The expansion must be announced first and the save last.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last.getAction());
        Playlist expanded = getSlot();
        // The three tracks come from the screen's arrays, and the id is kept from the seed's key.
        assertEquals(3, expanded.size());
        assertEquals(seed.key, expanded.id);
        return expanded;
    }

    private Intent load(long maxAge) throws Exception {
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return handle(load);
    }

    @Test
    public void expandedAndSavedPlaylistLoadsBack() throws Exception {
        Playlist expanded = expandAndSave();
        // With the slot cleared, a playlist read from the slot afterwards can only have come from
        // the saved file.
        setSlot(null);
        Intent loaded = load(DAY);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(filename, loaded.getStringExtra(EXTRA + "FILENAME"));
        // Manager 53 hands a loaded playlist out through takePendingPlaylist rather than through
        // its slot.
        Playlist back = screen.equals("Audio414453")
                ? Audio414453_PlaylistManager.takePendingPlaylist() : getSlot();
        assertTrue(back.isEquivalent(expanded));
        assertEquals("Tone A", back.get(0).title);
        assertEquals(screen.equals("Audio414450") ? "Audio414450" : screen, back.folder);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        expandAndSave();
        File file = context.getFileStreamPath(filename);
        // Backdating the file by two days makes it older than the one-day limit, so the load
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        Intent stale = load(DAY);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 accepts any age.
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load(0).getAction());

        // With the file gone, the same load reports NOT_FOUND instead.
        assertTrue(file.delete());
        Intent missing = load(DAY);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutFileNameEndsInErrorSaving() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        // The seed has a key but the SAVE intent carries no FILENAME extra, which the manager
        // reports as ERROR with ERROR_SAVING.
        seed.key = screen + "/playlist";
        setSlot(seed.build());
        Intent error = handle(action("SAVE"));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheNextExpansion() throws Exception {
        // CANCEL goes in through onStartCommand and not through handle(), so the manager sees it
        // as a start request before the EXPAND below is handled.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.key = screen + "/playlist";
        Playlist before = seed.build();
        setSlot(before);
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        handle(expand);
        // Exactly one broadcast must arrive, the cancellation error, with no PLAYLIST_EXPANDED
        // before it.
        assertEquals(1, broadcasts.size());
        Intent error = broadcasts.get(0);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The slot must still hold the seed playlist, and no file may have been written.
        assertEquals(before, getSlot());
        assertFalse(context.getFileStreamPath(filename).exists());
    }
}
