/*
 * Checks two parts of opening a soundboard screen. The first is whether screen 39 shows its saved
 * playlist file or a freshly expanded list, depending on how old that file is. The second is
 * whether the toolbar's Up button leads back to the home activity, and is hidden when there is
 * none. Each test opens its screen through SoundboardScreensTest.start, which also drains the
 * playlist work the screen starts. tearDown closes those screens and services so nothing they
 * registered carries into the next test.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules a soundboard screen's opening rests on: its saved playlist file, and Up. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOpeningTest {
    /**
     * Fully qualified home activity class. The Up tests expect an intent to it, and the last test
     * removes it from the package manager.
     */
    private static final String HOME = "com.mivorio.dev656972.app844459.HomeActivity";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Destroys every screen and cache service the shared helper started and clears its static
        // lists, which would otherwise carry into the next test.
        SoundboardScreensTest.closeScreens();
    }

    /** Saves screen 39's playlist file with its first track renamed, made the given age ago. */
    private void savePlaylistFile(long ageMillis) throws Exception {
        // Builds screen 39's playlist from its four resource arrays through the expander. The
        // saved file then differs from a fresh expansion only in the first title set below, which
        // tells the two cases apart.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414439/playlist_844459_656972_414439";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.ownerClass = Audio414439.class.getName();
        JSONObject json = expander.resources(context, R.array.Audio414439_track_files,
                R.array.Audio414439_track_titles, R.array.Audio414439_track_descriptions,
                R.array.Audio414439_track_types).build().toJson();
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved tone");
        try (OutputStream out = context.openFileOutput("Audio414439_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        File file = context.getFileStreamPath("Audio414439_playlist.json");
        // Backdates the file. A false return, meaning the time could not be set, fails the setup
        // instead of letting the age tests pass or fail for the wrong reason.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
    }

    @Test
    public void freshSavedPlaylistIsShownAsSaved() throws Exception {
        // One hour old: 60 * 60 * 1000 = 3,600,000 ms, within a day, so the renamed first title is
        // expected.
        savePlaylistFile(60 * 60 * 1000L);

        Activity screen = SoundboardScreensTest.start("39").get();

        assertEquals(Arrays.asList("Saved tone", "Tone C", "Tone E"),
                SoundboardScreensTest.shownTitles(screen));
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        // Two days old: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, past a day, so the screen is
        // expected to expand the resources again and show the original first title.
        savePlaylistFile(2 * 24 * 60 * 60 * 1000L);

        Activity screen = SoundboardScreensTest.start("39").get();

        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"),
                SoundboardScreensTest.shownTitles(screen));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) SoundboardScreensTest.start("51").get();

        // With the home activity present, the action bar is expected to show the Up arrow.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Selecting home must be handled, start the home activity with FLAG_ACTIVITY_CLEAR_TOP,
        // and finish this screen as well.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(context, HOME), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWithoutAHomeScreen() throws Exception {
        // With the home activity removed from the package manager, the screen is expected to hide
        // Up and ignore the home item: nothing starts and the screen stays open.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, HOME));
        AppCompatActivity screen = (AppCompatActivity) SoundboardScreensTest.start("39").get();

        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
