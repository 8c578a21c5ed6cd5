/*
 * Login screen view in the MVP frame. It inflates the layout, underlines the terms and privacy
 * links, and routes every click through one shared listener to the matching presenter action. It
 * redraws the agreement checkbox icon whenever the presenter reports a change in the selection
 * state. providePresenter and provideModel supply the LoginPresenter and LoginModel pair.
 */
package com.video.chat.controller.activity.login;

import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

public class LoginActivity extends BaseMVPFrameActivity<LoginContract.IPresenter, LoginContract.IModel> implements LoginContract.IView {

    private BaseTextView tvLogin;
    private ImageView ivSelectView;
    private LinearLayout llGoogleLogin;
    private BaseTextView tvTerms;
    private BaseTextView tvPrivacy;
    /**
     * One listener serves all five clickable views and dispatches on the view id; a null view is
     * ignored.
     */
    private final OnBaseClickListener mOnBaseClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            if (v == null) return;
            switch (v.getId()) {
                case R.id.tvLogin:
                    mPresenter.login();
                    break;
                case R.id.tvTerms:
                    mPresenter.toLookTerms();
                    break;
                case R.id.tvPrivacy:
                    mPresenter.toLookPrivacy();
                    break;
                case R.id.llGoogleLogin:
                    mPresenter.toGoogleLogin();
                    break;
                case R.id.ivSelectView:
                    mPresenter.onSelectViewClick();
                    break;
            }
        }
    };

    @Override
    protected LoginContract.IPresenter providePresenter() {
        return new LoginPresenter();
    }

    @Override
    protected LoginContract.IModel provideModel() {
        return new LoginModel();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        // The status bar colour is set before the layout is inflated.
        StatusBarUtil.setStatusBarMode(this, R.color.color_ffe358, true);
        setContentView(R.layout.activity_login);

        tvLogin = (BaseTextView) findViewById(R.id.tvLogin);
        llGoogleLogin = (LinearLayout) findViewById(R.id.llGoogleLogin);
        ivSelectView = (ImageView) findViewById(R.id.ivSelectView);
        tvTerms = (BaseTextView) findViewById(R.id.tvTerms);
        // setFlags replaces every paint flag, so anti-aliasing has to be switched back on after
        // the underline is set.
        TextPaint tvTermsPt = tvTerms.getPaint();
        tvTermsPt.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvTermsPt.setAntiAlias(true);
        tvPrivacy = (BaseTextView) findViewById(R.id.tvPrivacy);
        TextPaint tvPrivacyPt = tvPrivacy.getPaint();
        tvPrivacyPt.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyPt.setAntiAlias(true);

        // Listeners are attached only after every view field has been looked up, because
        // initListener dereferences each of them.
        initListener();
    }

    private void initListener() {
        tvLogin.setOnClickListener(mOnBaseClickListener);
        tvTerms.setOnClickListener(mOnBaseClickListener);
        tvPrivacy.setOnClickListener(mOnBaseClickListener);
        llGoogleLogin.setOnClickListener(mOnBaseClickListener);
        ivSelectView.setOnClickListener(mOnBaseClickListener);
    }

    /**
     * The presenter calls this once when the view is created and again on every toggle, so the
     * icon always mirrors its flag.
     */
    @Override
    public void onReceivedSelectedChanged(boolean selected) {
        if (selected) {
            ivSelectView.setImageResource(com.video.chat2c.R.drawable.login_selected);
        } else {
            ivSelectView.setImageResource(com.video.chat2c.R.drawable.login_unselect);
        }
    }
}
