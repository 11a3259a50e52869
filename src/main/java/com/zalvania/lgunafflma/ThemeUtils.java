/*
 * Reads colours out of themes. getColor reads one attribute through obtainStyledAttributes, and
 * every colour getter goes through it. getThemeColor first wraps the context in another theme, so
 * colorPrimary comes from that theme instead of the app's. The contrast and inactive helpers then
 * work on plain colours, picking black or white by luminance or blending two colours.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the app theme and of themes that it names, such as the toolbar theme.
 */
public final class ThemeUtils {

    /**
     * The resource id that a theme attribute names, or 0 when the theme doesn't set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument makes resolveAttribute follow references, so an attribute that points
        // at another attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Gives 0 when the theme doesn't set the attribute, and that can't be told apart from a colour
     * that is set to fully transparent black.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's text colour, used for the controls that are shown on the toolbar colour.
     */
    public static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, or the given colour when it has none.
     */
    public static int getSecondaryColor(Context themedContext, int color) {
        return getColor(themedContext, android.R.attr.textColorSecondary, color);
    }

    /**
     * The toolbar colour that a theme gives.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads colorPrimary from the given theme, not from the context's own theme, and gives 0
        // when that theme doesn't set it.
        return resolveColor(createThemedContext(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1, so white (1.0) gets the dark colour and black (0.0) gets the
        // light one; exactly 0.5 still gets the light one.
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xdf000000 : 0xdfffffff;
    }

    /**
     * An inactive control's colour: halfway between the background and the active colour.
     */
    public static int getInactiveColor(int background, int activeColor) {
        // Each ARGB channel becomes the mean of the two colours, so the result always lies between
        // them.
        return ColorUtils.blendARGB(background, activeColor, 0.5f);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // The TypedArray must be recycled once it has been read and never used again, which is why
        // the colour is copied out first.
        a.recycle();
        return color;
    }
}
