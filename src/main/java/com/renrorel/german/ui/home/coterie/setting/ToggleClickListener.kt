/*
 * Handles clicks on the goods toggle by asking for confirmation first. The current goodsOpen value
 * picks the dialog text and the flag sent to switchMall: "1" to open or "0" to close. The
 * activity's state flips only inside the callback given to switchMall.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog

class ToggleClickListener(private val activity: OpenGoodsActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = this.activity
        if (!activity.goodsOpen) {
            AskDialog.newInstance().apply {
                title = activity.string(R.string.sure_open_goods)
                sureClick {
                    // Nothing changes locally unless the dialog's confirm action runs and
                    // switchMall invokes this callback.
                    activity.goodsViewModel.switchMall(activity.identifier, "1") {
                        activity.toggleGoodsOpen()
                    }
                }
            }.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            AskDialog.newInstance().apply {
                title = activity.string(R.string.sure_close_goods)
                sureClick {
                    activity.goodsViewModel.switchMall(activity.identifier, "0") {
                        activity.toggleGoodsOpen()
                    }
                }
            }.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }
}
