/*
 * Shares one decoder and one background worker among all users through a reference count guarded
 * by a lock. addReference creates the instance on first use, and removeReference shuts it down
 * when the count returns to zero. Submitted tasks run one at a time in submission order.
 */
package com.video.chat.baseui.base.image.core

import android.content.Context
import com.video.chat.baseui.base.image.decode.BitmapDecoder
import com.video.chat.baseui.base.image.decode.BitmapDecoderImageLoaderImpl
import com.video.chat.baseui.base.image.task.Task
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

class ImageClipCore private constructor(val decoder: BitmapDecoder) {

    private val mExecutor: ExecutorService = Executors.newFixedThreadPool(1)

    fun generateDrawableResUri(drawableRes: Int): String {
        return decoder.generateDrawableResUri(drawableRes)
    }

    fun generateFileUri(file: File): String {
        return decoder.generateFileUri(file)
    }

    /**
     * Exceptions are swallowed, so a task submitted after release is dropped without running or
     * calling back.
     */
    fun submit(task: Task) {
        try {
            mExecutor.submit(task)
        } catch (e: Exception) {
            //ignore
        }
    }

    fun release() {
        try {
            mExecutor.shutdownNow()
        } catch (e: Exception) {
            //ignore
        }
    }

    companion object {
        private val lock = ReentrantLock()
        private var referenceCount = 0
        var instance: ImageClipCore? = null
            private set

        @JvmStatic
        fun addReference(context: Context): ImageClipCore {
            lock.lock()
            try {
                // Counted on every call, so each addReference needs a matching removeReference.
                referenceCount++
                if (instance == null) {
                    instance = ImageClipCore(BitmapDecoderImageLoaderImpl(context))
                }
                return instance!!
            } finally {
                lock.unlock()
            }
        }

        @JvmStatic
        fun removeReference(core: ImageClipCore?) {
            lock.lock()
            try {
                // Calls with null or with an older, already released core change nothing.
                if (core != null && core == instance) {
                    referenceCount--
                    if (referenceCount == 0) {
                        // shutdownNow interrupts the running task and discards queued ones;
                        // clearing instance lets the next addReference build a new core.
                        instance?.release()
                        instance = null
                    }
                }
            } finally {
                lock.unlock()
            }
        }
    }
}
