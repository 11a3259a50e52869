package com.zalvania.lgunafflma;

/**
 * The app's own styleables, in the order that their views read the attributes.
 */
final class LibraryResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
