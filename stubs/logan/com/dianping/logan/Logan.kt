// Stand-in for Meituan-Dianping Logan (not served by Maven Central, and native): com.dianping.logan.Logan.
// Logs are appended, in plain text, to one file per day under the app's files directory
// ("logan/yyyy-MM-dd"), on a worker thread. Nothing is uploaded: s() reports failure (-1).
package com.dianping.logan

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object Logan {
    const val CODE_NOT_UPLOADED = -1

    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "logan").apply { isDaemon = true } }

    @JvmStatic
    fun w(log: String?, type: Int) {
        val now = System.currentTimeMillis()
        worker.execute {
            val dir = directory() ?: return@execute
            dir.mkdirs()
            File(dir, day(now)).appendText("$now\t$type\t$log\n")
        }
    }

    /** Day (yyyy-MM-dd) to file size in bytes, or null when there are no log files. */
    @JvmStatic
    fun getAllFilesInfo(): Map<String, Long>? {
        val files = directory()?.listFiles()?.filter { it.isFile } ?: return null
        if (files.isEmpty()) return null
        return files.associate { it.name to it.length() }
    }

    @JvmStatic
    fun s(url: String?, date: String?, appId: String?, unionId: String?, deviceId: String?,
          buildVersion: String?, appVersion: String?, callback: SendLogCallback?) {
        // Every argument but callback is ignored, whereas Logan uploads that date's log to url.
        worker.execute { callback?.onLogSendCompleted(CODE_NOT_UPLOADED, null) }
    }

    private fun day(millis: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

    /** The running application's files directory (the app gives Logan no context of its own). */
    private fun directory(): File? {
        val app = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
        } catch (e: Exception) {
            null
        }
        return app?.filesDir?.let { File(it, "logan") }
    }
}
