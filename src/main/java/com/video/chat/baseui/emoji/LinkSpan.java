/*
 * Clickable span holding a url, a color and an underline flag. A tap hands the url to the
 * BaseEmojiTextView that holds the span, and drawing paints the text in the link color.
 */
package com.video.chat.baseui.emoji;

import android.text.TextPaint;
import android.view.View;

public class LinkSpan extends BaseClickableSpan {
    private String url;
    private boolean hasUnderLine;
    private int linkColor;

    public LinkSpan(String url, int linkColor, boolean hasUnderLine) {
        this.url = url;
        this.linkColor = linkColor;
        this.hasUnderLine = hasUnderLine;
    }

    @Override
    public void onClick(View widget) {
        // Taps in any other widget do nothing.
        if (widget instanceof BaseEmojiTextView) {
            ((BaseEmojiTextView) widget).onLinkSpanClick(url);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Replaces the color and underline that super set.
        ds.setColor(linkColor);
        ds.setUnderlineText(hasUnderLine);
    }

}
