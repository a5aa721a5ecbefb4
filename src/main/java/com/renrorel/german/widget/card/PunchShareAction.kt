/*
 * Contract for feed cards that can be shared. setShareListener registers the callback that
 * receives the topic's ShareInfo, and createShare builds the topic or punch-note dialog from such
 * info.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.share.ShareDialog
import com.renrorel.german.ui.browser.data.ShareInfo

/**
 * A feed card that can be shared: it asks for the share info of its topic and builds the share
 * dialog (topic or punch-note layout) from it.
 */
interface PunchShareAction {
    fun createShare(shareInfo: ShareInfo): ShareDialog

    fun setShareListener(result: (ShareInfo) -> Unit)
}
