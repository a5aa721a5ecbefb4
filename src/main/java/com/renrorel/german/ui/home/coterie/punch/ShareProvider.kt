/*
 * Lets an implementer turn share data into a dialog: bindShareListener registers a ShareCallback
 * through setShareListener, and each ShareInfo it receives is passed to createShare.
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.share.ShareDialog
import com.renrorel.german.ui.browser.data.ShareInfo

interface ShareProvider {
    fun setShareListener(callback: (ShareInfo) -> Unit)
    fun createShare(shareInfo: ShareInfo): ShareDialog?

    class ShareCallback(private val _fragment: ShareProvider) :
        Function1<ShareInfo, kotlin.Unit> {
        override fun invoke(shareInfo: ShareInfo) {
            // A null dialog from createShare means nothing is shown.
            _fragment.createShare(shareInfo)?.apply {
                this.show()
            }
        }

    }

    fun bindShareListener() {
        setShareListener(ShareCallback(this))
    }
}
