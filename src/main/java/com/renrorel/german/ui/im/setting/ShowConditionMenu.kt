/*
 * Shows a list dialog of actions for the selected condition group: alter, delete, a separator line
 * and cancel. Each click dismisses the dialog and then branches on the item's position. Alter
 * marks the group for editing and navigates to the settings screen with "from" set to
 * add_condition. Delete removes the group's conditions, renumbers later groups through
 * ShiftGroupNums and refreshes the fragment.
 */
package com.renrorel.german.ui.im.setting

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.renrorel.german.R
import com.renrorel.german.extension.buildNavOptions as defaultNavOptions
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class ShowConditionMenu(private val fragment: ImSettingFragment, private val removeCondition: ShiftGroupNums) {
    fun showConditionMenu() {
        val childFragmentManager = fragment.childFragmentManager
        val dialog = ListDialog.newInstance()

        val menuAdapter = object : MoreClickListener() {
            override fun onItemClick(itemView: View, position: Int) {
                dialog.dismiss()
                // Positions follow the order of the loadData calls below, so 0 is alter and 1 is
                // delete, and any other click, such as cancel, only closes the dialog.
                when (position) {
                    0 -> {
                        ImSettingFragment.viewModelOf(fragment).editGroup(ImSettingFragment.viewModelOf(fragment).selectedGroupNum)
                        val navController = dialog.findNavController()
                        val bundle = Bundle()
                        bundle.putString("from", "add_condition")
                        navController.navigate(R.id.toImSetting, bundle, defaultNavOptions())
                    }

                    1 -> {
                        // Removal has to come before shiftGroupNums. Otherwise the next group
                        // would be renumbered into the selected number and deleted along with it.
                        ImSettingFragment.viewModelOf(fragment).conditions.removeAll { it.groupNum == ImSettingFragment.viewModelOf(fragment).selectedGroupNum }

                        removeCondition.shiftGroupNums()
                        ImSettingFragment.refreshOf(fragment)
                    }

                }
            }
        }
        dialog.adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuAdapter))
        val adapter = dialog.adapter
        adapter.loadData(TitleColor(string(R.string.alter)))
        adapter.loadData(TitleColor(string(R.string.delete), color(R.color.colorAccent)))
        dialog.loadLine(adapter)
        adapter.loadData(TitleColor(string(R.string.cancel), color(R.color.color_758C94)))
        dialog.show(childFragmentManager, ListDialog::class.java.simpleName)
    }
}
