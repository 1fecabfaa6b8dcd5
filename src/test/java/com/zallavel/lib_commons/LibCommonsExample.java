/*
 * The lib_commons example: an activity shows the privacy dialog with the shipped asset's text,
 * presses cancel, and measures a banner and the screen. Run it with:
 * mvn -q test -Dtest=LibCommonsExample
 */
package com.zallavel.lib_commons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibCommonsExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Shows the dialog with the given title and the text of the privacy_policy.txt asset, as
        // LibCommonsTest checks.
        UserUtils.showUserPrivate(activity, "privacy_policy.txt", "Privacy policy");
        // getLatestDialog gives the dialog Robolectric most recently saw shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog title: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText());
        System.out.println("dialog content: " + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
        dialog.findViewById(R.id.tv_cancle).performClick();
        // Idles the main looper so the dismiss has finished before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing after cancel: " + dialog.isShowing());

        FrameLayout root = new FrameLayout(activity);
        View banner = new View(activity);
        // Fixed 320 x 50 layout params, so the measured banner should come out 320 x 50 pixels.
        root.addView(banner, new FrameLayout.LayoutParams(320, 50));
        activity.setContentView(root);
        // The banner size is expected in HeightAndWidthUtil's static fields only once the looper
        // below has been idled and the view laid out.
        HeightAndWidthUtil.getBannerHeightAndWidth(banner, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("banner measured: " + HeightAndWidthUtil.bannerMeasured + ", "
                + HeightAndWidthUtil.bannerWidth + " x " + HeightAndWidthUtil.bannerHeight);

        // Stores the screen size in static fields; LibCommonsTest expects the display's real
        // metrics.
        HeightAndWidthUtil.getScreenHeightandWidth(activity);
        System.out.println("screen: " + HeightAndWidthUtil.screenWidth + " x " + HeightAndWidthUtil.screenHeight);
    }
}
