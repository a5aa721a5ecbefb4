/*
 * Runs an Alipay payment off the main thread and reports the outcome to a PayCallback on the main
 * thread. pay starts a worker thread that blocks in PayTask.payV2, then posts the result to the
 * main looper, where its resultStatus is mapped to one callback method.
 */
package com.renrorel.german.pay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.renrorel.german.utils.logErrorDefaultTag
import java.lang.ref.WeakReference

class AliPayClient(context: WeakReference<Context>, val orderInfo: String?, val callback: PayCallback) {
    val contextRef = context
    /**
     * Created from the weak reference at construction, so the activity must still be alive then; a
     * context that is not an Activity gives PayTask a null activity.
     */
    private val payTask = PayTask(context.get() as? Activity)
    fun pay() {
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val result = payTask.payV2(orderInfo, true)
            result.toString().logErrorDefaultTag()
            handler.post {
                if (null == result) {
                    callback.onError(1)
                    return@post
                }
                // For example, a status of 6002 calls onError(3). A status not listed, or a
                // missing key, compares unequal to every code and falls through to onProcessing.
                val resultStatus = result["resultStatus"]
                "Ali pay result = $resultStatus".logErrorDefaultTag()
                if (TextUtils.equals(resultStatus, "9000")) {
                    callback.onSuccess()
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    callback.onProcessing()
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    callback.onCancel()
                } else if (TextUtils.equals(resultStatus, "6002")) {
                    callback.onError(3)
                } else if (TextUtils.equals(resultStatus, "4000")) {
                    callback.onError(2)
                } else {
                    callback.onProcessing()
                }
                // Cleared after any status is handled, but not on the null-result path, which
                // returns first.
                contextRef.clear()
            }
        }).start()
    }
}
