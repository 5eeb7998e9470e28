/*
 * Lists the soundboard titles in a plain ListView and, when a row is tapped, starts the screen at
 * the same position in SCREENS. SCREENS and TITLES are paired by index, so they must keep the same
 * length and order. As the top screen it has no toolbar, no Up button and no parents.
 */
package com.mivorio.dev656972.app844459;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the soundboards' parent (R.array.activity_000_classes): lists the
 * soundboards by title and opens the one tapped. Its title shows in the theme's action bar.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Row i opens SCREENS[i]; tapping position 0, for example, starts Audio414439, whose title is
     * TITLES[0].
     */
    private static final Class<?>[] SCREENS = {Audio414439.class, Audio414443.class,
            Audio414445.class, Audio414446.class, Audio414447.class, Audio414448.class,
            Audio414449.class, Audio414451.class, Audio414452.class, Audio414453.class,
            Audio414454.class, Audio414455.class};
    private static final int[] TITLES = {R.string.Audio414439_activity_title,
            R.string.Audio414443_activity_title, R.string.Audio414445_activity_title,
            R.string.Audio414446_activity_title, R.string.Audio414447_activity_title,
            R.string.Audio414448_activity_title, R.string.Audio414449_activity_title,
            R.string.Audio414451_activity_title, R.string.Audio414452_activity_title,
            R.string.Audio414453_activity_title, R.string.Audio414454_activity_title,
            R.string.Audio414455_activity_title};

    @Override
    protected void setContentView() {
        // Titles are resolved once, when the view is built, so the list's length and order follow
        // TITLES exactly.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The view is a bare ListView with no R.id.toolbar in it, which is why isToolbarEnabled
        // must stay false: the base would otherwise look that toolbar up.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly, so every row in TITLES needs a screen at the same
        // index.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** The top screen: there is nothing above it. */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // With no names, findParent returns null and Up has nowhere to lead.
        return new String[0];
    }

    /**
     * Left empty because the base calls this only when the toolbar is enabled.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
