package com.video.chat.baseui.base.image.task

/**
 * A piece of image work that [com.video.chat.baseui.base.image.core.ImageClipCore] runs off the
 * main thread.
 */
abstract class Task : Runnable {

    abstract fun work()

    override fun run() {
        work()
    }
}
