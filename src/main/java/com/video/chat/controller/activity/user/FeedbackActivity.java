/*
 * Collects a feedback message with a question category and an optional photo, as the view of an
 * MVP trio with FeedbackPresenter and FeedbackModel. The presenter delivers categories to
 * onReceiveQuestionData, which fills a two-column grid and preselects the first; tapping a
 * category updates the type stored in the presenter. The photo button asks the presenter to get
 * permission and pick an image, which comes back through onReceivedSelectPhoto to be previewed.
 * Submit hands the typed text to the presenter, which checks it, uploads the photo if there is one
 * and sends the feedback.
 */
package com.video.chat.controller.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.video.chat.baseui.TopView;
import com.video.chat.baseui.base.BaseEditText;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.controller.adapter.user.FeedbackQuestionAdapter;
import com.video.chat.module.config.ConfigInfo;
import com.video.chat.util.CollectionUtil;
import com.video.chat.util.DipPxConversion;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.util.List;

public class FeedbackActivity
        extends BaseMVPFrameActivity<FeedbackContract.IPresenter, FeedbackContract.IModel>
        implements FeedbackContract.IView, FeedbackQuestionAdapter.IQuestionListener {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    private TopView topView;
    private FeedbackQuestionAdapter mQuestionAdapter;
    private BaseEditText beEditText;
    private ImageView imgQuestion;
    private BaseTextView tvSubmit;

    /**
     * Handles both the photo button and the submit button by view id; a null view is ignored.
     */
    private final OnBaseClickListener mOnBaseClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View view) {
            if (view == null) {
                return;
            }
            int id = view.getId();
            if (id == R.id.imgQuestion) {
                mPresenter.selectQuestionPhoto();
            } else if (id == R.id.tvSubmit) {
                Editable text = beEditText.getText();
                // A null Editable is sent as an empty string, which the presenter rejects with a
                // hint toast.
                String content = text != null ? text.toString() : "";
                mPresenter.toSubmitFeedback(content);
            }
        }
    };

    @Override
    protected FeedbackContract.IPresenter providePresenter() {
        return new FeedbackPresenter();
    }

    @Override
    protected FeedbackContract.IModel provideModel() {
        return new FeedbackModel();
    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white, true);
        setContentView(R.layout.activity_feed_back);
        topView = findViewById(R.id.topView);
        topView.initCommonTop(R.string.feedback_title);
        // As on the logout screen, the sp2px(15) pixel value is both the left padding and each
        // cell's top and right offset: with 45 px the grid shows 45 px at the left, 45 px between
        // columns and 45 px at the right.
        int itemMargin = DipPxConversion.sp2px(this, 15);
        RecyclerView questionRecyclerView = findViewById(R.id.questionRecyclerView);
        questionRecyclerView.setPadding(itemMargin, 0, 0, 0);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        questionRecyclerView.setLayoutManager(gridLayoutManager);
        questionRecyclerView.addItemDecoration(new ItemDecoration(2, itemMargin, itemMargin));
        questionRecyclerView.setAdapter(mQuestionAdapter = new FeedbackQuestionAdapter(this));
        beEditText = findViewById(R.id.beEditText);
        imgQuestion = findViewById(R.id.imgQuestion);
        tvSubmit = findViewById(R.id.tvSubmit);
        initListener();
    }

    private void initListener() {
        imgQuestion.setOnClickListener(mOnBaseClickListener);
        tvSubmit.setOnClickListener(mOnBaseClickListener);
    }

    @Override
    public void onSelectQuestion(ConfigInfo configInfo) {
        if (configInfo != null) {
            mPresenter.saveSelectQuestion(configInfo.getType());
        }
    }


    @Override
    public void onReceiveQuestionData(List<ConfigInfo> data) {
        mQuestionAdapter.setData(data);
        // Preselecting the first category means a submit without a tap still carries a type; an
        // empty or null list leaves it unset.
        if (!CollectionUtil.isEmpty(data)) {
            ConfigInfo first = data.get(0);
            if (first != null) {
                mPresenter.saveSelectQuestion(first.getType());
            }
        }
    }

    @Override
    public void onReceivedSelectPhoto(String photoPath) {
        // Wraps the absolute path in Universal Image Loader's file scheme so the loader reads it
        // from local storage into the photo button.
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(photoPath), imgQuestion);
    }

    @Override
    protected void initData() {

    }

    /**
     * Same spacing as the logout screen's decoration: fixed top and right gaps for each cell, with
     * the left gap taken from the padding.
     */
    static class ItemDecoration extends RecyclerView.ItemDecoration {
        private final int mSpanCount, mHMargin, mVMargin;

        ItemDecoration(int spanCount, int hMargin, int vMargin) {
            this.mSpanCount = spanCount;
            this.mHMargin = hMargin;
            this.mVMargin = vMargin;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.top = mVMargin;
            outRect.left = 0;
            outRect.right = mHMargin;
        }
    }


}
