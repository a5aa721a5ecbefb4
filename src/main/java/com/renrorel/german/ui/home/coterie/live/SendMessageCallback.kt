/*
 * Receives the SDK's result for one group message sent by ChatRoomViewModel.sendMessage. Success
 * is only logged; failure is logged with its code and message, and also shows a toast when the
 * sent message is a content message.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack

class SendMessageCallback(private val message: TIMMessage) : TIMValueCallBack<Any> {
    override fun onSuccess(o: Any?) {
        // Assumes the SDK passes back the sent TIMMessage; any other type makes this cast throw.
        onMessageSent(o as TIMMessage)
    }

    override fun onError(errCode: Int, errMsg: String) {
        logDebug("TIMManager", "TICManager: sendGroupMessage onError:$errCode errMsg:$errMsg")
        if (message.isContentMessage()) {
            ToastUtils.show(R.string.s_shared_failed.string())
        }
    }

    fun onMessageSent(timMessage: TIMMessage) {
        logDebug("TIMManager", "TICManager: sendGroupMessage onSuccess")
    }
}
