package com.mivorio.dev656972.app844459;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen's layout hook, a Toolbar as the action bar, Up navigation
 * to the parent screen and the hooks a screen overrides.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after onCreate the screen is asked to load its ad again. */
    private static final long AD_LOAD_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Answers whether one of the parents a screen names can be started. */
    public static class ParentChecker {
        /**
         * True when a class in {@link MivorioActivity#getParentClassNamesArray()} is an activity
         * of this app. The variant name ("material") is the only one the app has, so it does not
         * change the answer.
         */
        public boolean isReachable(MivorioActivity activity, String variant) {
            return findParent(activity) != null;
        }

        public boolean check(MivorioActivity activity, String variant) {
            return isReachable(activity, variant);
        }
    }

    /** The name one screen uses for {@link ParentChecker}. */
    public static class ParentNavigation extends ParentChecker {
    }

    /** The first parent named by the screen that is declared as an activity, or null. */
    private static ComponentName findParent(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, name);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in this build; try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // The toolbar's colour comes from the theme, -1 when there is none, with a title
            // colour that reads on it, as a colour swatch gives them.
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color,
                    ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout, before the toolbar is looked up in it. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screen's title for analytics; must have no side effects. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen takes the app's custom window colour; the screens choose their own. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads to a parent; shown as the toolbar's Up button. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Fully qualified class names of the screen's parent activities; the first declared wins. */
    public abstract String[] getParentClassNamesArray();

    /** Called a while after onCreate, when the screen may load its ad again. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar is set up with its colour (-1 for none) and its title colour. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its own menu. It must not
     * call back into that method, which would recurse; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the parent screen, brought to the front over this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
