/*
 * Binds a coterie's admin into a card: it looks up the cached coterie by the injected identifier,
 * then loads the admin's avatar cropped to a circle and shows the nickname. If the coterie, its
 * space or its admin is null, nothing is bound and the views keep what they showed before.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.truncate
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.widget_view_admin.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.widget_view_admin)
class AdminViewHolder(containerView: View) : MoreViewHolder<Int>(containerView) {

    @MoreInject("identifier")
    private val identifier = ""

    override fun bindData(position: Int, payloads: List<Any>) {
        val coterie = SingleCoterieCache.getCoterie(identifier)
        coterie?.space?.admin?.also { admin ->

            avatar.let {
                // The avatar URL gets a resize suffix worked out from the target view's size, and
                // the placeholder shows until the image arrives.
                GlideLoader.load(it)
                    .load(admin.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(it))
                    .transform(CircleTransformation())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(it)
            }

            // The nickname is passed through truncate with a limit of 10.
            name.text = truncate(admin.nickname, 10)
        }
    }

}
