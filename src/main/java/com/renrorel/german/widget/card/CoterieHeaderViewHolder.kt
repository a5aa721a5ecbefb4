/*
 * Binds a settings header row for one coterie: it shows the name and a circular icon, sets the
 * description text from the current user's role, and opens the coterie detail screen on click.
 * Role and blocked state are looked up in SingleCoterieCache by the injected identifier, both at
 * bind time and again when the row is tapped.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.SettingHeader
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class CoterieHeaderViewHolder(containerView: View) : MoreViewHolder<SettingHeader>(containerView) {

    // Injected under the key "identifier"
    @MoreInject("identifier")
    var identifier: String = ""
        /**
         * The setter is private, so code outside this holder cannot reassign the identifier used
         * for every cache lookup below.
         */
        private set

    override fun bindData(data: SettingHeader, payloads: List<Any>) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).text = data.coterie.name
        GlideLoader.with(containerView.findViewById<AppCompatImageView>(R.id.icon))
                .load(data.coterie.icon?.url?: "")
                .placeholder(createGradientDrawable(containerView.context))
                .transform(CircleBorderTransformation(0.3f, color(R.color.colorAssistText)))
                .into(containerView.findViewById<AppCompatImageView>(R.id.icon))

        // The description is only written when the cache holds this coterie and its current-user
        // entry; otherwise the view keeps whatever text it already had.
        SingleCoterieCache.getCoterie(identifier)?.let {
            it.me?.let {me ->
                if(me.role == UserRole.member) {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.desc).text = string(R.string.watch_name_icon_bg_desc_color)
                }else{
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.desc).text = string(R.string.update_name_icon_bg_desc_color)
                }
            }
        }

        // The cache is read again at click time, so a block that happens after binding still stops
        // the navigation.
        containerView.setOnClickListener {
            SingleCoterieCache.getCoterie(identifier)?.let {
                // A blocked space shows a toast and returns before launching; if the coterie is
                // not cached, the tap goes straight to the detail screen.
                if(it.space != null && it.space!!.blocked){
                    ToastUtils.show(string(R.string.try_after_unblocked))
                    return@setOnClickListener
                }
            }
            // The cast assumes the row is hosted in an Activity context and throws
            // ClassCastException otherwise.
            CoterieInfoDetailActivity.start(containerView.context as Activity, data.coterie.identifier)
        }
    }
}
