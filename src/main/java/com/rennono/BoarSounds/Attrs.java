package com.rennono.BoarSounds;

/**
 * The app's styleables under the names the views read them by.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        /**
         * adjust (0), heightRatio (1), parentId (2), widthRatio (3).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
