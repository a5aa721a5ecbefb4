/*
 * Handles errors from the joined-tips stream. accept forwards each error to onError, which logs
 * the joined tip type but not the Throwable.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

object JoinTipsErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) = onError(t)

    fun onError(e: Throwable?) {
        logDebug("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.joinedType()}:OnError")
    }

}
