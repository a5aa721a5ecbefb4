package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.Topic
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.utils.CommonUtils
import com.werb.library.c_2

class TopicViewHolder(containerView: View) : c_2<Topic>(containerView) {
    private val context = containerView.context

    /**
     * A null author or space still binds. A null nickname clears the name text.
     */
    override fun a(data: Topic, payloads: List<Any>) {

        a().apply {
            GlideLoader.with(context)
                    .load("${data.author?.avatar?.url}${ImageUrlUtils.getSizeSuffix(a(ViewIds.Id.mTopicOwnerAvatar) as AppCompatImageView)}")
                    .transform(com.bumptech.glide.load.resource.bitmap.i())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(a(ViewIds.Id.mTopicOwnerAvatar) as AppCompatImageView)
            (a(ViewIds.Id.mTopicOwnerName) as ClickTextView).text = data.author?.nickname
            // The source label keeps its space while the feature is enabled. Its text is still set
            // on the next line either way.
            CommonUtils.setVisibleOrInvisible(a(ViewIds.Id.mCoterieFrom) as ClickTextView, !isFeatureEnabled())
            (a(ViewIds.Id.mCoterieFrom) as ClickTextView).text = String.format(getString3(context, R.string.where_from_coterie), data.space?.name)
        }

    }
}
