/*
 * Binds a settings row whose text, color and size come from SettingItemHeightDesc, and routes taps
 * to an activity chosen by the row's action string. The injected identifier is passed to whichever
 * activity is launched.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.extension.string
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SettingItemHeightDesc
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class SettingItemDescViewHolder(containerView: View)  : MoreViewHolder<SettingItemHeightDesc>(containerView)  {

    private val context: Context = containerView.context
    // Injected under the key "identifier"
    @MoreInject("identifier")
    var identifier: String = ""
        private set
    override fun bindData(data: SettingItemHeightDesc, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.titleText).text = data.title
        containerView.setOnClickListener {
            // The action is matched against localized resource strings; an action that matches
            // neither does nothing on tap.
            when (data.action) {
                string(R.string.choice_area) -> {
                    // The cast requires the host to be a BaseActivity; any other context throws
                    // ClassCastException.
                    AreaListActivity.launch(context as BaseActivity, identifier, Permissions.create_daka.name)
                }
                string(R.string.add_active_introduce) -> {
                    // While the title still equals the action text, an empty string is passed;
                    // once they differ, the current title is passed on.
                    PunchDescriptionActivity.start(context as Activity, identifier, if (data.title != data.action) data.title else "")
                }
            }

        }
        // A null color or text size leaves the view's previous value in place, including one
        // carried over from an earlier binding.
        data.color?.let {
            containerView.findViewById<AppCompatTextView>(R.id.titleText).setTextColor(it)
        }
        data.textSize?.let {
            containerView.findViewById<AppCompatTextView>(R.id.titleText).textSize = it

        }
    }
}
