/*
 * Runs when the upload option dialog closes and decides whether to restart the upload service. It
 * reads the tag of the view that UploadViewCapture stored in the shared reference. A missing or
 * non-Int tag restarts the service, and an Int tag restarts it unless the tag is 0 or 1. The tag
 * is then cleared so the next dismissal starts fresh.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.utils.logDebug
import kotlin.jvm.internal.Ref

class UploadOptionDismissListener(
    private val fragment: CoterieFragment,
    private val uploadView: Ref.ObjectRef<View?>
) : () -> Unit {
    override fun invoke() {
        val tag = uploadView.element?.tag
        if (tag is Int) {
            logDebug(
                "uploadOptionDialog",
                "========OnDismiss========tag=$tag"
            )
            // Tags 0 and 1 leave the service alone; any other Int, such as 2, restarts it.
            if (tag != 0 && tag != 1) {
                ServiceLauncher.start(
                    fragment.requireActivity(),
                    fragment.getCoterieId()
                )
            }
        } else {
            ServiceLauncher.start(
                fragment.requireActivity(),
                fragment.getCoterieId()
            )
        }

        uploadView.element?.tag = null
    }
}
