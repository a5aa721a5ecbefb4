/*
 * Error fallback: any throwable is replaced by a new empty notification list, so the stream emits
 * that list and completes instead of failing.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.notification.UvwNotification
import io.reactivex.functions.Function

internal object ErrorToEmptyList : Function<Throwable, List<UvwNotification>> {
    override fun apply(it: Throwable): List<UvwNotification> {
        return arrayListOf()
    }

}
