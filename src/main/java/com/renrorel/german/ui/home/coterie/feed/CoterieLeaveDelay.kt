/*
 * Suspends for 100 milliseconds, then posts the coterie wrapped in a CoterieHolder on the default
 * EventBus.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.home.coterie.setting.CoterieHolder
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

internal suspend fun leaveDelayThenPost(c: Coterie) {
    delay(100)
    EventBus.getDefault().post(CoterieHolder(c))
}
