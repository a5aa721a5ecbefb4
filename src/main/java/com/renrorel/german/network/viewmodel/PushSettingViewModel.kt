/*
 * Wraps PushSettingRepository calls so a screen can read and change push settings through
 * callbacks, and passes each resulting subscription to bindToViewModel with this view model.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.model.PushResponse
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.repository.PushSettingRepository

class PushSettingViewModel : RxViewModel() {

    private val repository = PushSettingRepository()

    /**
     * Only a successful result reaches succeed; the empty error handler drops failures, so the
     * caller gets no callback at all on error.
     */
    fun fetchPushSetting(succeed: (PushResponse) -> Unit) {
        repository.getPushSetting().subscribe(
                { succeed(it) },
                {}).bindToViewModel(this)
    }

    fun updateGlobalPushSetting(type: Int, enabled: Boolean,
                                succeed: () -> Unit, complete: () -> Unit) {
        // An error reports through complete, a finished stream through succeed.
        repository.updatePushSetting(type, enabled).
                subscribe({},
                        { complete() }, { succeed() }).bindToViewModel(this)
    }
}
