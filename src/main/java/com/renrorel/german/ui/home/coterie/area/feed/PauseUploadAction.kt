/*
 * Asks the upload service, through ServiceLauncher, to pause the upload for the activity's current
 * identifier.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.ui.service.UploadService

internal class PauseUploadAction(private val activity: AreaFeedActivity) : () -> Unit {
    override fun invoke() {
        pauseUpload()
    }

    private fun pauseUpload() {
        ServiceLauncher.startWithOption(
            activity, activity.identifierOf,
            UploadService.ThreadOption.pause
        )
    }
}
