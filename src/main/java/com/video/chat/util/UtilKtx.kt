package com.video.chat.util

import android.content.Context
import com.video.chat.AbsApp

/** The application context, as AbsApp holds it. */
fun getAppContext(): Context? = AbsApp.getContext()
