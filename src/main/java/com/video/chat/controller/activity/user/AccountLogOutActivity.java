/*
 * Lets a user pick a reason and delete their account, as the view half of an MVP trio with
 * AccountLogOutPresenter and AccountLogOutModel. The presenter pushes the reason list into
 * onReceiveReasonData, which fills a two-column grid and preselects the first entry. Taps on a
 * reason update the type stored in the presenter, and the submit button asks the presenter to log
 * out with whatever type is stored. The presenter and model instances come from providePresenter
 * and provideModel.
 */
package com.video.chat.controller.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.TopView;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.controller.adapter.user.AccountLogoutReasonAdapter;
import com.video.chat.module.config.ConfigInfo;
import com.video.chat.util.CollectionUtil;
import com.video.chat.util.DipPxConversion;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.util.List;

public class AccountLogOutActivity
        extends BaseMVPFrameActivity<AccountLogOutContract.IPresenter, AccountLogOutContract.IModel>
        implements AccountLogOutContract.IView, AccountLogoutReasonAdapter.IReasonListener {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, AccountLogOutActivity.class));
    }

    private TopView topView;
    private AccountLogoutReasonAdapter mReasonAdapter;
    private BaseTextView tvSubmit;

    /**
     * Routes clicks by view id; only the submit button is registered here, and a null view is
     * ignored.
     */
    private final OnBaseClickListener mOnBaseClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View view) {
            if (view == null) {
                return;
            }
            int id = view.getId();
            if (id == R.id.tvSubmit) {
                mPresenter.logoOut();
            }
        }
    };

    @Override
    protected AccountLogOutContract.IPresenter providePresenter() {
        return new AccountLogOutPresenter();
    }

    @Override
    protected AccountLogOutContract.IModel provideModel() {
        return new AccountLogOutModel();
    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white, true);
        setContentView(R.layout.activity_account_logout);
        topView = findViewById(R.id.topView);
        topView.initCommonTop(R.string.account_logout_title);
        // The sp2px(15) pixel value is both the grid's left padding and each cell's top and right
        // offset, so columns are evenly spaced: with 45 px there are 45 px at the left edge, 45 px
        // between columns from the first cell's right offset, and 45 px after the second column.
        int itemMargin = DipPxConversion.sp2px(this, 15);
        RecyclerView reasonRecyclerView = findViewById(R.id.reasonRecyclerView);
        reasonRecyclerView.setPadding(itemMargin, 0, 0, 0);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        reasonRecyclerView.setLayoutManager(gridLayoutManager);
        reasonRecyclerView.addItemDecoration(new ItemDecoration(2, itemMargin, itemMargin));
        reasonRecyclerView.setAdapter(mReasonAdapter = new AccountLogoutReasonAdapter(this));
        tvSubmit = findViewById(R.id.tvSubmit);
        initListener();
    }

    private void initListener() {
        tvSubmit.setOnClickListener(mOnBaseClickListener);
    }

    @Override
    public void onSelectReason(ConfigInfo configInfo) {
        if (configInfo != null) {
            mPresenter.saveSelectReasonData(configInfo.getType());
        }
    }

    @Override
    public void onReceiveReasonData(List<ConfigInfo> data) {
        mReasonAdapter.setData(data);
        // The first reason is stored right away so that a submit without any tap still sends a
        // reason type; an empty or null list leaves it unset.
        if (!CollectionUtil.isEmpty(data)) {
            ConfigInfo first = data.get(0);
            if (first != null) {
                mPresenter.saveSelectReasonData(first.getType());
            }
        }
    }

    @Override
    protected void initData() {

    }

    /**
     * Puts a fixed gap above and to the right of every cell; the left gap comes from the
     * RecyclerView's padding instead.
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
