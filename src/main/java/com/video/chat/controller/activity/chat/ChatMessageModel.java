/*
 * Keeps only the callback set by the presenter; it holds no data and makes no requests.
 */
package com.video.chat.controller.activity.chat;

/**
 * 私信列表数据层
 */
class ChatMessageModel implements ChatMessageContract.IModel {
    private ChatMessageContract.IModel.IModelCallback mCallback = null;

    @Override
    public void setCallback(ChatMessageContract.IModel.IModelCallback callback) {
        mCallback = callback;
    }
}
