/*
 * Tests DialogHint's priority and cancel rules under Robolectric. setUp registers the Cancelable
 * and UnCancelable configs with DialogHintManager.$() before it builds the activity, so make(Type,
 * ...) can build dialogs of both types. Each dialog is read back through
 * ShadowDialog.getLatestDialog. The first test shows a hint and then a lower-priority
 * LoadingDialog that stays hidden until the hint is confirmed. The second test checks which type
 * the back key closes.
 */
package com.video.chat.baseui.tools.hint.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.video.chat.baseui.R;
import com.video.chat.baseui.tools.hint.dialog.custom.CancelableConfig;
import com.video.chat.baseui.tools.hint.dialog.custom.LoadingDialog;
import com.video.chat.baseui.tools.hint.dialog.custom.UnCancelableConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHintTest {
    private Activity activity;

    @Before
    public void setUp() {
        // as BaseApplication configures them at start
        DialogHintManager.$()
                .configure(DialogConfig.Type.Cancelable, new CancelableConfig())
                .configure(DialogConfig.Type.UnCancelable, new UnCancelableConfig());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aLowerDialogWaitsUntilTheHigherOneIsGone() {
        int[] confirmed = {0};
        // The one-element array counts confirm callbacks made from the lambda.
        DialogHint.make(DialogConfig.Type.Cancelable, activity, "Message", android.R.string.ok, () -> confirmed[0]++).show();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("Message", ((TextView) hint.findViewById(R.id.universalDialog_tv_content)).getText().toString());

        // the loading dialog (priority -2) does not cover the hint (priority 0)
        LoadingDialog loading = new LoadingDialog(activity, null);
        DialogHint.make(loading).show();
        assertFalse(loading.isShowing());
        // hiding up to -2 leaves the hint
        DialogHint.hideBelowPriority(-2);
        assertTrue(hint.isShowing());

        // Shown again while the hint still covers it; confirming the hint must run the callback
        // once, close the hint and, after an idle, let the loading dialog show.
        DialogHint.make(loading).show();
        hint.findViewById(R.id.universalDialog_tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed[0]);
        assertFalse(hint.isShowing());
        assertTrue(loading.isShowing());

        // Closing the activity's dialog by code must also close the loading dialog.
        DialogHint.hideOwnDialog(activity);
        assertFalse(loading.isShowing());
    }

    @Test
    public void backCancelsOnlyTheCancelableType() {
        DialogHint.make(DialogConfig.Type.UnCancelable, activity, "Stay", android.R.string.ok, null).show();
        Dialog unCancelable = ShadowDialog.getLatestDialog();
        // Back must leave the UnCancelable dialog open, and neither type closes on a touch
        // outside.
        unCancelable.onBackPressed();
        assertTrue(unCancelable.isShowing());
        assertFalse(shadowOf(unCancelable).isCancelableOnTouchOutside());
        // Closed by code before the next make, since back cannot close it.
        DialogHint.hideOwnDialog(activity);

        DialogHint.make(DialogConfig.Type.Cancelable, activity, "Go", android.R.string.ok, null).show();
        Dialog cancelable = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(cancelable).isCancelableOnTouchOutside());
        cancelable.onBackPressed();
        assertFalse(cancelable.isShowing());
    }
}
