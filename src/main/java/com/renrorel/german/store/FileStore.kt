/*
 * Every path comes from the cache root that CacheDirs.cacheDir picks. The record, audio, video and
 * file folders are made beneath it the first time they are asked for. The several functions that
 * return the same result let callers keep whichever name they already use.
 */
package com.renrorel.german.store

import android.os.Environment
import com.renrorel.german.MyApp
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import java.io.File

/**
 * 应用的缓存与下载目录；子目录在首次取用时创建
 */
object FileStore {

    object CacheDirs {
        // External cache when mounted, else the internal one
        fun cacheDir(): File? = MyApp.instance.externalCacheDir ?: MyApp.instance.cacheDir

        fun getCacheDir() = cacheDir()

        fun dir() = cacheDir()

        // 录音分段，重置录音时整个目录被删除
        fun audioDir(): File? = subDir("record")

        // 下载的音频附件
        fun audioDir(audio: AttachmentAudio): File? = subDir("audio")

        fun videoDir(): File? = subDir("video")

        /**
         * mkdirs also creates missing parent folders; when the folder already exists, the File is
         * returned untouched.
         */
        private fun subDir(name: String): File? {
            val dir = File(cacheDir(), name)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }
    }

    /**
     * The same root folder as CacheDirs.cacheDir, given as an absolute path string.
     */
    fun cacheDir(): String = CacheDirs.cacheDir()!!.absolutePath

    fun getCachePath() = cacheDir()

    fun cachePath() = cacheDir()

    fun getCacheDir() = CacheDirs.cacheDir()

    fun attachmentDir(attr: AttachmentAudio) = CacheDirs.audioDir(attr)

    fun getFileDir(file: AttachmentFile): File {
        val dir = File(cacheDir(), "file")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * The app's own Downloads folder on external storage; null when that storage is unavailable.
     */
    fun getDownloadDir(): File? = MyApp.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
}
