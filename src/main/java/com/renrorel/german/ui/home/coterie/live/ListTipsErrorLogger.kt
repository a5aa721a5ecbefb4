/*
 * Handles errors from the access-list tip stream. accept forwards each error to onError, which
 * logs that tip type but not the Throwable.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

object ListTipsErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) = onError(t)

    fun onError(e: Throwable?) {
        logDebug("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.accessListType()}:OnError")
    }

}
