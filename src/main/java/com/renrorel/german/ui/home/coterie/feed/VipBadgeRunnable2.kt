/*
 * Decides whether the level cover is shown from the level title's measured width, then styles the
 * cover for the user's level. measuredWidth is 0 until the title is measured. For example, at 3x
 * density 72dp is 216px, so a 200px title hides the cover.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.levelMatchCoverBg as bindLevel
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.login.UserInfo

class VipBadgeRunnable2(
    private val info: UserInfo,
    private val fragment: CoterieFragment,
    private val response: CoterieDetailResponse
) : Runnable {

    override fun run() {
        // The title cast is non-null, so a missing title view throws, while a missing cover is
        // just skipped.
        val bgCover =
            fragment.findCachedViewById(ViewIds.vipBgCoverExp) as AppCompatImageView?
        bgCover?.setVisible((fragment.findCachedViewById(ViewIds.levelTitle) as AppCompatTextView).measuredWidth >= 72f.dp2px())
        // Looks up the same id as bgCover.
        val bgCover2 =
            fragment.findCachedViewById(ViewIds.vipBgCoverExp) as AppCompatImageView?
        bgCover2?.bindLevel(info.level)
    }
}
