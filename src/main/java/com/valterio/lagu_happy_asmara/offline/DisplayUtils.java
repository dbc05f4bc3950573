package com.valterio.lagu_happy_asmara.offline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {

    /**
     * The key of the column scaling setting in res/xml/settings.xml, which has the same default.
     */
    static final String COLUMN_SCALING = "column_scaling";

    private DisplayUtils() {
    }

    static boolean isColumnScalingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(COLUMN_SCALING, true);
    }

    /**
     * The width of the screen held upright: its shorter side, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
