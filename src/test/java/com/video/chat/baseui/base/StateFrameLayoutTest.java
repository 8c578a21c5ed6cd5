/*
 * Checks StateFrameLayout's failure state under Robolectric. A plain child view stands for the
 * content. Switching to the failure state hides that child and shows a text child whose click runs
 * the retry listener once. Switching back to the content state shows the child again and hides
 * that same failure view.
 */
package com.video.chat.baseui.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.video.chat.baseui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateFrameLayoutTest {

    @Test
    public void failureStateHidesContentAndRetryCallsBack() {
        Context context = RuntimeEnvironment.getApplication();
        StateFrameLayout layout = new StateFrameLayout(context);
        View content = new View(context);
        layout.addView(content);
        // A one-element array, because the lambda can only capture effectively final locals but
        // must count its calls.
        int[] retries = {0};
        layout.resetOnRetryListener(() -> retries[0]++);

        layout.setState(StateFrameLayout.STATE_FAILURE);
        assertEquals(View.INVISIBLE, content.getVisibility());
        View failure = findVisibleText(layout, context.getString(R.string.state_frame_failure));
        failure.performClick();
        assertEquals(1, retries[0]);

        layout.setState(StateFrameLayout.STATE_CONTENT);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.INVISIBLE, failure.getVisibility());
    }

    /**
     * Scans only the layout's direct children and returns the first TextView that shows exactly
     * this text and is visible, so a match also proves the view is shown; no match fails the test.
     */
    private static View findVisibleText(StateFrameLayout layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())
                    && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        throw new AssertionError("no visible view with text " + text);
    }
}
