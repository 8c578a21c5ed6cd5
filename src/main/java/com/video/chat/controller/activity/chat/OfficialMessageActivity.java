/*
 * Shows the official message thread in a pull-to-refresh list that holds older messages at the top
 * and the newest at the bottom. The first page replaces the list and scrolls to the end. Pulling
 * down from the top asks the presenter for older messages, which are put in front of the existing
 * items. Each list update turns pull-down on or off depending on whether the presenter says more
 * messages exist. Single new messages are appended, and the list follows them only when it was
 * already at the bottom or the message is flagged as an ack. Link taps in items are passed to the
 * presenter.
 */
package com.video.chat.controller.activity.chat;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.TopView;
import com.video.chat.baseui.base.StateFrameLayout;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.baseui.pullToRefresh.PullToRefreshBase;
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView;
import com.video.chat.controller.adapter.chat.ChatOfficialDetailAdapter;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.util.List;

public class OfficialMessageActivity extends BaseMVPFrameActivity<OfficialMessageContract.IPresenter, OfficialMessageContract.IModel> implements OfficialMessageContract.IView {

    private TopView topView;
    private StateFrameLayout stateFrameLayout;
    private PullToRefreshRecyclerView ptrRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ChatOfficialDetailAdapter mChatOfficialDetailAdapter;

    @Override
    protected OfficialMessageContract.IPresenter providePresenter() {
        return new OfficialMessagePresenter();
    }

    @Override
    protected OfficialMessageContract.IModel provideModel() {
        return new OfficialMessageModel();
    }


    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white);
        setContentView(R.layout.activity_official_message);

        topView = (TopView) findViewById(R.id.topView);
        topView.initCommonTop(R.string.chat_message_official_title);

        stateFrameLayout = (StateFrameLayout) findViewById(R.id.stateFrameLayout);

        ptrRecyclerView = (PullToRefreshRecyclerView) findViewById(R.id.ptrRecyclerView);
        // Pull-down starts enabled; the first message callback then keeps or turns it off
        // depending on hasMoreMessages.
        ptrRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ptrRecyclerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // Pulling from the start loads older messages, since the list is ordered oldest
                // first.
                mPresenter.loadMoreOfficialMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {

            }
        });
        RecyclerView recyclerView = ptrRecyclerView.getRefreshableView();
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        mChatOfficialDetailAdapter = new ChatOfficialDetailAdapter(new ChatOfficialDetailAdapter.IChatOfficialListener() {
            @Override
            public void onItemLinkClick(String link) {
                mPresenter.onLinkClick(link);
            }
        });
        recyclerView.setAdapter(mChatOfficialDetailAdapter);

        initListener();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onReceivedMessages(List<AbsConversationMessage> absConversationMessageList, boolean hasMoreMessages) {
        // The list is replaced, not merged, and the view jumps to the newest item.
        mChatOfficialDetailAdapter.setData(absConversationMessageList);
        scrollToBottom();

        // The content state is set on every delivery, including an empty list.
        stateFrameLayout.setState(StateFrameLayout.STATE_CONTENT);
        if (hasMoreMessages) {
            //设置为可下拉加载更多模式
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onReceivedMoreMessages(List<AbsConversationMessage> absConversationMessageList, boolean hasMoreMessages) {
        // The refresh indicator is ended before the older items are put in front.
        ptrRecyclerView.onRefreshComplete();
        mChatOfficialDetailAdapter.appendTop(absConversationMessageList);

        stateFrameLayout.setState(StateFrameLayout.STATE_CONTENT);
        if (hasMoreMessages) {
            //设置为可下拉加载更多模式
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onReceivedMessageInserted(PrivateAbstractMessage absConversationMessage, boolean isAck) {
        //判断当前是否在列表的底部
        boolean isOnBottom = isAck || mLayoutManager.findLastCompletelyVisibleItemPosition() == mChatOfficialDetailAdapter.getItemCount() - 1;
        mChatOfficialDetailAdapter.appendItem(absConversationMessage);
        if (isOnBottom) {
            scrollToBottom();
        }
    }

    private void initListener() {
    }

    private void scrollToBottom() {
        mLayoutManager.scrollToPosition(mChatOfficialDetailAdapter.getItemCount() - 1);
    }
}
