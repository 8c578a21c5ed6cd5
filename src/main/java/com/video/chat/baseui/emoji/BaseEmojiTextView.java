/*
 * Shows text whose Spannable is built by a RichTextSpanFactory, and routes taps between link
 * spans, the view's own click listener and the parent. Every setText is forced to a spannable
 * buffer so that the factory can build the spans, sized from the text size and coloured with the
 * link color from XML. onTouchEvent shows touches off links to the movement method and, when
 * dispatching to the parent, then declines them. LocalLinkMovementMethod arms a ClickableSpan on
 * down or move and fires it on up. When a LinkSpan fires it calls onLinkSpanClick, which sets
 * isSpanClick so that the next onClick is swallowed once instead of reaching the registered
 * listener.
 */
package com.video.chat.baseui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.video.chat.baseui.R;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.util.DipPxConversion;

import java.lang.ref.WeakReference;

public class BaseEmojiTextView extends BaseTextView implements View.OnClickListener {
    /**
     * Builds the spannable for each setText. It is created in init, or in setTextSize if that runs
     * first.
     */
    RichTextSpanFactory mSpanFactory;
    /**
     * Set by onLinkSpanClick and cleared by the next onClick, which it makes skip the listener
     * once.
     */
    private boolean isSpanClick;
    /**
     * The caller's listener. The view registers itself with super instead, so that onClick can
     * filter span taps.
     */
    OnClickListener onClickListener;
    /**
     * True when XML gave dispatchTouchEvent2Parent, which stops setOnClickListener from overriding
     * mDispatchToParent.
     */
    private boolean hasXmlDefinedDispatchToParent = false;
    /**
     * When true, onTouchEvent returns false for touches off links so the parent can handle them.
     */
    private boolean mDispatchToParent = true;
    OnLinkClickListener onLinkClickListener;

    public BaseEmojiTextView(Context context) {
        super(context);
        // initBefore runs before init so subclasses can prepare state before the span factory is
        // created and configured.
        initBefore(context, null);
        init(null);
    }

    public BaseEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBefore(context, attrs);
        init(attrs);
    }

    public BaseEmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBefore(context, attrs);
        init(attrs);
    }

    /**
     * Hook called before init
     *
     * @param context
     * @param attrs
     */
    protected void initBefore(Context context, AttributeSet attrs) {
    }

    private void init(AttributeSet attrs) {
        // The layout preview skips all setup, so mSpanFactory stays null there.
        if (isInEditMode()) {
            return;
        }
        mDispatchToParent = true;
        int linkColor = RichTextManager.DEFAULT_LINK_COLOR;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BaseEmojiTextView);
            linkColor = ta.getColor(R.styleable.BaseEmojiTextView_linkColor, linkColor);
            int aindex = R.styleable.BaseEmojiTextView_baseEmojiTextView_dispatchTouchEvent2Parent;
            // Records whether the attribute was given at all, since getBoolean alone cannot tell
            // an explicit true from the default.
            hasXmlDefinedDispatchToParent = ta.hasValue(aindex);
            mDispatchToParent = ta.getBoolean(
                    aindex,
                    mDispatchToParent);
            ta.recycle();
        }
        // setTextSize may already have made the factory during construction; it is reused here.
        if (mSpanFactory == null) {
            mSpanFactory = createSpanFactory();
        }
        // Span size is the text size plus 2dp in pixels. For example, a 42px text size at density
        // 3 adds 6px and gives 48.
        mSpanFactory.setSpanSize((int) (getTextSize() + DipPxConversion.dip2px(getContext(), 2)));
        mSpanFactory.setLinkColor(linkColor);
        // TextView passes text through this factory when it builds a SPANNABLE buffer, and setText
        // below always asks for one.
        setSpannableFactory(mSpanFactory);
        setLongClickable(false);
        // A transparent highlight keeps the selection that LocalLinkMovementMethod sets over a
        // tapped span from being painted.
        setHighlightColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));
    }

    public void setLinkHasUnderline(boolean hasLineder) {
        mSpanFactory.setHasLinkUnderLine(hasLineder);
    }

    public void setLinkClickable(boolean linkClickable) {
        mSpanFactory.setHasLinkClickable(linkClickable);
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
    }

    public BaseEmojiTextView setFontHighlight(boolean isFontHighlight) {
        mSpanFactory.setHasFontHighlight(isFontHighlight);
        return this;
    }

    public BaseEmojiTextView setFontParseSize(boolean isFontParseSize) {
        mSpanFactory.setFontParseSize(isFontParseSize);
        return this;
    }

    /**
     * Overridable hook, called from the constructors through init, so an override runs before the
     * subclass's own field initializers.
     */
    protected RichTextSpanFactory createSpanFactory() {
        return new RichTextSpanFactory();
    }

    public RichTextSpanFactory getSpanFactory() {
        return mSpanFactory;
    }

    public void setText(CharSequence text, BufferType type) {
        // Ignores the requested type so the text is always Spannable, which the span factory and
        // the touch handling rely on.
        super.setText(text, BufferType.SPANNABLE);
    }

    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        //change emoji view size with textsize 
        if (mSpanFactory == null) {
            mSpanFactory = createSpanFactory();
        }
        Context context = getContext();
        if (context != null) {
            mSpanFactory.setSpanSize((int) (getTextSize() + DipPxConversion.dip2px(context, 2)));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
        // Unless XML fixed the value, touches off links go to the parent only while no listener is
        // set.
        if (!hasXmlDefinedDispatchToParent) {
            mDispatchToParent = l == null;
        }
        // Registers this view rather than l, so that onClick can drop the click that follows a
        // link tap.
        super.setOnClickListener(l == null ? null : this);
    }

    @Override
    public boolean performLongClick() {
        // A long press clears the armed span, so lifting the finger does not also fire the link.
        MovementMethod mMovement = getMovementMethod();
        if (mMovement instanceof LocalLinkMovementMethod) {
            ((LocalLinkMovementMethod) mMovement).onPerformLongClick(this);
        }
        return super.performLongClick();
    }

    /**
     * Movement method that arms a ClickableSpan on ACTION_DOWN, or on ACTION_MOVE if none is armed
     * yet, and fires it on ACTION_UP. With selection on, it selects the span's text while pressed
     * and clears the selection when the touch ends or misses the text.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private ClickableSpan lastClickSpan;
        /**
         * Probe width in pixels. A touch whose character offset does not change 90px further right
         * counts as past the end of the line, not as a touch on a character.
         */
        private int FIX_LENGTH = 90;
        /**
         * When false, no selection is set and touches that miss the text are not consumed.
         */
        private boolean selection = true;

        public LocalLinkMovementMethod() {
        }

        public LocalLinkMovementMethod(boolean selectionSet) {
            selection = selectionSet;
        }

        /**
         * Buffer of the armed span, held weakly so this method does not keep a replaced text
         * reachable.
         */
        private WeakReference<Spannable> lastBufferReference;

        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (widget == null) {
                return false;
            }
            if (widget.getLayout() == null) {
                return false;
            }

            // Converts from view coordinates to layout coordinates by removing the padding and
            // adding the scroll offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();
            // Set when a touch ends an armed span or misses the text; it makes the method clear
            // the selection and consume the event.
            boolean isCland = false;
            if (action == MotionEvent.ACTION_DOWN) {
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int current = layout.getOffsetForHorizontal(line, x);
                // Example: with x at 300 on a line whose text ends at 250, both probes return the
                // line's end offset, so the touch counts as blank.
                int current0 = layout.getOffsetForHorizontal(line, x + FIX_LENGTH);
                if (current == current0 || buffer == null) {
                    isCland = true;
                } else {
                    // Only the first span found at the offset is used.
                    ClickableSpan[] link = buffer.getSpans(current, current, ClickableSpan.class);
                    if (link != null && link.length != 0) {
                        ClickableSpan clickableSpan = link[0];
                        // Spans that were removed from the buffer or have zero length are ignored.
                        if (clickableSpan != null && isSpanValid(buffer, clickableSpan)) {
                            lastClickSpan = clickableSpan;
                            lastBufferReference = new WeakReference<>(buffer);
                            widget.requestFocus();
                            widget.setPressed(true);
                            widget.invalidate();
                            if (selection) {
                                Selection.setSelection(buffer, buffer.getSpanStart(clickableSpan), buffer.getSpanEnd(clickableSpan));
                            }
                            // Consuming the down claims the gesture for this span.
                            return true;

                        }
                    }

                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Once a span is armed, moves keep it armed even if the finger leaves it.
                if (this.lastClickSpan != null) {
                    isCland = false;
                } else {
                    // With no span armed yet, a finger sliding onto a link arms it just as a down
                    // would.
                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int current = layout.getOffsetForHorizontal(line, x);
                    int current0 = layout.getOffsetForHorizontal(line, x + FIX_LENGTH);
                    if (current == current0 || buffer == null) {
                        isCland = true;
                    } else {
                        ClickableSpan[] link = buffer.getSpans(current, current, ClickableSpan.class);
                        if (link != null && link.length != 0) {
                            ClickableSpan clickableSpan = link[0];
                            if (clickableSpan != null && isSpanValid(buffer, clickableSpan)) {
                                lastClickSpan = clickableSpan;
                                lastBufferReference = new WeakReference<>(buffer);
                                widget.requestFocus();
                                widget.setPressed(true);
                                widget.invalidate();
                                if (selection) {
                                    Selection.setSelection(buffer, buffer.getSpanStart(clickableSpan), buffer.getSpanEnd(clickableSpan));
                                }
                                return true;
                            }

                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (this.lastClickSpan != null) {
                    // The span fires on up wherever the finger was lifted.
                    this.lastClickSpan.onClick(widget);
                    this.lastClickSpan = null;
                    isCland = true;
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (this.lastClickSpan != null) {
                    // A cancel disarms the span without firing it.
                    this.lastClickSpan = null;
                    isCland = true;
                }
            }
            // Without selection mode this path returns false and leaves the event to the caller.
            if (isCland && selection) {
                Selection.removeSelection(buffer);
                return true;
            }
            return false;
        }

        private boolean isSpanValid(Spannable buffer, ClickableSpan span) {
            // getSpanStart returns -1 for a span that is no longer attached to the buffer.
            int startIndex = buffer.getSpanStart(span);
            int endIndex = buffer.getSpanEnd(span);
            return startIndex >= 0 && endIndex > startIndex;
        }

        /**
         * Called from performLongClick. It clears the armed span only when the buffer is still
         * reachable and selection is on.
         */
        void onPerformLongClick(TextView textView) {
            if (this.lastClickSpan != null) {
                Spannable text = lastBufferReference.get();
                if (text != null && selection) {
                    Selection.removeSelection(text);
                    this.lastClickSpan = null;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        MovementMethod mMovement = getMovementMethod();
        CharSequence mText = getText();
        if (mMovement != null) {
            try {
                // isClickNormalText is false for a down or up on a link, so those skip this branch
                // and are left to super.onTouchEvent. Other touches are shown to the movement
                // method here first so it can clear its state.
                if (mText instanceof Spannable && isClickNormalText(event)) {
                    mMovement.onTouchEvent(this, (Spannable) mText, event);
                    // Declining the event lets the parent handle taps on plain text after the
                    // movement method has seen them.
                    if (mDispatchToParent) {
                        return false;
                    }
                }
            } catch (Exception e) {
                // If the movement method throws, the event falls back to TextView's own handling.
                return super.onTouchEvent(event);
            }
        }
        try {
            // An ArrayIndexOutOfBoundsException from TextView's handling is swallowed, and the
            // event is reported as unhandled.
            res = super.onTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        // A link tap already called onLinkSpanClick, so this one click is dropped and the listener
        // does not run as well.
        if (isSpanClick) {
            isSpanClick = false;
            return;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    public void onLinkSpanClick(String url) {
        // The flag is set before notifying so that the following onClick is skipped.
        isSpanClick = true;
        if (onLinkClickListener != null) {
            onLinkClickListener.OnLinkClick(url);
        }
    }

    @Override
    public boolean hasFocusable() {
        // Always reports no focusable content, whatever the view's focus settings.
        return false;
    }

    public int getEmojiSpanSize(){
        return mSpanFactory.getSpanSize();
    }

    /**
     * Returns true unless a down or up lands on a ClickableSpan; moves, cancels and other actions
     * count as normal text. Any exception, such as one from a null layout, counts as a link touch,
     * so the event goes to super.onTouchEvent.
     */
    private boolean isClickNormalText(MotionEvent event) {
        boolean outRange = true;
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
                x += getScrollX();
                y += getScrollY();
                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                if (x > layout.getLineWidth(line)) {
                    off = x;
                }
                if (getText() instanceof Spannable) {
                    ClickableSpan[] link = ((Spannable) getText()).getSpans(off, off, ClickableSpan.class);
                    if (link != null && link.length != 0) {
                        outRange = false;
                    }
                }
            } catch (Exception e) {
                outRange = false;
            }
        }
        return outRange;
    }

    /**
     * Receives the url of a LinkSpan tapped in this view.
     */
    public interface OnLinkClickListener {
        void OnLinkClick(String url);
    }
}
