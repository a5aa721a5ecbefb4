/*
 * Binds one group member row in a co-admin list, with a circular avatar, a nickname with VIP
 * styling and a role badge. The injected identifier selects which coterie's cached theme color
 * tints the remove action. Only co-admins get a visible remove button, which carries the member as
 * its tag and reports clicks to the adapter. Admins get their own badge, and their button is
 * hidden.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as CoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.setVipNickName as setNickname
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

/**
 * CoAdminMemberHolder - 小组成员类型
 * list 列表 adapter 中的holder
 */
@LayoutID(R.layout.layout_co_admin)
class CoAdminMemberHolder constructor(containerView: View) :
  MoreViewHolder<UserInfo>(containerView) {
  /**
   * Taken once at construction and reused for the svg drawables, strings and colors in every bind.
   */
  private val context = containerView.context

  @MoreInject("identifier")
  private val identifier: String = ""

  override fun bindData(data: UserInfo, payloads: List<Any>) {
	// The URL gets a resize suffix computed from the avatar view before the image is cropped to a
	// circle; the placeholder shows while it loads.
	GlideLoader.with(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))
	  .load(data.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(
		containerView.findViewById<AppCompatImageView>(ViewIds.avatar)
	  ))
	  .transform(CircleTransformation())
	  .placeholder(R.drawable.svg_select_user_head_img_default_img)
	  .into(containerView.findViewById<AppCompatImageView>(ViewIds.avatar))

	// The nickname is shortened with ellipsize(6) before styling, and the text size is given as 15
	// dp converted to pixels.
	containerView.findViewById<EmojiAppCompatTextView>(ViewIds.name).setNickname(
	  data.is_vip,
	  data.nickname.ellipsize(6),
	  identifier,
	  textSize = 15f.dp2px()
	)

	val theme = CoterieCache.getCoterie(identifier)
	// The tint is applied only when the cached coterie has a space whose theme color converts to a
	// color; otherwise the remove text keeps the color it already had.
	theme?.space?.theme_color?.color()?.let { color ->
	  containerView.findViewById<EmojiAppCompatTextView>(ViewIds.remove)
		.setTextColor(color)
	}

	when (data.role) {
	  UserRole.co_admin -> {
		val drawable = getSvgDrawable(context, R.drawable.svg_co_admin)
		containerView.findViewById<AppCompatImageView>(ViewIds.badge).background = drawable
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.userBadge).text =
		  context.string(R.string.co_admin)
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.userBadge)
		  .setTextColor(context.color( R.color.colorCoAdmin))

		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.remove).visibility =
		  View.VISIBLE
		// The tag lets the click handler read which member the tapped remove button belongs to.
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.remove).tag = data
		addOnClickListener(containerView.findViewById<EmojiAppCompatTextView>(R.id.remove))
	  }
	  UserRole.admin -> {
		val drawable = getSvgDrawable(context, R.drawable.svg_admin)
		containerView.findViewById<AppCompatImageView>(ViewIds.badge).background = drawable
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.userBadge)
		  .setTextColor(context.color( R.color.colorAdmin))
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.userBadge).text =
		  context.string(R.string.admin)

		// The admin row offers no removal: the button is hidden with GONE, and no listener is
		// added for it.
		containerView.findViewById<EmojiAppCompatTextView>(ViewIds.remove).visibility = View.GONE
	  }
	  else -> Unit
	}
  }

}
