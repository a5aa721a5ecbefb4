package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.response.SettingPermissionGroup
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_coterie_setting_right_title_no_elipsize)
class CoterieSettingPermissionHolder(containerView: View) : MoreViewHolder<SettingPermissionGroup>(containerView) {

    override fun bindData(data: SettingPermissionGroup, payloads: List<Any>) {
        val titleText = containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText)
        titleText.text = data.permissionName

        // The description holds the name of the option whose value equals the current accredit,
        // and stays empty when none matches.
        val descText = containerView.findViewById<EmojiAppCompatTextView>(R.id.descText)
        // Shows the name of the option matching the current accredit value
        val permission = data.accreditOptions.firstOrNull { it.value == data.accredit }
        descText.text = permission?.name ?: ""
        // The bound group is stored in the view tag so the click handling registered through addOnClickListener()
        // can read it.
        containerView.tag = data
        addOnClickListener(containerView)
    }
}
