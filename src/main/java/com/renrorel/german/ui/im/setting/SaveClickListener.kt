/*
 * Handles the save button of the settings screen. It reads the items from the fragment's recycler
 * adapter. If any SettingItemSwitch is among them, it may trim the view model's conditions for the
 * current group. It always navigates back afterwards, whether or not anything was removed.
 */
package com.renrorel.german.ui.im.setting

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.SingleChoiceRecyclerView
import com.werb.library.MoreAdapter

class SaveClickListener(private val fragment: ImSettingFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val recyclerView =
            fragment.requireView().findViewById<SingleChoiceRecyclerView>(ViewIds.recyclerView) as RecyclerView
        val adapter = recyclerView.adapter as MoreAdapter
        val saveSettings = adapter.list

        val filterIsInstance = saveSettings.filterIsInstance<SettingItemSwitch>()

        "添加规则页面   保存操作 ".logErrorDefaultTag()
        if (filterIsInstance.isNotEmpty()) {
            val viewModel = ImSettingFragment.viewModelOf(fragment)
            // Holds the conditions of the group being edited, in list order, so cons[1] below is
            // that group's second condition.
            val cons = viewModel.conditions.filter { it.groupNum == viewModel.currentGroupNum }

            "cons.size = ${cons.size} 2 = ${viewModel.multiConditionEnabled.value} final = ${(cons.size < 2 || filterIsInstance[0].check).not()}".logErrorDefaultTag()
            // with two or more conditions in the current group and the flag off, the second condition's code is dropped
            if (cons.size >= 2 && viewModel.multiConditionEnabled.value == false) {
                // Drops every condition in the current group whose code equals the second one's,
                // so duplicates go too. For example, codes A, B, B in group 1 leave only A, while
                // B entries in other groups are kept.
                viewModel.conditions.removeAll {
                    "添加规则页面 执行了 删除操作".logErrorDefaultTag()
                    it.conditionCode == cons[1].conditionCode && it.groupNum == ImSettingFragment.viewModelOf(fragment).currentGroupNum
                }
            }
        }

        fragment.findNavController().navigateUp()
    }
}
