/*
 * Keeps the base presenter's behavior unchanged, bound to the plain JS-bridge model and view
 * contracts.
 */
package com.video.chat.controller.jsweb;

public class MainWebPresenter extends AbsJsBridgeWebPresenter<JsBridgeWebContract.IModel, JsBridgeWebContract.IView> {

}
