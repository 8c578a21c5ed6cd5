/*
 * Checks that RichTextManager strips font and link markup from one string and puts a colour span
 * and a link span on the right words through both replace overloads, and that font attributes
 * which cannot be read leave the word without colour.
 */
package com.video.chat.baseui.emoji;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichTextManagerTest {
    /** Base64 of {"color":"ff0000"}. */
    private static final String RED = "eyJjb2xvciI6ImZmMDAwMCJ9";
    private static final String TEXT = "[font attributes=\"" + RED + "\"]Hi[/font] see [link attributes=\"u1\"]here[/link]";

    @Test
    public void fontMarkupBeforeLinkMarkupKeepsBothSpansOnTheirWords() {
        RichTextManager manager = RichTextManager.getInstance();
        int flag = RichTextManager.FLAG_LINK_CLICKABLE | RichTextManager.FLAG_FONT_HIGHLIGHT;
        // With both flags set the markup is removed, leaving "Hi see here": "Hi" spans 0 to 2, and
        // "here" starts after the seven characters of "Hi see " and ends at 11.
        Spanned spanned = (Spanned) manager.replace(TEXT, 0, flag, Color.BLUE);
        assertEquals("Hi see here", spanned.toString());
        assertSpan(spanned, ForegroundColorSpan.class, 0, 2);
        assertSpan(spanned, LinkSpan.class, 7, 11);

        Spanned withListener = (Spanned) manager.replace(TEXT, Color.BLUE, link -> { });
        assertEquals("Hi see here", withListener.toString());
        assertSpan(withListener, ClickableSpan.class, 7, 11);

        // font attributes that are not Base64 leave the word plain
        Spanned plain = (Spanned) manager.replace("[font attributes=\"x\"]Hi[/font]", 0, flag, Color.BLUE);
        assertEquals("Hi", plain.toString());
        assertEquals(0, plain.getSpans(0, 2, ForegroundColorSpan.class).length);
    }

    /**
     * Requires exactly one span of the type over the whole text, so a duplicate or stray span
     * fails as well as a misplaced one.
     */
    private static void assertSpan(Spanned spanned, Class<?> type, int start, int end) {
        Object[] spans = spanned.getSpans(0, spanned.length(), type);
        assertEquals(1, spans.length);
        assertEquals(start + "-" + end, spanned.getSpanStart(spans[0]) + "-" + spanned.getSpanEnd(spans[0]));
    }
}
