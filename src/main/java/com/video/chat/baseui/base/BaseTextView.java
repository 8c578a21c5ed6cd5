/*
 * TextView that resizes its compound drawables from XML width and height attributes, and can
 * shorten long text so its last character stays visible after an ellipsis. At construction init
 * reads the styleable attributes and prefers start and end drawables over left and right. It sets
 * a drawable's bounds when both its sizes were given, then reinstalls the four drawables. After
 * each measure, dealText trims the text if the last line is ellipsized. Draw, measure and setText
 * calls are wrapped so an exception from the base class is dropped.
 */
package com.video.chat.baseui.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.video.chat.baseui.R;

public class BaseTextView  extends AppCompatTextView {

    /**
     * -1 marks a size not given in XML; a drawable is resized only when both its width and height
     * differ from -1.
     */
    private int leftHeight = -1;
    private int leftWidth = -1;

    private int rightHeight = -1;
    private int rightWidth = -1;

    private int topHeight = -1;
    private int topWidth = -1;

    private int bottomHeight = -1;
    private int bottomWidth = -1;

    private boolean isNeedLastTextShow = false;

    public BaseTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.BaseTextView, defStyle, 0);

        if (a == null) {
            return;
        }

        // getIndexCount covers only the attributes actually present, so unset ones keep -1 or
        // false.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.BaseTextView_bottom_height) {
                bottomHeight = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_bottom_width) {
                bottomWidth = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_left_height) {
                leftHeight = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_left_width) {
                leftWidth = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_right_height) {
                rightHeight = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_right_width) {
                rightWidth = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_top_height) {
                topHeight = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_top_width) {
                topWidth = a.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.BaseTextView_need_last_text_show) {
                isNeedLastTextShow = a.getBoolean(attr, false);
            }

        }
        Drawable[] drawables = getCompoundDrawables();
        // Index 0 is left or start, 1 top, 2 right or end, 3 bottom. A relative drawable wins over
        // the absolute one on the same side, and both end up in the absolute slots passed to
        // setCompoundDrawables.
        Drawable[] drawablesRelative = getCompoundDrawablesRelative();
        //兼容RTL模式
        Drawable[] drawablesCompat = new Drawable[4];
        drawablesCompat[0] = drawablesRelative[0] == null ? drawables[0] : drawablesRelative[0];
        drawablesCompat[1] = drawables[1];
        drawablesCompat[2] = drawablesRelative[2] == null ? drawables[2] : drawablesRelative[2];
        drawablesCompat[3] = drawables[3];

        // ret always equals i and serves as the direction code for setCompoundDrawableSize.
        for (int i = 0, ret = 0; i < drawablesCompat.length; i++, ret++) {
            setCompoundDrawableSize(drawablesCompat[i], ret);
        }

        //修改真正的大小
        setCompoundDrawables(drawablesCompat[0], drawablesCompat[1], drawablesCompat[2], drawablesCompat[3]);

        a.recycle();

    }

    private void setCompoundDrawableSize(Drawable drawable, int direction) {
        if (drawable == null) {
            return;
        }

        int width = -1;
        int height = -1;
        switch (direction) {
            case 0://左
                height = leftHeight;
                width = leftWidth;
                break;
            case 1://上
                height = topHeight;
                width = topWidth;
                break;
            case 2://右
                height = rightHeight;
                width = rightWidth;
                break;
            case 3://下
                height = bottomHeight;
                width = bottomWidth;
                break;
        }

        // With either size missing, the drawable keeps whatever bounds it already has.
        if (width == -1 || height == -1) return;

        drawable.setBounds(0, 0, width, height);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any exception from drawing is dropped, so that frame may be incomplete instead of
            // crashing.
            super.onDraw(canvas);
        }catch (Exception e){

        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }catch (Exception e){
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        }catch (Exception e){

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // dealText runs after measuring so layout, line count and measured width reflect the
            // new size; it may call setText again.
            dealText();
        }catch (Exception e){
        }
    }

    /**
     * Only the paint flag is changed; no invalidate or relayout is requested here.
     */
    public void setFakeBoldText(boolean fakeBoldText) {
        TextPaint textPaint = getPaint();
        if (textPaint == null) return;

        if (textPaint.isFakeBoldText() != fakeBoldText) {
            textPaint.setFakeBoldText(fakeBoldText);
        }
    }

    public void setNeedLastTextShow(boolean isNeedLastTextShow) {
        this.isNeedLastTextShow = isNeedLastTextShow;
        dealText();
    }

    /**
     * Acts only when the last line is ellipsized. It appends "..." and the text's last character
     * to a prefix, trimming the prefix until the whole string fits. Example with text "abcdefg"
     * and tail "g": it tries "abcdefg...g", then "abcde...g", "abc...g" and "a...g". If even that
     * is too wide it returns and leaves the text unchanged.
     */
    private void dealText() {
        if (isNeedLastTextShow) {
            if (getLineCount() == 0) return;
            if (getLayout() == null) return;
            if (getLayout().getEllipsisCount(getLineCount() - 1) == 0) {
                return;
            }

            String source = getText().toString();
            String tail = source.substring(source.length() - 1);
            // A rough total width for all lines: measured width includes padding, and the product
            // ignores where lines actually break.
            int width = getMeasuredWidth() * getLineCount();
            while (true) {
                if (getPaint().measureText(source + "..." + tail) <= width) {
                    break;
                }
                // Two characters are removed from the prefix on each pass. When even "..." and
                // the last character do not fit, the text is left as it is.
                if (source.length() < 2) {
                    return;
                }
                source = source.substring(0, source.length() - 2);
            }

            setText(source + "..." + tail);
        }
    }
}
