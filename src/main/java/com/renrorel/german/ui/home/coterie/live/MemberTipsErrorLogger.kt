/*
 * Handles errors from the share-access tip stream. accept forwards each error to onError, which
 * logs the share-access tip type.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

object MemberTipsErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) = onError(t)

    fun onError(e: Throwable?) {
        logDebug("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.shareAccessType()}:OnError")
    }

}
