/*
 * Binds a topic card header with the author's avatar cropped to a circle, the author's nickname,
 * and a source line that formats the space name into the where_from_coterie string. The source
 * line's visibility follows the negation of isFeatureEnabled(), but its text is filled in either
 * way.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.Topic
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.utils.CommonUtils
import com.werb.library.MoreViewHolder
import com.bumptech.glide.load.resource.bitmap.CircleCrop

class TopicViewHolder(containerView: View) : MoreViewHolder<Topic>(containerView) {
    private val context = containerView.context

    override fun bindData(data: Topic, payloads: List<Any>) {

        containerView.apply {
            // The avatar URL joins the author's avatar url with a resize suffix derived from the
            // target image view, so the image requested fits that view.
            GlideLoader.with(context)
                    .load("${data.author?.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(a(R.id.mTopicOwnerAvatar) as AppCompatImageView)}")
                    .transform(CircleCrop())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(a(R.id.mTopicOwnerAvatar) as AppCompatImageView)
            (a(R.id.mTopicOwnerName) as ClickTextView).text = data.author?.nickname
            // If space is null, its name is passed to String.format as null.
            CommonUtils.setVisibleOrInvisible(a(R.id.mCoterieFrom) as ClickTextView, !isFeatureEnabled())
            (a(R.id.mCoterieFrom) as ClickTextView).text = String.format(context.string(R.string.where_from_coterie), data.space?.name)
        }

    }
}
