package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A screen as small as the base class allows, with the soundboards' layout and menu. */
    public static class Screen extends MivorioActivity {
        String[] parents = {"com.mivorio.dev656972.app844459.HomeActivity"};
        int swatchColor;
        int delayedAdLoads;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio414439_activity_title);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.soundboard_list_options_menu, menu);
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio414439_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Soundboard";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color;
        }
    }

    @Test
    public void opensWithToolbarTitleMenuAndDelayedAdLoad() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Soundboard 39", toolbar.getTitle().toString());
        assertEquals(AppInfo.getThemeColor(screen), screen.swatchColor);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertNotNull(toolbar.getMenu().findItem(R.id.repeat_mode).getSubMenu()
                .findItem(R.id.repeat_mode_all));
        assertEquals(0, screen.delayedAdLoads);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, screen.delayedAdLoads);
    }

    @Test
    public void upReturnsToAReachableParent() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        Screen screen = controller.get();
        // Any declared activity stands in for the home screen here.
        screen.parents = new String[] {"com.mivorio.dev656972.app844459.NoSuchActivity",
                "com.mivorio.dev656972.app844459.Audio414443"};
        controller.setup();
        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mivorio.dev656972.app844459.Audio414443", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenNoParentIsDeclared() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        controller.get().parents = new String[] {"com.mivorio.dev656972.app844459.NoSuchActivity"};
        Screen screen = controller.setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
