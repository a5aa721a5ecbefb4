/*
 * Opens the live editor for the message's circle and live id, and passes it a callback that starts
 * the coterie preview screen with the received detail.
 */
package com.renrorel.german.ui.im.holder

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.LiveMessage
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity

class LiveDetailHandler(
    val activity: AppCompatActivity,
    val identifier: String,
    val message: LiveMessage,
    val listener: MessageClickListener,
    context: Context
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(detail: CoterieDetailResponse) {
        // The editor starts from the holder's context, but the preview starts from activity. The
        // lambda runs only if openLiveEditor invokes it.
        CreateLiveActivity.launcher.openLiveEditor(listener.holder.context as AppCompatActivity, message.circleIdentifier, message.liveId) {
            val coterieDetail = detail
            NewCoteriePreviewActivity.start(activity, coterieDetail)
        }
    }

}
