/*
 * Shows a share dialog, built lazily on the first click, once the subclass reports a ShareInfo.
 */
package com.renrorel.german.ui.base

import com.renrorel.german.share.CommonShareDialog
import com.renrorel.german.ui.browser.data.ShareInfo

@Deprecated(message = "user ShareInterface")
abstract class BaseShareFragment : AppBaseFragment() {

    lateinit var shareInfo: ShareInfo

    abstract fun createShareDialog(): CommonShareDialog
    private val commonShareDialog: CommonShareDialog by lazy {
        createShareDialog()
    }

    abstract fun setOnShareClick(success: (shareInfo: ShareInfo) -> Unit)

    /**
     * Assigns shareInfo before showing the dialog; reading it before any click throws, as it is
     * lateinit.
     */
    fun setupShareClick() = setOnShareClick {
        shareInfo = it
        commonShareDialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
