/*
 * Draws a red notification badge, either a plain dot or a rounded pill holding a short white
 * number. Text given through setText is kept in mText and cut to "99" when it has three or more
 * characters. The superclass gets an empty string, so onDraw paints both the background and the
 * number. setRemindLampType fixes the height, font size, padding and text baseline, then asks for
 * layout; onMeasure sizes the view from those values and onDraw redraws the same shape. The
 * starting type comes from the textBackgroundSize attribute.
 */
package com.video.chat.baseui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.video.chat.util.DipPxConversion;

public class RemindLampView extends AppCompatTextView {

    public RemindLampView(Context context) {
        super(context);
        initView(context, null);
    }

    public RemindLampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RemindLampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Replacement shown when the text has three or more characters, e.g. "120" becomes "99".
     */
    private final String mNumberSymbol = "99";

    /**
     * Half the view height, used as both corner radii so the background is a circle or a pill with
     * round ends.
     */
    private float mRadius;  //背景圆弧半径

    /**
     * Baseline that centers the text vertically; setRemindLampType computes it from the current
     * font metrics.
     */
    private float mTextY;  //文字绘制的y坐标
    private int mViewHeight = 0;
    private final RectF mBackRectF = new RectF();
    private final Paint mRemindLampPaint = new Paint();
    private RemindLampEnum mRemindLampType = RemindLampEnum.DOT;

    private int mBackgroundColor;

    /**
     * 由属性textBackgroundSize读取：1 对应 NUMBER_SMALL，2 对应 NUMBER_LARGE，其他值对应 DOT
     */
    private int mTextBackgroundSize = 0;

    /**
     * Width of the text bounds plus padding on both sides; onMeasure writes it and onDraw writes
     * it again.
     */
    private int mTextWidth;
    private int mTextPadding = 0;

    private int mFontSize = 0;
    private final Rect mRectOfMeasure = new Rect();
    private final Rect mRectOfDrawText = new Rect();

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null becomes an empty string, so the later length checks and getTextBounds calls always
        // get a string.
        mText = text == null ? "" : text.toString();
        if (mText.length() >= 3) {
            mText = mNumberSymbol;
        }
        // Passing an empty string stops TextView from drawing the text a second time over the
        // badge.
        super.setText("", type);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (context == null) {
            return;
        }

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RemindLampView);
            if (typedArray != null) {
                String typeStr = typedArray.getString(R.styleable.RemindLampView_textBackgroundSize);
                // The value is already copied into typeStr, so the array can be recycled before
                // parsing.
                typedArray.recycle();
                try {
                    // A missing attribute and a non-numeric value both end as 0, which getEnum
                    // turns into DOT; "2" gives NUMBER_LARGE.
                    if (typeStr == null) {
                        typeStr = "0";
                    }
                    mTextBackgroundSize = Integer.parseInt(typeStr);
                } catch (NumberFormatException e) {
                    mTextBackgroundSize = 0;
                }
            }
        }

        mRemindLampPaint.reset();
        mRemindLampPaint.setStyle(Paint.Style.FILL);
        mRemindLampPaint.setAntiAlias(true);
        mRemindLampPaint.setTextAlign(Paint.Align.CENTER);

        mBackgroundColor = ContextCompat.getColor(context, R.color.color_f81b3c);

        // Runs after the paint is reset, so the font size set in setRemindLampType is not cleared.
        setRemindLampType(RemindLampEnum.getEnum(mTextBackgroundSize));
    }

    /**
     * Each type sets the height from dp and the font size and padding from dimension resources;
     * DOT sets font size 0 and keeps whatever padding an earlier type left. Returns this so calls
     * can be chained.
     */
    public RemindLampView setRemindLampType(RemindLampEnum remindLampType) {
        mRemindLampType = remindLampType;
        switch (mRemindLampType) {
            case NUMBER_SMALL:
                mViewHeight = DipPxConversion.dip2px(getContext(), 12f);
                mFontSize = getContext().getResources().getDimensionPixelSize(R.dimen.font_minimum);

                mTextPadding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_tiny);
                // The cut is repeated here for text stored before the type changed; setText
                // already cuts later input.
                if (mText.length() >= 3) {
                    mText = mNumberSymbol;
                }
                break;
            case NUMBER_LARGE:
                mViewHeight = DipPxConversion.dip2px(getContext(), 18f);
                mTextPadding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_small);
                mFontSize = getContext().getResources().getDimensionPixelSize(R.dimen.font_min);
                if (mText.length() >= 3) {
                    mText = mNumberSymbol;
                }
                break;
            default:
                mViewHeight = DipPxConversion.dip2px(getContext(), 10f);
                mFontSize = 0;
        }
        // A height of 36px gives radius 18, so the ends of the background are full half circles.
        mRadius = mViewHeight / 2f;

        mRemindLampPaint.setTextSize(mFontSize);
        Paint.FontMetrics fm = mRemindLampPaint.getFontMetrics();
        // Ascent is negative, so this puts the middle of the glyph box at the middle of the view:
        // height 36, ascent -20 and descent 5 give (36 - (-15)) / 2 = 25.5.
        mTextY = (mViewHeight - (fm.descent + fm.ascent)) / 2f;

        // Needed because the measured size depends on the new height and padding.
        requestLayout();
        return this;
    }

    public RemindLampEnum getRemindLampType() {
        return mRemindLampType;
    }

    public enum RemindLampEnum {
        DOT,
        NUMBER_SMALL,
        NUMBER_LARGE;

        /**
         * 根据整形值返回枚举值
         */
        public static RemindLampEnum getEnum(int remindLampView) {
            switch (remindLampView) {
                case 1:
                    return RemindLampEnum.NUMBER_SMALL;
                case 2:
                    return RemindLampEnum.NUMBER_LARGE;
                default:
                    return RemindLampEnum.DOT;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size TextView computes here is overwritten by the setMeasuredDimension calls below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        switch (mRemindLampType) {
            case DOT:
                setMeasuredDimension(mViewHeight, mViewHeight);
                break;
            case NUMBER_SMALL:
            case NUMBER_LARGE:
                mRemindLampPaint.getTextBounds(mText, 0, mText.length(), mRectOfMeasure);

                // The width never drops below the height, so one digit gives a circle: text 14px
                // wide with padding 4 and height 36 gives 22, which is raised to 36.
                mTextWidth = mRectOfMeasure.width() + mTextPadding * 2;
                if (mTextWidth < mViewHeight) {
                    mTextWidth = mViewHeight;
                }
                setMeasuredDimension(mTextWidth, mViewHeight);
                break;
            default:
                setMeasuredDimension(mViewHeight, mViewHeight);
                break;
        }
    }

    /**
     * Has no initializer, so a value setText stores while the superclass constructor runs is not
     * overwritten afterwards; setRemindLampType, onMeasure and onDraw call mText.length() on it.
     */
    private String mText;

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are measured again because the text may have changed since the last measure.
        mRemindLampPaint.getTextBounds(mText, 0, mText.length(), mRectOfDrawText);
        mTextWidth = mRectOfDrawText.width() + mTextPadding * 2;
        switch (mRemindLampType) {
            case DOT:
                mBackRectF.set(0, 0, mViewHeight, mViewHeight);
                break;
            case NUMBER_SMALL:
            case NUMBER_LARGE:
                // A single character is drawn in a square whose side is the height, so the badge
                // is a circle; longer text uses the padded text width.
                if (mText.length() < 2) {
                    mBackRectF.set(0, 0, mViewHeight, mViewHeight);
                } else {
                    mBackRectF.set(0, 0, mTextWidth, mViewHeight);
                }
                break;
        }

        mRemindLampPaint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mBackRectF, mRadius, mRadius, mRemindLampPaint);  //draw back

        // The dot type draws only the background. Number types draw white text at the background's
        // horizontal middle, which works because the paint's text alignment is CENTER.
        if (mRemindLampType != RemindLampEnum.DOT) {  //draw number
            mRemindLampPaint.setColor(Color.WHITE);
            canvas.drawText(mText, (mBackRectF.left + mBackRectF.right) / 2f, mTextY, mRemindLampPaint);
        }
    }
}
