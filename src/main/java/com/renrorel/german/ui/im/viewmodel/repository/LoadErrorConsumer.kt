/*
 * On any load error, cloudNotificationLoaded is still posted as true, which is the same value the
 * success path posts.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

internal object LoadErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ChatListRepository.cloudNotificationLoaded.postValue(true)
    }

}
