package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.response.SettingPermissionGroup
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_coterie_setting_right_title_no_elipsize)
class CoterieSettingPermissionHolder(containerView: View) : c_2<SettingPermissionGroup>(containerView) {

    override fun a(data: SettingPermissionGroup, payloads: List<Any>) {
        val titleText = a().findViewById<EmojiAppCompatTextView>(R.id.titleText)
        titleText.text = data.permissionName

        // The description holds the name of the option whose value equals the current accredit,
        // and stays empty when none matches.
        val descText = a().findViewById<EmojiAppCompatTextView>(R.id.descText)
        // Shows the name of the option matching the current accredit value
        val permission = data.accreditOptions.firstOrNull { it.value == data.accredit }
        descText.text = permission?.name ?: ""
        // The bound group is stored in the view tag so the click handling registered through b()
        // can read it.
        a().tag = data
        b(a())
    }
}
