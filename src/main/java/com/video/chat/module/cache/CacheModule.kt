/*
 * Stores and reads small text blobs as files laid out as
 * PRIVATE_APP_CACHE/dataCache/<folderName>/<fileName>.nb. Three private helpers turn the two names
 * into that path, returning null or false when either name is null or empty, and the public read,
 * write and delete calls build on them. Reads and writes hold one ReentrantLock around their file
 * I/O, so within this process a read and a write do not interleave; deletion does not take the
 * lock. Errors are swallowed: reads return an empty string and writes only print the stack trace.
 */
package com.video.chat.module.cache

import android.text.TextUtils
import com.video.chat.util.FileUtils
import com.video.chat.util.config.SDCardConfig
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.Writer
import java.util.concurrent.locks.ReentrantLock

/**
 * 暂时用作缓存文件用，只用于存储简单的数据以及文件
 */
object CacheModule {

    /**
     * Shared by getDataContent and writeData, and each of them unlocks in finally, so an
     * IOException does not leave the lock held.
     */
    private val mCachedLock = ReentrantLock()

    /**
     * 缓存数据所用为后缀名
     */
    private const val SUFFIX_NB = ".nb"

    private fun createDataFile(folderName: String?, fileName: String?): File? {
        if (TextUtils.isEmpty(folderName) || TextUtils.isEmpty(fileName)) {
            return null
        }
        return FileUtils
            .getFile(
                SDCardConfig.PRIVATE_APP_CACHE.toString() + File.separator + "dataCache" + File.separator + folderName + File.separator + fileName + SUFFIX_NB
            )
    }

    /**
     * Builds a plain File for the same path as createDataFile without going through FileUtils, and
     * is used only for deletion.
     */
    private fun dataFile(folderName: String?, fileName: String?): File? {
        if (TextUtils.isEmpty(folderName) || TextUtils.isEmpty(fileName)) {
            return null
        }
        return File(SDCardConfig.PRIVATE_APP_CACHE.toString() + File.separator + "dataCache" + File.separator + folderName + File.separator + fileName + SUFFIX_NB)
    }

    private fun isDataCached(folderName: String?, fileName: String?): Boolean {
        if (TextUtils.isEmpty(folderName) || TextUtils.isEmpty(fileName)) {
            return false
        }
        return File(SDCardConfig.PRIVATE_APP_CACHE.toString() + File.separator + "dataCache" + File.separator + folderName + File.separator + fileName + SUFFIX_NB).exists()
    }

    /**
     * Returns "" both for a missing entry and for a read error, so callers cannot tell the two
     * apart. Every line read gets a trailing newline, so stored "a\nb" comes back as "a\nb\n".
     */
    fun getDataContent(folderName: String?, fileName: String?): String {
        //没有获取到缓存数据
        if (!isDataCached(folderName, fileName)) {
            return ""
        }
        val cacheString = StringBuilder()
        val cachedFile = createDataFile(folderName, fileName)

        if (cachedFile == null || !cachedFile.exists()) {
            return ""
        }

        if (cachedFile.isDirectory) {
            return ""
        }

        try {
            mCachedLock.lock()
            val fis = FileInputStream(cachedFile)
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            var line = br.readLine()
            while (line != null) {
                cacheString.append(line).append("\n")
                line = br.readLine()
            }
            fis.close()
            return cacheString.toString()
        } catch (e: IOException) {

        } finally {
            mCachedLock.unlock()
        }
        return ""
    }

    fun writeData(folderName: String?, fileName: String?, content: String?) {
        val destFile = createDataFile(folderName, fileName)

        // Null or empty content writes nothing, so an existing file keeps its old content rather
        // than being cleared.
        if (destFile == null || TextUtils.isEmpty(content)) {
            return
        }

        if (!destFile.exists()) {
            // Parent folders are created first, because the FileWriter below cannot open a file
            // inside a dataCache/<folderName> folder that does not exist.
            destFile.parentFile?.mkdirs()
        }

        var out: Writer? = null

        try {
            mCachedLock.lock()
            // FileWriter without append mode replaces the whole file on each write.
            out = BufferedWriter(FileWriter(destFile))
            out.write(content)
            out.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            FileUtils.close(out)
            mCachedLock.unlock()
        }

    }

    fun deleteData(folderName: String?, fileName: String?) {
        if (!isDataCached(folderName, fileName)) {
            return
        }
        dataFile(folderName, fileName)?.delete()
    }
}
