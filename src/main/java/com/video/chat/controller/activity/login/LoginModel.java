/*
 * Stateless model: registering a callback does nothing and keeps nothing.
 */
package com.video.chat.controller.activity.login;

public class LoginModel implements LoginContract.IModel {
    @Override
    public void setCallback(IModelCallback modelCallback) {

    }
}
