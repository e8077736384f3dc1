/*
 * Supplies DisplayMetrics for callers: when no override is stored, create asks the window service
 * for the default display and fills a fresh DisplayMetrics from it; otherwise it hands back the
 * stored object. The override sits in a static field shared by every caller, so it stays in effect
 * until setDisplayMetrics is called again, with null restoring the platform path.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Factory which creates DisplayMetrics that by default is retrieved from the Android
 * context. For testing purposes it is possible to assign a specific DisplayMetrics
 * in order to avoid dependencies towards Android
 */
public final class DisplayMetricsFactory {
    /**
     * Null means no override; a non-null value is returned itself on every call, so all callers
     * share one instance.
     */
    private static DisplayMetrics sMockedDisplayMetrics;

    /**
     * Creates and returns display metrics
     * @param context The application context used to retrieve display
     *            metrics
     * @return DisplayMetrics object which has been created
     */
    public static DisplayMetrics create(final Context context) {
        DisplayMetrics displayMetrics;

        if (sMockedDisplayMetrics == null) {
            WindowManager wm = (WindowManager)context
                    .getSystemService(Context.WINDOW_SERVICE);
            displayMetrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        } else {
            displayMetrics = sMockedDisplayMetrics;
        }

        return displayMetrics;
    }

    /**
     * Set display metrics that will always be used when created
     * @param displayMetrics
     */
    public static void setDisplayMetrics(final DisplayMetrics displayMetrics) {
        sMockedDisplayMetrics = displayMetrics;
    }
}
