/*
 * Shows a SettingTip's text and, on click, opens a GoPCManagerDialog whose title and description
 * come from string resources.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.widget.dialog.GoPCManagerDialog
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_setting_tip)
class SettingTipViewHolder(containerView: View) : MoreViewHolder<SettingTip>(containerView) {
    override fun bindData(data: SettingTip, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(R.id.tipInfo).text = data.text
        itemView.setOnClickListener {
            (itemView.context as? FragmentActivity)?.also {
                it.supportFragmentManager?.also { fragmentManager ->
                    val dialog = GoPCManagerDialog.create()
                    dialog.setTitle(getString(R.string.dialog_go_pc_manager))
                    dialog.setDesc(getString(R.string.go_pc_manager_to_modify_setting))
                    // Shown with the tag "dialog" on the activity's support fragment manager; each
                    // click creates a new dialog.
                    dialog.show(fragmentManager, "dialog")
                }
            }
        }
    }
}
