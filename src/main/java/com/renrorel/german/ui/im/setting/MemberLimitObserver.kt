/*
 * Keeps the member-limit row of a settings list in step with an observed Int count, rebuilding
 * that row each time the count changes.
 */
package com.renrorel.german.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.german.R
import com.renrorel.german.extension.findIndexWithTitle as findItemPosition
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.utils.logErrorDefaultTag
import com.werb.library.MoreAdapter

class MemberLimitObserver(private val adapter: MoreAdapter) : Observer<Int> {

    override fun onChanged(t: Int?) {
        "群管理 改了chatMemberLimit。。".logErrorDefaultTag()
        // The row is found by its title text, so this title must match the one the row was built
        // with, or the lookup will not find it.
        val position = adapter.findItemPosition(string(R.string.group_chat_member_limit))
        adapter.replaceData(
            position,
            SettingItemRight(
                string(R.string.group_chat_member_limit),
                String.format(string(R.string.people_count), t), backgroundColor = color(R.color.colorWindowBg)
            )
        )
    }
}
