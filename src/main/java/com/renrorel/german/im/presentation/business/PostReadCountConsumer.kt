/*
 * RxJava Consumer that accepts a PostReadCountResponse, possibly null, and discards it unread.
 */
package com.renrorel.german.im.presentation.business

import com.renrorel.german.api.response.PostReadCountResponse
import io.reactivex.functions.Consumer

internal object PostReadCountConsumer : Consumer<PostReadCountResponse> {
    override fun accept(t: PostReadCountResponse?) {
    }
}
