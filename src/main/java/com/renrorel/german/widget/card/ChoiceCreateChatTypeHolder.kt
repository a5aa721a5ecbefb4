/*
 * Binds one choice card for creating a chat, either public or private, into a list row. The card's
 * type picks the title, description and accent. Its enable flag picks between two looks: a create
 * prompt in the type's color and background, or a grey no-permission prompt on a shared disabled
 * background. The root view then serves as the click target.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_create_chat_type)
class ChoiceCreateChatTypeHolder(containerView: View) :
	MoreViewHolder<ChoiceCreateChatType>(containerView) {
	override fun bindData(data: ChoiceCreateChatType, payloads: List<Any>) {
		// Each branch writes the same four views in both enabled and disabled cases, so a recycled
		// row never keeps text, color or background from a previously bound card.
		when (data.type) {
			ChoiceCreateChatType.Companion.ChoiceType.PUBLIC -> {
				containerView.findViewById<AppCompatTextView>(ViewIds.title).text =
					string(R.string.public_chat)

				containerView.findViewById<AppCompatTextView>(ViewIds.desc).text =
					string(R.string.public_chat_desc)

				// An enabled public card shows the create prompt in the public accent color over
				// the public background.
				if (data.enable) {
					containerView.findViewById<AppCompatTextView>(ViewIds.create).text =
						string(R.string.create_now)
					containerView.findViewById<AppCompatTextView>(ViewIds.create).setTextColor(
						color(R.color.color_44CDA0)
					)
					containerView.findViewById<AppCompatImageView>(ViewIds.bg)
						.setBackgroundResource(R.drawable.choice_create_chat_public)
				} else {

					// Without permission, the prompt, the grey color and the disabled background
					// are identical for both types; only the title and description still tell them
					// apart.
					containerView.findViewById<AppCompatTextView>(ViewIds.create).text =
						string(R.string.current_not_permission)
					containerView.findViewById<AppCompatTextView>(ViewIds.create).setTextColor(
						color(R.color.color_C0C0C0)
					)
					containerView.findViewById<AppCompatImageView>(ViewIds.bg)
						.setBackgroundResource(R.drawable.choice_create_chat_disable)
				}
			}
			ChoiceCreateChatType.Companion.ChoiceType.PRIVATE -> {
				containerView.findViewById<AppCompatTextView>(ViewIds.title).text =
					string(R.string.private_chat)
				containerView.findViewById<AppCompatTextView>(ViewIds.desc).text =
					string(R.string.private_chat_desc)
				if (data.enable) {
					containerView.findViewById<AppCompatTextView>(ViewIds.create).text =
						string(R.string.create_now)
					containerView.findViewById<AppCompatTextView>(ViewIds.create).setTextColor(
						color(R.color.color_EFB937)
					)
					containerView.findViewById<AppCompatImageView>(ViewIds.bg)
						.setBackgroundResource(R.drawable.choice_create_chat_private)

				} else {
					containerView.findViewById<AppCompatTextView>(ViewIds.create).text =
						string(R.string.current_not_permission)
					containerView.findViewById<AppCompatTextView>(ViewIds.create).setTextColor(
						color(R.color.color_C0C0C0)
					)
					containerView.findViewById<AppCompatImageView>(ViewIds.bg)
						.setBackgroundResource(R.drawable.choice_create_chat_disable)
				}
			}
		}
		// Disabling the root view keeps touches from firing the click listener registered on the
		// next line, so a card without permission does not report clicks, while enabled cards do.
		containerView.isEnabled = data.enable
		addOnClickListener(containerView)
	}
}
