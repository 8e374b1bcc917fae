package com.renverix.arijit.singh;

/**
 * Styleables of the app's own views, declared in res/values/attrs.xml.
 */
final class AppStyles {

    private AppStyles() {
    }

    static final class AspectRatioStyleable {
        // Indices: 0 adjust flags (1 height, 2 width), 1 height ratio, 2 ancestor view id, 3 width ratio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
