/*
 * Marks the fragment as paid as soon as any response arrives.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.ui.base.BaseResponse
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResponseHandler(private val fragment: CoterieFragment) : Consumer<BaseResponse> {
    override fun accept(t: BaseResponse?) {
        fragment.setPaid(true)
        // Waits 500 ms on the main thread, then hides the loading state and dismisses the pay
        // dialog if one exists.
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            fragment.showLoading(false)
            fragment.payDialog?.dismiss()
        }
    }
}
