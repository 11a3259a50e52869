/*
 * Gets the app's display name, from its label resource when it has one and otherwise from the
 * label the package manager reports.
 */
package com.zalvania.lgunafflma;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
public final class AppUtils {

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        // Zero, which getAppNameId gives for a label that is not a resource, falls back to the
        // package manager's label.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
