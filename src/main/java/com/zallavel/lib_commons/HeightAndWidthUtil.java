/*
 * Keeps banner and screen sizes in shared static fields. Screen size is read at once from the
 * activity's display. Banner work is handed to a pre-draw listener that is registered on the view.
 */
package com.zallavel.lib_commons;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import listeners.BannerPreDrawListener;

public class HeightAndWidthUtil {
    public static Integer bannerWidth = 0, bannerHeight = 0;//banner的宽高
    public static Integer screenWidth, screenHeight;
    public static boolean bannerMeasured = false;

    /**
     * Nothing is measured during this call. The listener runs later, just before the view next
     * draws.
     */
    public static void getBannerHeightAndWidth(View view, boolean isB, Integer i) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(new BannerPreDrawListener(view, isB, i));

    }

    /**
     * getRealMetrics reports the full display size, including areas covered by system bars. The
     * two screen fields stay null until this method runs.
     */
    public static void getScreenHeightandWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d("screen", "--------------screenWidth=" + screenWidth + "------------------");
        Log.d("screen", "--------------screenHeight=" + screenHeight + "-------------------");
    }


}
