package com.mivorio.dev455392.app675995;

/**
 * The app's styleable attribute sets, as declared in res/values/attrs.xml.
 */
final class Styleables {

    private Styleables() {
    }

    static final class Attrs {
        /**
         * Indices: 0 borderConfiguration, 1 heightRatio, 2 targetViewId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
