/*
 * Tests lib_commons helpers inside a Robolectric activity. They cover UserUtils reading asset text
 * and streams, and the privacy dialog with its cancel button. They also check the banner and
 * screen sizes HeightAndWidthUtil records, and the default methods of SfIsPayOrderListener. The
 * banner fields are static and shared across tests, so setUp zeroes them before each one.
 */
package com.zallavel.lib_commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibCommonsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears banner state left by an earlier test or by the example, so the unmeasured check
        // starts from 0 and false.
        HeightAndWidthUtil.bannerWidth = 0;
        HeightAndWidthUtil.bannerHeight = 0;
        HeightAndWidthUtil.bannerMeasured = false;
    }

    @Test
    public void assetTextIsReadAndAMissingAssetGivesNull() {
        // The asset text is expected to start with its title line followed by a blank line.
        assertTrue(UserUtils.initAssets(activity, "privacy_policy.txt").startsWith("Privacy policy\n\n"));
        // A missing asset gives null instead of throwing.
        assertNull(UserUtils.initAssets(activity, "no_such_asset.txt"));
    }

    @Test
    public void getStringEndsEveryLineWithNewline() {
        byte[] text = "a\r\nb".getBytes(StandardCharsets.UTF_8);
        // \r\n counts as one line break and each line gets \n, so "a\r\nb" gives "a\nb\n", ending
        // in a newline the input did not have.
        assertEquals("a\nb\n", UserUtils.getString(new ByteArrayInputStream(text)));
        // Empty input gives an empty string, not null.
        assertEquals("", UserUtils.getString(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void privacyDialogShowsTitleAndTextAndCancelDismissesIt() {
        UserUtils.showUserPrivate(activity, "privacy_policy.txt", "Title");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // The dialog's content must equal the asset text exactly as initAssets reads it.
        assertEquals(UserUtils.initAssets(activity, "privacy_policy.txt"),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_cancle).performClick();
        // Idles the main looper so the dismiss has finished before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerSizeIsRecordedOnceTheViewIsMeasured() {
        // The view is attached to no window, so its measured size stays 0 x 0.
        View unmeasured = new View(activity);
        HeightAndWidthUtil.getBannerHeightAndWidth(unmeasured, true, 1);
        // A pre-draw pass dispatched by hand on the zero-size view must leave bannerMeasured false
        // and the width at the 0 that setUp put there.
        unmeasured.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(HeightAndWidthUtil.bannerMeasured);
        assertEquals(Integer.valueOf(0), HeightAndWidthUtil.bannerWidth);

        FrameLayout root = new FrameLayout(activity);
        View banner = new View(activity);
        // Laid out at 300 x 40, the sizes asserted below.
        root.addView(banner, new FrameLayout.LayoutParams(300, 40));
        activity.setContentView(root);
        HeightAndWidthUtil.getBannerHeightAndWidth(banner, false, 0);
        // Idling runs the layout and then the pre-draw pass that records the size.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HeightAndWidthUtil.bannerMeasured);
        assertEquals(Integer.valueOf(300), HeightAndWidthUtil.bannerWidth);
        assertEquals(Integer.valueOf(40), HeightAndWidthUtil.bannerHeight);
    }

    @Test
    public void screenSizeIsTheDisplaysRealSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including any system bars, and the util is
        // expected to match it.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        HeightAndWidthUtil.getScreenHeightandWidth(activity);
        assertEquals(Integer.valueOf(metrics.widthPixels), HeightAndWidthUtil.screenWidth);
        assertEquals(Integer.valueOf(metrics.heightPixels), HeightAndWidthUtil.screenHeight);
    }

    @Test
    public void payListenerDefaultsForwardToThePlainMethods() {
        List<String> calls = new ArrayList<>();
        // Only the four plain methods are implemented; every call below goes to a default method
        // of the interface.
        SfIsPayOrderListener listener = new SfIsPayOrderListener() {
            public void PaySucceed(String o, String t, float a, String c, String e, String s) {
                calls.add("succeed " + o + t + a + c + e + s);
            }

            public void PayFail(String msg) {
                calls.add("fail " + msg);
            }

            public void BePayAndReward(String o, String t, float a, String c, String e, String s) {
                calls.add("reward " + o + t + a + c + e + s);
            }

            public void BePayNotReward(String o, String t, String c, String a, String e, String s) {
                calls.add("noReward " + o + t + c + a + e + s);
            }
        };
        // The two-argument default drops the code 7 and passes only the message on.
        listener.PayFail(7, "declined");
        // Each WithGoods default drops the goods argument g and forwards the rest in the same
        // order.
        listener.PaySucceedWithGoods("o", "t", 1.5f, "c", "e", "s", "g");
        listener.BePayAndRewardWithGoods("o", "t", 2f, "c", "e", "s", "g");
        // BePayNotReward takes the amount as a String in fourth place, so "3" lands after "c".
        listener.BePayNotRewardWithGoods("o", "t", "c", "3", "e", "s", "g");
        // 1.5f and 2f become 1.5 and 2.0 when joined to strings.
        assertEquals(List.of("fail declined", "succeed ot1.5ces", "reward ot2.0ces", "noReward otc3es"), calls);
    }
}
