/*
 * ImageView that tints its drawable with a color filter, taking the color from a ColorStateList
 * for the view's current drawable state. The list comes from the tintList attribute at
 * construction or from setTint. drawableStateChanged reapplies the tint when the list is stateful,
 * so states such as pressed or focused change the color.
 */
package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        loadAttributes(context, attributes, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadAttributes(context, attributeSet, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource is caught below and leaves the view untinted instead of failing
        // construction.
        if (context != null) {
            try {
                TintTypedArray aSet = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyle, 0);
                try {
                    int id = aSet.getResourceId(R.styleable.TintableImageView_tintList, 0);
                    // A resource id is resolved through AppCompatResources, which can load color
                    // state list files on older platform versions; otherwise the attribute is read
                    // as an inline color.
                    if (id != 0) {
                        tintList = AppCompatResources.getColorStateList(context, id);
                    }
                    else {
                        tintList = aSet.getColorStateList(R.styleable.TintableImageView_tintList);
                    }
                } finally {
                    aSet.recycle();
                }
                applyTint();
            } catch (Resources.NotFoundException e) {}
        }
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;

        if (tintList != null) {
            // A state with no match in the list yields 0, a fully transparent color.
            int paintColor = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(paintColor, mode);
            invalidate();
        }
        else {
            // A null list removes any filter, so setTint with a null list restores the plain
            // drawable.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has a single color, already applied by loadAttributes or
        // setTint, so it is not recomputed.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }
}
