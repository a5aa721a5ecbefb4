// Stand-in for Meituan-Dianping Logan (not served by Maven Central, and native): com.dianping.logan.SendLogCallback.
package com.dianping.logan

interface SendLogCallback {
    fun onLogSendCompleted(statusCode: Int, data: ByteArray?)
}
