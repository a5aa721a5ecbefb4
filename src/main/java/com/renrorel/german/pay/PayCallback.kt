/*
 * Outcomes of one payment attempt; onError receives a numeric error code.
 */
package com.renrorel.german.pay

interface PayCallback {
    fun onSuccess()
    fun onError(errorCode: Int)
    fun onProcessing()
    fun onCancel()
}
