/*
 * Sends a give-VIP request for the holder's coterie and current user through an activity-scoped
 * GiveVipViewModel.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.ui.home.coterie.setting.viewmodel.GiveVipViewModel

class VipSubmitHandler(
    private val view: View,
    private val holder: MemberCardHolder
) {
    fun submitVipRequest(request: GiveVipRequest) {
        val activity = view.getActivityFromView()
        if (activity != null) {
            val viewModel = ViewModelProviders.of(
                activity,
                GiveVipViewModel.GiveVipViewModelFactory()
            )[GiveVipViewModel::class.java]
            // Nothing is sent when the view has no activity or the holder has no user info; a null
            // id returns from the whole method.
            viewModel.giveVip(
                holder.coterieId,
                holder.getUserInfo()?.id ?: return,
                request
            )
        }
    }
}
