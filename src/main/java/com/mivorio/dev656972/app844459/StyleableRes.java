package com.mivorio.dev656972.app844459;

/**
 * The styleable attribute arrays of the app's own views, as aapt generates them in R.
 */
final class StyleableRes {
    static final class styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
