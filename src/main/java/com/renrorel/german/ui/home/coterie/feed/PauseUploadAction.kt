/*
 * Asks the upload service, through ServiceLauncher, to pause work for the fragment's coterie, with
 * the host activity as context.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.ui.service.UploadService

class PauseUploadAction(private val fragment: CoterieFragment) : () -> Unit {
    override fun invoke() {
        ServiceLauncher.startWithOption(
            fragment.requireActivity(),
            fragment.getCoterieId(),
            UploadService.ThreadOption.pause
        )
    }
}
