/*
 * Runs a bottom-sheet chat input window over a dimmed backdrop and hands user actions to
 * EditChatInputPresenter, which sends messages or starts a video call and reports back through the
 * IView callbacks. On creation the presenter supplies the price label, any draft text and the
 * keyboard height threshold, and the activity then forces the soft keyboard open. A global layout
 * listener watches the visible window frame: the first time the keyboard shows, it records the
 * height, and once the keyboard has been seen open, a later drop below the threshold finishes the
 * window. Every exit path goes through finish(), which returns the current text and the recharge
 * flag to the caller as the activity result.
 */
package com.video.chat.controller.activity.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.MonitorKeyboardEditText;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.event.EventProxy;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

public class EditChatInputActivity extends BaseMVPFrameActivity<EditChatInputContract.IPresenter, EditChatInputContract.IModel> implements EditChatInputContract.IView {

    /**
     * Lock held by the layout listener, so that height checks and the keyboard-open flag change
     * together.
     */
    private final Object object = new Object();

    private MonitorKeyboardEditText mkInputEdit;
    private ImageView ivVideoChat;
    private BaseTextView tvSendPrice;
    private ImageView ivSendPrice;
    private View llBottomArea;
    private View vBlankView;
    /**
     * Set once the closing animation has been scheduled, so repeated back presses, blank-area taps
     * or scroll events start it only once; it is never reset.
     */
    private boolean isFinishingWithAnimator = false;
    private View mRootView;

    /**
     * True only after the layout listener has seen the keyboard open; it is cleared in
     * closeSoftKeyBoard so that hiding the keyboard during finish does not call finish again.
     */
    private boolean softKeyboardOpen = false;
    /**
     * Keyboard height in pixels: first the presenter's default, then replaced by the first
     * measured height.
     */
    private int mKeyBordHeight;
    /**
     * Minimum gap between display bottom and visible frame bottom, in pixels, that counts as the
     * keyboard being open (250dp from the presenter).
     */
    private int mDefaultHeight;
    /**
     * Lets only the first detected keyboard opening update the stored height and send the event;
     * later openings are ignored.
     */
    private boolean haveFirstChangeHeight = true;

    /**
     * Carried into the result intent as "open_recharge", so the caller knows the window closed
     * because a recharge panel is needed.
     */
    private boolean isOpenRecharge = false;

    @Override
    protected EditChatInputContract.IPresenter providePresenter() {
        return new EditChatInputPresenter();
    }

    @Override
    protected EditChatInputContract.IModel provideModel() {
        return new EditChatInputModel();
    }

    @Override
    public void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.transparent, true);
        setContentView(R.layout.activity_chat_edit_input);


        mRootView = findViewById(R.id.flRootView);
        ivVideoChat = (ImageView) findViewById(R.id.ivVideoChat);
        ivVideoChat.setOnClickListener(clickListener);
        mkInputEdit = (MonitorKeyboardEditText) findViewById(R.id.mkInputEdit);
        mkInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for the send action even when the text is empty, so that action is
                // consumed in both cases; other actions go to the default handling. The text is
                // not cleared here: it is cleared only when the presenter reports that the server
                // accepted the message.
                boolean isSend = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Editable text = mkInputEdit.getText();
                    if (text != null) {
                        String msgText = text.toString();
                        if (!TextUtils.isEmpty(msgText)) {
                            mPresenter.sendMessage(msgText);
                        }
                    }
                    isSend = true;
                }
                return isSend;
            }
        });
        tvSendPrice = (BaseTextView) findViewById(R.id.tvSendPrice);
        ivSendPrice = (ImageView) findViewById(R.id.ivSendPrice);
        findViewById(R.id.llSendView).setOnClickListener(clickListener);

        llBottomArea = findViewById(R.id.llBottomArea);
        vBlankView = findViewById(R.id.vBlankView);
        vBlankView.setOnClickListener(clickListener);
        // The listener is on the blank view's tree but measures the whole window's visible frame,
        // so it fires on any layout change, including keyboard show and hide.
        vBlankView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        startEnterAnimation();
    }

    @Override
    public void onReceivedParamsData(String chatGoldPrice, String mEditText) {
        onReceivedFreeMsgState(chatGoldPrice);
        if (!TextUtils.isEmpty(mEditText)) {
            mkInputEdit.setText(mEditText);
            mkInputEdit.setSelection(mEditText.length());
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void onActiveInputView(int defaultHeight, int mKeyBordDefaultHeight) {
        mDefaultHeight = defaultHeight;
        mKeyBordHeight = mKeyBordDefaultHeight;
        //默认弹起键盘
        mkInputEdit.setFocusable(true);
        mkInputEdit.setFocusableInTouchMode(true);
        mkInputEdit.requestFocus();
        showSoftInput(mkInputEdit);
        HelperUtil.App().setSoftKeyboardHeight(mKeyBordDefaultHeight);
        EventProxy.notifyEvent(1, mKeyBordDefaultHeight);
    }

    @Override
    public void onReceivedClearMsgInput() {
        mkInputEdit.setText("");
    }

    @Override
    public void onReceivedOpenRecharge() {
        isOpenRecharge = true;
        finish();
    }

    @Override
    public void onReceivedFreeMsgState(String chatGoldPrice) {
        final int freeMsgNumTotal = UserDataManager.ins().getFreeMsgNumTotal();
        final int freeMsgNum = UserDataManager.ins().getFreeMsgNum();
        if (freeMsgNum > 0) {
            ivSendPrice.setVisibility(View.GONE);
            tvSendPrice.setText(getString(R.string.chat_message_free_send, freeMsgNum, freeMsgNumTotal));
        } else {
            ivSendPrice.setVisibility(View.VISIBLE);
            tvSendPrice.setText(String.valueOf(chatGoldPrice));
        }
    }

    private final OnBaseClickListener clickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            switch (v.getId()) {
                case R.id.ivVideoChat:
                    mPresenter.callVideoChat();
                    break;
                case R.id.llSendView:
                    Editable text = mkInputEdit.getText();
                    if (text != null) {
                        String msgText = text.toString();
                        // Empty text is dropped without calling the presenter; the input stays as
                        // it is.
                        if (!TextUtils.isEmpty(msgText)) {
                            mPresenter.sendMessage(msgText);
                        }
                    }

                    break;
                case R.id.vBlankView:
                    finishWithAnimator();
                    break;
            }
        }
    };

    @Override
    public synchronized void onBackPressed() {
        finishWithAnimator();
        EventProxy.notifyEvent(1, 0);
    }

    @Override
    public void finish() {
        if (mkInputEdit != null) {
            Editable text = mkInputEdit.getText();
            Intent intent = new Intent();
            if (text != null) {
                intent.putExtra("send_chat_text", text.toString());
            }
            intent.putExtra("open_recharge", isOpenRecharge);
            setResult(RESULT_OK, intent);
        }
        closeSoftKeyBoard();
        super.finish();
        overridePendingTransition(0, 0);
        EventProxy.notifyEvent(1, 0);
    }

    public void startEnterAnimation() {
        // Posted so the bottom area has been laid out and getHeight() returns its real height as
        // the start offset. With zero durations the backdrop goes straight to 0.6 alpha and the
        // panel straight to its resting position; the root is made visible only when the set
        // starts.
        if (llBottomArea != null && vBlankView != null) {
            llBottomArea.setAlpha(1);
            llBottomArea.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator animatorBackground = ObjectAnimator.ofFloat(vBlankView, "alpha", 0f, 0.6f);
                    animatorBackground.setDuration(0L);
                    ObjectAnimator animatorBottomArea = ObjectAnimator.ofFloat(llBottomArea, "translationY", llBottomArea.getHeight(), 0f);
                    animatorBottomArea.setDuration(0L);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(animatorBackground).with(animatorBottomArea);
                    animatorSet.setInterpolator(new AccelerateInterpolator());
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mRootView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animation.removeListener(this);
                        }
                    });
                    animatorSet.start();
                }
            });
        }
    }

    public synchronized void finishWithAnimator() {
        // Does nothing if the activity is already finishing or the close animation was already
        // scheduled. It reverses the enter animation, and only in onAnimationEnd does it hide the
        // root and call finish(), so the result is still set through finish().
        if (!isFinishing() && !isFinishingWithAnimator) {
            isFinishingWithAnimator = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator animatorBackground = ObjectAnimator.ofFloat(vBlankView, "alpha", 0.6f, 0f);
                    animatorBackground.setDuration(0L);
                    ObjectAnimator animatorBottomArea = ObjectAnimator.ofFloat(llBottomArea, "translationY", 0f, llBottomArea.getHeight());
                    animatorBottomArea.setDuration(0L);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(animatorBackground).with(animatorBottomArea);
                    animatorSet.setInterpolator(new AccelerateInterpolator());
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mRootView.setVisibility(View.GONE);
                            animation.removeListener(this);
                            EditChatInputActivity.this.finish();
                        }
                    });
                    animatorSet.start();
                }
            });

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A scroll action is treated like a tap on the backdrop and closes the window; the event
        // is still passed to the default handling.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            finishWithAnimator();
        }
        return super.onTouchEvent(event);
    }

    public void showSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Forces the keyboard open and sets the window to resize with the keyboard always
            // visible; the resize is what moves the visible frame bottom that the layout listener
            // measures.
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void closeSoftKeyBoard() {
        // Cleared before the early return, so the flag is reset even if the views were never
        // inflated.
        softKeyboardOpen = false;
        if (mkInputEdit == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(mkInputEdit.getWindowToken(), 0);
        }
        // Switches the window to no resize with the keyboard always hidden, so the keyboard does
        // not come back while the window is closing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            synchronized (object) {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Gap between the display height and the visible frame bottom. For example,
                // display 2000 and frame bottom 1150 give 850; with a threshold of 750 (250dp at
                // density 3) that counts as the keyboard being open, and 850 becomes the stored
                // height. A later bottom of 2000 gives 0, which finishes the window if the
                // keyboard had been seen open.
                int heightDifference = getWindowManager().getDefaultDisplay().getHeight() - r.bottom;
                if (heightDifference >= mDefaultHeight) {
                    if (haveFirstChangeHeight) {
                        haveFirstChangeHeight = false;
                        mKeyBordHeight = heightDifference;
                        HelperUtil.App().setSoftKeyboardHeight(mKeyBordHeight);
                        EventProxy.notifyEvent(1, mKeyBordHeight);
                        softKeyboardOpen = true;
                    }
                } else {
                    if (softKeyboardOpen) {
                        finish();
                    }
                }
            }
        }
    };
}
