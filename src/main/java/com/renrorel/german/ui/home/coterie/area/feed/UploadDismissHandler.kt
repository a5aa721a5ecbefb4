/*
 * Dismiss callback for the upload options view. It reads the tag on the view that
 * UploadViewCapture stored in the shared Ref, decides whether to restart the upload service, and
 * then clears the tag.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.utils.logDebug
import kotlin.jvm.internal.Ref

internal class UploadDismissHandler(
    private val activity: AreaFeedActivity,
    private val uploadView: Ref.ObjectRef<View?>
) : () -> Unit {
    override fun invoke() {
        handleDismiss()
    }

    // Restarts the upload unless the captured view is tagged with 0 or 1.
    private fun handleDismiss() {
        val tag = uploadView.element?.tag

        // A missing view, or a null or non-Int tag, also restarts the upload.
        if (tag !is Int) {
            ServiceLauncher.start(activity, activity.identifierOf)
        } else {
            logDebug("uploadOptionDialog", "========OnDismiss========tag=$tag")
            if (tag != 0 && tag != 1) {
                ServiceLauncher.start(activity, activity.identifierOf)
            }
        }
        // Clearing the tag stops a stale value from affecting the next dismissal.
        uploadView.element?.tag = null
    }
}
