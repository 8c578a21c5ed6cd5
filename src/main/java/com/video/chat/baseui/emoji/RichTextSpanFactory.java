/*
 * Provides one shared Spannable factory that turns text into link- and font-styled Spannables
 * through RichTextManager.replace. The boolean settings are turned into flag bits on each
 * newSpannable call, so a setter affects every Spannable created after it by any user of the
 * shared instance.
 */
package com.video.chat.baseui.emoji;

import android.text.Spannable;

public class RichTextSpanFactory extends Spannable.Factory {
    private static final RichTextSpanFactory _instance = new RichTextSpanFactory();
    private boolean hasLinkUnderLine;
    private int mSpanSize;
    /**
     * Links are clickable by default; font color and size parsing are off until they are set.
     */
    private boolean hasLinkClickable = true, hasFontHighlight = false, hasFontParseSize = false;
    /**
     * Stays 0 until setLinkColor is called, and that value is passed on as the link color.
     */
    private int linkColor;

    public static Spannable.Factory getInstance() {
        return _instance;
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        int flag = 0;
        if (hasLinkClickable) {
            flag |= RichTextManager.FLAG_LINK_CLICKABLE;
        }
        if (hasLinkUnderLine) {
            flag |= RichTextManager.FLAG_LINK_HAS_UNDER_LINE;
        }
        if (hasFontHighlight) {
            flag |= RichTextManager.FLAG_FONT_HIGHLIGHT;
        }
        if (hasFontParseSize) {
            flag |= RichTextManager.FLAG_FONT_SIZE;
        }
        return RichTextManager.getInstance().replace(source, mSpanSize, flag, linkColor);
    }

    public void setHasLinkClickable(boolean hasLinkClickable) {
        this.hasLinkClickable = hasLinkClickable;
    }

    public void setHasFontHighlight(boolean hasFontHighlight) {
        this.hasFontHighlight = hasFontHighlight;
    }

    public void setFontParseSize(boolean hasFontParseSize) {
        this.hasFontParseSize = hasFontParseSize;
    }

    public Spannable getEmojiSpannable(CharSequence source) {
        // Flag 0: markup is still removed, but no link, color or size span is set.
        return RichTextManager.getInstance().replace(source.toString(), mSpanSize, 0, linkColor);
    }

    public int getSpanSize() {
        return mSpanSize;
    }

    public void setSpanSize(int spanSize) {
        this.mSpanSize = spanSize;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(int color) {
        this.linkColor = color;
    }

    public boolean isHasLinkUnderLine() {
        return hasLinkUnderLine;
    }

    public void setHasLinkUnderLine(boolean hasLinkUnderLine) {
        this.hasLinkUnderLine = hasLinkUnderLine;
    }
}
