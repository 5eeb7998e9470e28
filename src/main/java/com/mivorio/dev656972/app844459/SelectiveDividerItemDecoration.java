/*
 * Reserves space for a list divider in a RecyclerView laid out in one direction and draws it, but
 * only before children whose view holder asks for one; it also pads the first content item and the
 * last item. The constructor reads the themed listDivider drawable and the base padding.
 * getItemOffsets then makes room before each chosen child, sized as the base padding plus the
 * divider's intrinsic size. onDraw paints the divider in the last part of that room, directly
 * before the child. Both methods use shouldDrawDivider and skip position 0, so the reserved space
 * and the drawing stay in step.
 */
package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link RecyclerView.ItemDecoration} which draws the list divider only before items whose view holder
 * asks for one, and adds padding before the first content item and after the last item.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by view holders that decide, item by item, whether a divider goes before them;
     * other holders fall back to defaultDivider.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    private Drawable divider;

    private int orientation;

    /**
     * Set to true by the constructor and not changed in this class, so the first content item is
     * layout position 1 and position 0 is treated as a header.
     */
    private boolean hasHeader;

    /**
     * Extra space before the first content item and after the last one; the constructor sets it
     * equal to basePadding.
     */
    private int padding;

    private int basePadding;

    /**
     * Not assigned in this class, so holders that are not DividerAware keep its false default and
     * get no divider.
     */
    private boolean defaultDivider;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        int[] attrsArray = new int[] {
                android.R.attr.listDivider
        };
        TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted, because getItemOffsets and
        // onDraw both take the horizontal branch for any value that is not VERTICAL.
        if(orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = basePadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof DividerAware) {
            return ((DividerAware)viewHolder).isDividerEnabled();
        }
        else {
            return defaultDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int top = 0;
        int bottom = 0;
        // With a header, position 1 gets the leading padding; because of the else-if, an item that
        // is both the first content item and the last gets only the leading padding.
        if (position == ( hasHeader ? 1 : 0)) {
            top = padding;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = padding;
        }

        // Vertical example with padding and basePadding of 16 and a 2px divider: position 1 gets a
        // top of 16 + 16 + 2 = 34, a middle item gets 0 + 16 + 2 = 18, and the last item also gets
        // a bottom of 16.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(),
                        0, 0);
                top += basePadding;
                outRect.set(0, top + divider.getIntrinsicHeight(),
                        0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0,
                        0, 0);
                // The same sums go to the left and right offsets instead of the top and bottom.
                top += basePadding;
                outRect.set(top + divider.getIntrinsicWidth(), 0,
                        bottom, 0);
            }
        }
        else {
            // Children without a divider still get the header-side or end padding, but no base
            // padding.
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            }
            else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Adapter position 0 never reserves divider space, so it is skipped here too.
        if(orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the parent's width inside its padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            for(int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adds 0.5 and truncates, so a translation of 2.6 becomes 3 and the divider
                    // moves with an animated child.
                    int translation = (int)(child.getTranslationY() + 0.5f);
                    // Puts the divider's bottom edge at the outer edge of the child's top margin,
                    // which fills the last height pixels of the space getItemOffsets reserved and
                    // leaves the base padding blank above it.
                    int top = child.getTop() - params.topMargin - height + translation;
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for(int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    int translation = (int)(child.getTranslationX() + 0.5f);
                    // Same placement on the horizontal axis: the divider ends at the outer edge of
                    // the child's left margin.
                    int left = child.getLeft() - params.leftMargin - width + translation;
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
