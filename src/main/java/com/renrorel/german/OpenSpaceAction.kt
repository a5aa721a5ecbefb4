/*
 * Reopens the home screen on the response's space in single-top mode and forwards the stored
 * intent's extras, which may be null.
 */
package com.renrorel.german

import android.app.Activity
import android.content.Intent

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.event.NewNoticeType

internal class OpenSpaceAction(
    private val act: Activity,
    private val intent: Intent?,
    private val jumpOwnNotify: Boolean?
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetailResponse: CoterieDetailResponse) {
        openSpace(coterieDetailResponse)
    }

    private fun openSpace(coterieDetailResponse: CoterieDetailResponse) {
        coterieDetailResponse.space?.let {
            NewHomeActivity.startWithCoterie(
                act, it, notifyType = if (jumpOwnNotify == true) {
                    NewNoticeType.mine
                } else {
                    null
                }, singleTop = true,
                extras = intent?.extras
            )
        }
    }
}
