/*
 * Adapts a Kotlin callback into an RxJava Consumer, so each pay-info response is passed to the
 * caller.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal class AliPayResponseConsumer(private val function: Function1<CourseAliPayResponse, Unit>) : Consumer<CourseAliPayResponse> {
    override fun accept(response: CourseAliPayResponse) {
            function.invoke(response)
    }
}
