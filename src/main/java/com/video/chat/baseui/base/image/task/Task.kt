package com.video.chat.baseui.base.image.task

import android.os.Handler
import android.os.Looper

/**
 * A piece of image work that [com.video.chat.baseui.base.image.core.ImageClipCore] runs off the
 * main thread; [handler] posts its results to the main thread.
 */
abstract class Task : Runnable {

    /**
     * Bound to the main looper whichever thread creates the task, so anything posted runs on the
     * main thread.
     */
    protected val handler: Handler = Handler(Looper.getMainLooper())

    abstract fun work()

    override fun run() {
        work()
    }
}
