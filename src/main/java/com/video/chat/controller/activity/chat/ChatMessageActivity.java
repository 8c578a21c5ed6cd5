/*
 * Shows the recent private conversations in a pull-to-refresh RecyclerView and forwards every user
 * action to the presenter. The first data fills the list and switches to the content state. Later
 * pages arrive through the load-more callback, and single conversations are inserted, updated or
 * moved to the top as the presenter reports them. Paging is driven only by pull-up: the pull mode
 * is turned on after each delivery that says more data exists, and turned off otherwise.
 */
package com.video.chat.controller.activity.chat;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.TopView;
import com.video.chat.baseui.base.StateFrameLayout;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.baseui.pullToRefresh.PullToRefreshBase;
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView;
import com.video.chat.controller.adapter.chat.ChatMessageAdapter;
import com.video.chat.module.im.chat.ChatRecentInfo;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.util.List;

/**
 * 私信页面
 */
public class ChatMessageActivity extends BaseMVPFrameActivity<ChatMessageContract.IPresenter, ChatMessageContract.IModel> implements ChatMessageContract.IView {
    private PullToRefreshRecyclerView ptrRecyclerView;
    private ChatMessageAdapter mChatMessageAdapter;
    private StateFrameLayout sflState;

    /**
     * Starts the screen with no extras, since it needs nothing passed in.
     */
    public static void open(Activity activity) {
        Intent in = new Intent(activity, ChatMessageActivity.class);
        activity.startActivity(in);
    }

    @Override
    protected ChatMessageContract.IPresenter providePresenter() {
        return new ChatMessagePresenter();
    }

    @Override
    protected ChatMessageContract.IModel provideModel() {
        return new ChatMessageModel();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white);
        setContentView(R.layout.activity_chat_message);
        ((TopView) findViewById(R.id.topView)).initCommonTop(R.string.chat_message_title);
        sflState = findViewById(R.id.sflState);
        ptrRecyclerView = findViewById(R.id.ptrRecyclerView);
        RecyclerView recyclerView = ptrRecyclerView.getRefreshableView();
        // Paging stays off until the first delivery reports more data, so an empty or single-page
        // list can't be pulled.
        ptrRecyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        ptrRecyclerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> pullToRefreshBase) {}

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> pullToRefreshBase) {
                mPresenter.loadMoreConversations();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reports clicks and delete requests through the listener below, which only
        // hands them to the presenter.
        mChatMessageAdapter = new ChatMessageAdapter(mChatMessageListener);
        recyclerView.setAdapter(mChatMessageAdapter);
    }

    private final ChatMessageAdapter.IChatMessageListener mChatMessageListener = new ChatMessageAdapter.IChatMessageListener() {
        @Override
        public void onItemClick(ChatRecentInfo recentConversation) {
            mPresenter.onConversationClick(recentConversation);
        }

        @Override
        public void onItemDelete(ChatRecentInfo recentConversation) {
            mPresenter.onConversationDelete(recentConversation);
        }
    };

    @Override
    public void onReceivedChatMessageData(boolean hasMore, List<ChatRecentInfo> list) {
        // 数据加载完成状态
        sflState.setState(StateFrameLayout.STATE_CONTENT);
        mChatMessageAdapter.setData(list);
        // For example, hasMore true enables pulling from the end; false disables it, so the last
        // page can't trigger another load.
        ptrRecyclerView.setMode(hasMore ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onReceivedMoreChatMessageData(boolean hasMore, List<ChatRecentInfo> list) {
        // The list can be null when the presenter could no longer reach the chat manager; it then
        // passes hasMore false.
        mChatMessageAdapter.setData(list);
        // Ends the pull-up loading indicator started by onPullUpToRefresh.
        ptrRecyclerView.onRefreshComplete();
        ptrRecyclerView.setMode(hasMore ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onReceivedConversationInserted(ChatRecentInfo recentConversation) {
        // The adapter is null until initViews has run, so updates that arrive earlier are dropped;
        // the same holds for the two methods below.
        if (mChatMessageAdapter != null) {
            mChatMessageAdapter.appendInTop(recentConversation);
        }
    }

    @Override
    public void onReceivedConversationUpdated(ChatRecentInfo recentConversation) {
        if (mChatMessageAdapter != null) {
            mChatMessageAdapter.update(recentConversation);
        }
    }

    @Override
    public void onReceivedConversationMoveToTop(ChatRecentInfo recentConversation) {
        if (mChatMessageAdapter != null) {
            mChatMessageAdapter.moveToTop(recentConversation);
        }
    }
}
