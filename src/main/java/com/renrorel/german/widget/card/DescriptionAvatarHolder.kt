/*
 * Binds a category into a row that shows its image cropped to a circle beside its name. The image
 * is loaded with a resize suffix computed from the icon view, and the whole row is registered as
 * the click target.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.Category
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder

class DescriptionAvatarHolder(containerView: View) :
  MoreViewHolder<Category>(containerView) {
  override fun bindData(data: Category, payloads: List<Any>) {
	// The request is tied to the row's context, while the icon view supplies only the size suffix
	// and serves as the target.
	GlideLoader.with(
		containerView.context
	)  .load(
		data.image?.url + ImageUrlUtils.ossResizeSuffixForView(
			containerView.findViewById<AppCompatImageView>(
				ViewIds.icon
			)
		)
	)
	  .transform(CircleTransformation())
	  .into(
		  containerView.findViewById<AppCompatImageView>(
			  ViewIds.icon
		  )
	  )
	containerView.findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = data.name
	// The whole row reports clicks, not just the icon or the text.
	addOnClickListener(containerView)
  }
}
