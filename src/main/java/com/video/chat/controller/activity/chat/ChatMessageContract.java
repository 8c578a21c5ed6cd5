/*
 * Declares the contract between the recent-conversations screen, its presenter and its model. The
 * presenter receives clicks, delete requests and load-more pulls from the view. It pushes full
 * lists, extra pages and single-conversation changes back through the view methods. The model only
 * keeps a callback, whose interface has no methods.
 */
package com.video.chat.controller.activity.chat;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.module.im.chat.ChatRecentInfo;

import java.util.List;

/**
 * 私信列表页面
 */
interface ChatMessageContract {
    /**
     * Views receive both whole lists and single-item changes; hasMore decides whether pull-up
     * paging stays on.
     */
    interface IView extends MVPFrameContract.IView<BaseActivity> {
        /**
         * 加载私信数据
         * @param hasMore 是否可以加载更多
         * @param list 数据
         */
        void onReceivedChatMessageData(boolean hasMore, List<ChatRecentInfo> list);

        /**
         * 加载更多的私信数据
         * @param hasMore 是否可以加载更多
         * @param list 数据
         */
        void onReceivedMoreChatMessageData(boolean hasMore, List<ChatRecentInfo> list);

        /**
         * 收到新增聊天数据
         * @param recentConversation 聊天消息数据
         */
        void onReceivedConversationInserted(ChatRecentInfo recentConversation);

        /**
         * 收到更新聊天数据
         * @param recentConversation 聊天消息数据
         */
        void onReceivedConversationUpdated(ChatRecentInfo recentConversation);

        /**
         * 收到聊天更新数据移动到顶部
         * @param recentConversation 聊天消息数据
         */
        void onReceivedConversationMoveToTop(ChatRecentInfo recentConversation);
    }

    interface IModel extends MVPFrameContract.IModel {
        void setCallback(ChatMessageContract.IModel.IModelCallback callback);

        /**
         * IModel回调接口
         */
        interface IModelCallback {}
    }

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {
        public abstract void onConversationClick(ChatRecentInfo recentConversation);

        /**
         * Results come back through onReceivedMoreChatMessageData, not as a return value.
         */
        public abstract void loadMoreConversations();

        public abstract void onConversationDelete(ChatRecentInfo recentConversation);
    }
}
