/*
 * LinearLayout panel that reads a fade duration from its styled attributes and loads a fade
 * animation when it is constructed. A listener is kept ready to set the panel to GONE when an
 * animation it is attached to ends. A saved-state class carries the panel's visibility through a
 * Parcel.
 */
package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Kept when the layout gives no fadeDuration attribute.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Sets GONE rather than INVISIBLE, so once the animation finishes the panel also stops taking
     * up layout space.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Writes the base state first; the Parcel constructor reads in the same order, so the two
         * must change together.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
    }

    public SlidingPanel(Context context, AttributeSet attribute) {
        super(context, attribute);
        TypedArray a = context.obtainStyledAttributes(attribute, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, duration);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
