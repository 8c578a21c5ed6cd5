/*
 * Switches between content and three state views by visibility alone. The state views are created
 * and added as extra children on the first setState call, and each call walks all children and
 * shows only those that match the state. Any other child, from the layout or added in code, counts
 * as content.
 */
package com.video.chat.baseui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.chat.baseui.R;

/**
 * Shows its own children (the content) or, in their place, a loading, failure or empty view.
 * A tap on the failure view calls the retry listener.
 */
public class StateFrameLayout extends FrameLayout {
    public static final int STATE_LOADING = 1;
    public static final int STATE_FAILURE = 2;
    public static final int STATE_CONTENT = 3;
    public static final int STATE_EMPTY = 4;

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * Null until the first setState; addStateViews sets all three together, so a null loading view
     * means none of them exist yet.
     */
    private View mLoadingView;
    private View mFailureView;
    private View mEmptyView;
    private OnRetryListener mOnRetryListener;

    public StateFrameLayout(Context context) {
        super(context);
    }

    public StateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * May be null, in which case taps on the failure view do nothing.
     */
    public void resetOnRetryListener(OnRetryListener listener) {
        mOnRetryListener = listener;
    }

    /**
     * @param state {@link #STATE_LOADING}, {@link #STATE_FAILURE}, {@link #STATE_CONTENT} or
     *              {@link #STATE_EMPTY}
     */
    public void setState(int state) {
        // The lazy creation adds the state views after any inflated content, so they are the last
        // children and draw on top.
        if (mLoadingView == null) {
            addStateViews();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean visible;
            if (child == mLoadingView) {
                visible = state == STATE_LOADING;
            } else if (child == mFailureView) {
                visible = state == STATE_FAILURE;
            } else if (child == mEmptyView) {
                visible = state == STATE_EMPTY;
            } else {
                // This includes children added after the first setState, which are then shown or
                // hidden with the content.
                visible = state == STATE_CONTENT;
            }
            // INVISIBLE rather than GONE keeps the hidden children measured, so the layout's size
            // does not jump between states.
            child.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    private void addStateViews() {
        Context context = getContext();
        mLoadingView = new ProgressBar(context);
        // The spinner keeps its own size and is centred; the two text views fill the whole layout.
        addView(mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mFailureView = newTextView(context, R.string.state_frame_failure);
        // The listener field is read at tap time, so a later resetOnRetryListener takes effect
        // without rebuilding the views.
        mFailureView.setOnClickListener(new OnBaseClickListener() {
            @Override
            public void onBaseClick(View v) {
                if (mOnRetryListener != null) {
                    mOnRetryListener.onRetry();
                }
            }
        });
        mEmptyView = newTextView(context, R.string.state_frame_empty);
    }

    /**
     * Adds the view to this layout as a side effect; the caller keeps the returned reference so
     * setState can tell it apart.
     */
    private TextView newTextView(Context context, int text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return textView;
    }
}
