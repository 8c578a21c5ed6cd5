/*
 * Model for the chat input window; setCallback keeps nothing, as IModelCallback declares no
 * methods.
 */
package com.video.chat.controller.activity.chat;

public class EditChatInputModel implements EditChatInputContract.IModel {

    @Override
    public void setCallback(IModelCallback callback) {

    }

}
