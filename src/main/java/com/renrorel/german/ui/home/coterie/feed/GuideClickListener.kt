package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.hasSettingGuide
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.german.utils.isRapidClick
import com.werb.library.action.MoreClickListener

class GuideClickListener(val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Repeated quick taps are ignored.
        if (isRapidClick()) return
        val identifier = fragment.detailResponse?.space?.identifier

        // Nothing happens without a space identifier.
        if (identifier != null) {
            fragment.coterieViewModel.updateSpaceOptions(
                identifier, guide_set = true
            ) {
                // Runs after the guide option is saved. The setting guide row is removed if present.
                // Settings open unless the close button was tapped, even when no row was found.
                val settingGuidePosition = fragment.uploadAdapter.hasSettingGuide()
                if (settingGuidePosition != -1) {
                    // 移除该项并标记引导已确认
                    fragment.uploadAdapter.removeData(settingGuidePosition)
                    fragment.detailResponse?.space?.guide_confirmed = true
                }
                if (view.id != R.id.setting_guide_close) {
                    CoterieInfoSettingActivity.start(
                        fragment.requireActivity(), fragment.coterieId
                    )
                }
            }
        }


    }

}
