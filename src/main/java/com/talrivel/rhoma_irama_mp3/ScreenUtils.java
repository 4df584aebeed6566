package com.talrivel.rhoma_irama_mp3;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The screen's width in pixels when held upright. */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** Whether the screen is wider than when upright, so a grid should add columns to fill it. */
    static boolean shouldFillWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
