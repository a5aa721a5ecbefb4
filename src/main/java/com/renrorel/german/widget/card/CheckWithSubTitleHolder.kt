/*
 * Binds a checkable row with an optional subtitle. The row's height changes with the subtitle, a
 * tick shows when the item is checked, and disabled items are styled differently. The row is
 * registered for clicks only when the current user is an admin of the cached coterie or editing
 * was allowed through injection.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import com.renrorel.german.SingleCoterieCache as CoterieStore
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.model.UserRole
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_check_with_subtitle.*
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_check_with_subtitle)
class CheckWithSubTitleHolder(containerView: View) : MoreViewHolder<CheckWitSubTitle>(containerView) {

    /**
     * Injected under the key "identifier" and used to find the coterie in the cache.
     */
    @MoreInject("identifier")
    private var identifier: String = ""

    /**
     * Injected under the key "canEdit". When true, it allows clicks whatever the user's role.
     */
    @MoreInject("canEdit")
    private var canEdit: Boolean = false

    private val context: Context = containerView.context

    override fun bindData(data: CheckWitSubTitle, payloads: List<Any>) {
        // Stores the bound item on the view so code holding the view can reach it.
        containerView.tag = data
        title.text = data.title
        subTitle.text = data.subTitle ?: ""
        val subTitleText = data.subTitle
        if (subTitleText.isNullOrEmpty()) {
            subTitle.visibility = View.GONE
            // The row is 50dp tall without a subtitle and 71dp with one. This assumes the view
            // already has layout params.
            containerView.layoutParams.height = dp2px(context, 50f)
        } else {
            subTitle.visibility = View.VISIBLE
            containerView.layoutParams.height = dp2px(context, 71f)
        }
        // INVISIBLE keeps the icon's space, so the title does not shift when the check state
        // changes.
        if (data.check)
            icon.visibility = View.VISIBLE
        else
            icon.visibility = View.INVISIBLE

        // The row is enabled only when enable is true and disable is false.
        containerView.isEnabled = data.enable && !data.disable

        if (data.disable)
            title.setTextColor(color(R.color.colorAssistText))
        else
            title.setTextColor(color(R.color.colorTitleTextLevel1))

        // Returns null when the coterie is not cached. Then me is null and only canEdit decides
        // clickability.
        val coterieDetailResponse = CoterieStore.instance.getCoterie(identifier)
        val me = coterieDetailResponse?.me


        when {
            (me?.role == UserRole.admin || canEdit) -> addOnClickListener(containerView)
            else -> {
            }
        }


    }
}
