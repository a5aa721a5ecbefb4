/*
 * Calls a no-argument callback for each emitted BaseResponse, ignoring the response content.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.ui.base.BaseResponse

import io.reactivex.functions.Consumer

internal class TopLabelRoleConsumer(private val succeed: () -> Unit) : Consumer<BaseResponse> {
    override fun accept(it: BaseResponse) {
        succeed()
    }
}
