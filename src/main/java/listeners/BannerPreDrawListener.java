/*
 * Records a banner view's size in HeightAndWidthUtil once the view has been measured: on the first
 * pre-draw pass where both its width and height are non-zero, it stores them, sets bannerMeasured
 * and removes itself. Passes before that leave the fields alone.
 */
package listeners;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zallavel.lib_commons.HeightAndWidthUtil;

public class BannerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final View view;
    private final boolean isB;
    private final Integer i;

    public BannerPreDrawListener(View view, boolean isB, Integer i) {
        this.view = view;
        this.isB = isB;
        this.i = i;
    }

    @Override
    public boolean onPreDraw() {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width == 0 || height == 0) {
            return true;
        }
        HeightAndWidthUtil.bannerWidth = width;
        HeightAndWidthUtil.bannerHeight = height;
        HeightAndWidthUtil.bannerMeasured = true;
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        Log.d("banner", "bannerWidth=" + width + " bannerHeight=" + height + " isB=" + isB + " i=" + i);
        return true;
    }
}
