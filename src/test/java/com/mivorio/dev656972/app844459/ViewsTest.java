/*
 * Checks the app's custom views and its image-loading setup under Robolectric. It covers XML
 * attributes read by SlidingPanel and TintableImageView, a RecyclerView that drops its adapter
 * when detached, and an item decoration that picks offsets and a divider per row. Private fields
 * are read by reflection. Lists are built inside a themed activity and measured and laid out by
 * hand, so their children exist before the decoration is queried.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the named field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme supplies the attributes and dimensions that the views and the decoration
        // resolve.
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    @Test
    public void slidingPanelTakesItsDurationAttribute() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fadeDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity(), attrs);
        // 750 comes from the fadeDuration attribute; without that attribute the panel falls back
        // to 300, as checked next.
        assertEquals(750, field(panel, "duration"));

        SlidingPanel plain = new SlidingPanel(activity(), Robolectric.buildAttributeSet().build());
        assertEquals(300, field(plain, "duration"));
    }

    @Test
    public void tintableImageViewTakesItsTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintList, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity(), attrs);
        PorterDuffColorFilter filter = (PorterDuffColorFilter) view.getColorFilter();
        assertEquals(Color.RED, filter.getColor());
        // The tintList colour is applied as a SRC_IN colour filter; with no attribute, no filter
        // is set at all.
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());

        assertNull(new TintableImageView(activity(), Robolectric.buildAttributeSet().build()).getColorFilter());
    }

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            // Only position 2 has view type 1, so it alone gets a holder that reports its divider
            // as enabled.
            return viewType == 1 ? new Divided(view) : new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public int getItemViewType(int position) {
            return position == 2 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private static class Divided extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        Divided(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    private static DetachingRecyclerView shownList(Activity activity) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows());
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(root);
        // Measuring and laying out by hand at 480 by 800 creates the children; four 40-pixel rows
        // fit easily, so all four are attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterOnDetach() {
        DetachingRecyclerView list = shownList(activity());
        assertNotNull(list.getAdapter());
        assertEquals(4, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void selectiveDividerPadsFirstAndLastItemsAndMakesRoomForDividers() throws Exception {
        Activity activity = activity();
        DetachingRecyclerView list = shownList(activity);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int dividerHeight = ((android.graphics.drawable.Drawable) field(decoration, "divider")).getIntrinsicHeight();
        Rect rect = new Rect();

        // The rect is reused across rows, so each call must set all four sides; a leftover top
        // from row 2 would fail the row 3 check.
        decoration.getItemOffsets(rect, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), rect);
        // Expected offsets: row 1 gets top padding, row 2, the divider-aware holder, gets top
        // padding plus the divider height, and row 3, the last row, gets bottom padding only.
        decoration.getItemOffsets(rect, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, padding, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, padding + dividerHeight, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(3), list, null);
        assertEquals(new Rect(0, 0, 0, padding), rect);

        // Drawing with a null state should place the divider just above row 2, with its bottom
        // edge at that row's top.
        decoration.onDraw(new android.graphics.Canvas(), list, null);
        android.graphics.drawable.Drawable divider = (android.graphics.drawable.Drawable) field(decoration, "divider");
        assertEquals(list.getChildAt(2).getTop() - dividerHeight, divider.getBounds().top);
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton with the app's configuration, which is expected to set
        // ARGB_8888 decoding.
        assertSame(DecodeFormat.PREFER_ARGB_8888, field(glide, "decodeFormat"));
    }
}
