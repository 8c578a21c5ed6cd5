/*
 * Keeps one process-wide AnchorDaoManager for the current user's recently seen anchors. create
 * builds it under a write lock, and rebuilds it when a different userId arrives. addAnchor marks
 * each record local before upserting it, and getAnchorList passes 200 to the query. Before create
 * runs, both calls do nothing or return null.
 */
package com.video.chat.controller.fragment.home.seen

import android.content.Context

import com.video.chat.core.database.anchor.AnchorDaoManager
import com.video.chat.module.user.entity.AnchorInfo

import java.util.concurrent.locks.ReentrantReadWriteLock

object AnchorDaoModule {

    private val mInitialLock = ReentrantReadWriteLock()

    var anchorDaoManager: AnchorDaoManager? = null

    fun create(context: Context, userId: Int) {
        lockInitialWrite()
        try {
            // A manager built for another user is destroyed and cleared first, so the null check
            // below builds a new one for userId. The same userId keeps the existing instance.
            if (anchorDaoManager != null && anchorDaoManager!!.userId != userId) {
                release()
            }
            if (this.anchorDaoManager == null) {
                this.anchorDaoManager = AnchorDaoManager(context, userId)
            }
        } finally {
            unlockInitialWrite()
        }
    }

    fun addAnchor(info: AnchorInfo?) {
        info ?: return
        anchorDaoManager ?: return
        // Overwrites any status the caller set, so every record stored through this method carries
        // the local status.
        info.status = "local"
        anchorDaoManager!!.updateOrInsertRecentAnchorInfo(info)
    }

    fun getAnchorList(): List<AnchorInfo>? = anchorDaoManager?.queryALLAnchorInfo(200)

    fun release() {
        anchorDaoManager?.destroy()
        anchorDaoManager = null
    }

    private fun lockInitialRead() {
        mInitialLock.readLock().lock()
    }

    private fun unlockInitialRead() {
        mInitialLock.readLock().unlock()
    }

    private fun lockInitialWrite() {
        mInitialLock.writeLock().lock()
    }

    private fun unlockInitialWrite() {
        mInitialLock.writeLock().unlock()
    }

}
