// Stand-in for Alipay's com.alipay.sdk.app.PayTask (the Alipay SDK is not served by Maven Central).
// No payment can be made here: every payment answers "6001" (cancelled by the user). Only a test may
// set the answer of the next payment, through answerNextPaymentForTest; the app never calls it.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity?) {

    /** Runs off the main thread, as the SDK requires; answers with resultStatus, result and memo. */
    fun payV2(orderInfo: String?, showPayLoading: Boolean): Map<String, String> {
        // Ignores orderInfo and showPayLoading, unlike the SDK, which pays that order and can show
        // a loading view.
        val status = synchronized(PayTask) {
            val answer = nextAnswer ?: CANCELLED
            nextAnswer = null
            answer
        }
        return mapOf("resultStatus" to status, "result" to "", "memo" to if (status == CANCELLED) "cancelled" else "")
    }

    companion object {
        private const val CANCELLED = "6001"
        private var nextAnswer: String? = null

        /** For tests only: the resultStatus the next payV2 answers (e.g. "9000" paid), once. */
        @JvmStatic
        fun answerNextPaymentForTest(resultStatus: String) {
            synchronized(PayTask) { nextAnswer = resultStatus }
        }
    }
}
