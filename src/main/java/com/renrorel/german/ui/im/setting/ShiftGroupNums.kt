/*
 * Closes the gap in group numbering after a group is deleted, and handles group numbers 1 to 3
 * only.
 */
package com.renrorel.german.ui.im.setting

class ShiftGroupNums(private val fragment: ImSettingFragment) {
    // renumbers the groups that follow the selected one after it was removed
    fun shiftGroupNums() {
        when (ImSettingFragment.viewModelOf(fragment).selectedGroupNum) {
            1 -> {
                ImSettingFragment.viewModelOf(fragment).conditions.forEach {
                    // The check for 2 runs before the check for 3, so an item just moved from 3 to
                    // 2 is not moved again to 1. After deleting group 1, groups 2 and 3 become 1
                    // and 2.
                    if (it.groupNum == 2) it.groupNum = 1
                    if (it.groupNum == 3) it.groupNum = 2
                }
            }
            2 -> {
                ImSettingFragment.viewModelOf(fragment).conditions.forEach {
                    if (it.groupNum == 3) it.groupNum = 2
                }
            }
        }
    }
}
