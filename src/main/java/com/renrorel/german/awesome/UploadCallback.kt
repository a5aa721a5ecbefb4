/*
 * Logs the upload's HTTP status and the response body decoded as a string, or empty when there is
 * none.
 */
package com.renrorel.german.awesome

import com.dianping.logan.SendLogCallback
import com.renrorel.german.utils.logDebug

internal object UploadCallback : SendLogCallback {
    override fun onLogSendCompleted(statusCode: Int, response: ByteArray?) {
        logDebug("Logan", "日志上传结果, http状态码: $statusCode, 详细: ${response?.let { String(it) } ?: ""}")
    }
}
