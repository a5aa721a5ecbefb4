/*
 * Opens the live editor for a shared live message, passing its circle identifier and live id. The
 * trailing lambda starts the coterie preview with the detail given to invoke.
 */
package com.renrorel.german.ui.im.holder

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.LiveMessage
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity

class LiveRoomOpener(
    private val act: Activity,
    private val identifier: String,
    private val message: LiveMessage,
    private val listener: SharedMessageClickListener
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) = openLiveRoom(coterieDetail)

    private fun openLiveRoom(coterieDetail: CoterieDetailResponse) {

        // The editor launches from the holder's peekContext(), which must be an AppCompatActivity,
        // while the preview launches from act.
        CreateLiveActivity.launcher.openLiveEditor(
            listener.holder.peekContext() as AppCompatActivity,
            message.circleIdentifier,
            message.liveId
        ) {
            // This runs only if openLiveEditor invokes the block.
            NewCoteriePreviewActivity.start(act, coterieDetail)
        }
    }
}
