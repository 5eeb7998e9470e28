package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each soundboard screen, started as the home screen starts it: an explicit Intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest {
    private static final String PREFIX = "com.mivorio.dev656972.app844459.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio4144{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String number : "39 43 45 46 47 48 49 51 52 53 54 55".split(" ")) {
            screens.add(new Object[] {number});
        }
        return screens;
    }

    /** The screens a test started, closed after it: their receivers outlive a test otherwise. */
    private static final List<ActivityController<Activity>> started = new ArrayList<>();

    private final String number;

    public SoundboardScreensTest(String number) {
        this.number = number;
    }

    /**
     * Starts a screen with SoundboardService bound to it, then runs the playlist manager work the
     * screen asks for until none is left.
     */
    static ActivityController<Activity> start(String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PREFIX + "soundboard.action.START", null, context, SoundboardService.class);
        SoundboardService service = Robolectric.buildService(SoundboardService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, SoundboardService.class), service.onBind(bind));
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(PREFIX + "Audio4144" + number);
        ActivityController<Activity> controller =
                Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        started.add(controller);
        runPlaylistManagers();
        return controller;
    }

    static void closeScreens() {
        for (ActivityController<Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    /** Runs each started playlist manager's work on this thread, and delivers its broadcasts. */
    static void runPlaylistManagers() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                Class<?> manager = Class.forName(name);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Service service = (Service) Robolectric.buildService((Class) manager, intent).create().get();
                Method work = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The titles the screen's list shows, row by row. */
    static List<String> shownTitles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> trackTitles(Activity screen) {
        int id = screen.getResources().getIdentifier("Audio4144" + number + "_track_titles", "array",
                screen.getPackageName());
        return Arrays.asList(screen.getResources().getStringArray(id));
    }

    @Test
    public void opensWithItsTitleTracksAndMenu() throws Exception {
        Activity screen = start(number).get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Soundboard " + number, toolbar.getTitle().toString());
        assertEquals(trackTitles(screen), shownTitles(screen));
        Menu menu = toolbar.getMenu();
        for (int id : new int[] {R.id.refresh, R.id.stop, R.id.goto_current_track,
                R.id.shuffle_mode_on, R.id.shuffle_mode_off}) {
            assertNotNull(menu.findItem(id));
        }
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertEquals(3, repeat.size());
        assertTrue(repeat.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void recreateKeepsTheList() throws Exception {
        ActivityController<Activity> controller = start(number);

        controller.recreate();
        runPlaylistManagers();

        assertEquals(trackTitles(controller.get()), shownTitles(controller.get()));
    }
}
