package com.video.chat;

import com.video.chat.data.base.BaseApplication;

/**
 * The application named in the manifest; all of its setup is in BaseApplication.
 */
public class App extends BaseApplication {
}
