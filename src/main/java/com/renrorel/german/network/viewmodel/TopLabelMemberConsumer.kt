/*
 * Turns a callback into an RxJava Consumer that forwards each RoleMemberResponse to it, without
 * changing the response.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.RoleMemberResponse

import io.reactivex.functions.Consumer

internal class TopLabelMemberConsumer(private val succeed: (RoleMemberResponse) -> Unit) : Consumer<RoleMemberResponse> {
    override fun accept(it: RoleMemberResponse) {
        succeed(it)
    }
}
