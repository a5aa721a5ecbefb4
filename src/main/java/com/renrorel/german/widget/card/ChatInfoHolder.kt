/*
 * Binds one ChatInfoVo to a chat card: a rounded background, the intro text, a private or VIP
 * badge, a join button styled by showType, a title built from the chat name and member count, and
 * a circular avatar. Every view is reached through a(), which caches findViewById results per
 * holder, so repeated lookups during bindData search the layout only once per id. Holders are
 * reused, so each branch sets visibility, text and colors itself rather than relying on what an
 * earlier item left behind. The join button carries the bound item as its tag and is registered
 * for clicks last.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_explore_chat_holder)
class ChatInfoHolder(containerView: View) : MoreViewHolder<ChatInfoVo>(containerView) {

    /**
     * Created lazily by a(); maps a view id to the view found under containerView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private val context: Context = containerView.context

    override fun bindData(data: ChatInfoVo, payloads: List<Any>) {

        // Rebuilt on every bind: a 10dp-radius gradient shape filled with the level-1 card color.
        a(R.id.bg)!!.background = context.createGradientDrawable(
            dp2pxFloat(10f),
            color(R.color.colorCardBgLevel1)
        )

        (a(ViewIds.desc) as AppCompatTextView).apply {

            setText(data.intro)

        }

        // chatType 1 shows the private badge, 2 shows the VIP badge, and any other value hides it.
        // Every branch sets visibility, so a reused holder never keeps a badge from a previous
        // item.
        if (data.chatType == 1) {
            (a(ViewIds.priva) as AppCompatImageView).apply {
                visibility = View.VISIBLE
                background = getSvgDrawable(context, R.drawable.svg_chat_type_private)
            }
        } else if (data.chatType == 2) {
            (a(ViewIds.priva) as AppCompatImageView).apply {
                visibility = View.VISIBLE
                background = getSvgDrawable(context, R.drawable.svg_chat_type_vip)
            }
        } else (a(ViewIds.priva) as AppCompatImageView).apply {
            visibility = View.GONE
        }

        // Cases 0, 2 and 3 share the same accent background, built from dp2px(1f) and the accent
        // color, with accent text, and differ only in label. Case 1 uses a two-argument
        // card-colored background with assist-colored text. Any other value changes nothing here,
        // so the button keeps whatever it showed before.
        when (data.showType) {

            0 -> (a(ViewIds.join) as AppCompatTextView).apply {

                setText(string(R.string.enter))

                background = context.createGradientDrawable(
                    dp2pxFloat(100f),
                    dp2px(1f),
                    color(R.color.colorAccent)
                )

                setTextColor(color(R.color.colorAccent))
            }
            2 -> (a(ViewIds.join) as AppCompatTextView).apply {

                setText(string(R.string.apply))

                background = context.createGradientDrawable(
                    dp2pxFloat(100f),
                    dp2px(1f),
                    color(R.color.colorAccent)
                )

                setTextColor(color(R.color.colorAccent))
            }
            1 -> (a(ViewIds.join) as AppCompatTextView).apply {

                setText(string(R.string.already_full))


                background = context.createGradientDrawable(
                    dp2pxFloat(100f),
                    color(R.color.colorCardBgLevel1)
                )

                setTextColor(color(R.color.colorAssistText))
            }
            3 -> (a(ViewIds.join) as AppCompatTextView).apply {

                background = context.createGradientDrawable(
                    dp2pxFloat(100f),
                    dp2px(1f),
                    color(R.color.colorAccent)
                )

                setTextColor(color(R.color.colorAccent))

                setText(string(R.string.join_with))

            }
        }


        (a(ViewIds.join) as AppCompatTextView).tag = data



        // When conditions is non-empty, the title gets a trailing lock icon. A space is appended
        // to the formatted text, and an image span replaces that last character.
        if (!data.conditions.isNullOrEmpty()) {

            val drawable = getSvgDrawable(context, R.drawable.svg_open_lock)
            drawable.setBounds(
                0,
                0,
                drawable.intrinsicWidth,
                drawable.intrinsicHeight
            )
            val layerDrawable = LayerDrawable(arrayOf<Drawable>(drawable))
            // Insetting the layer 6dp from the left leaves a gap between the title text and the
            // icon. With the 18x16dp bounds set next, the icon itself is drawn in the remaining
            // 12x16dp area.
            layerDrawable.setLayerInset(0, dp2px(6f), 0, 0, 0)
            layerDrawable.setBounds(0, 0, dp2px(18f), dp2px(16f))

            val imageSpan = VerticalOffsetImageSpan(
                layerDrawable,
                17
            )

            val text = SpannableString(
                String.format(string(R.string.group_chat_name_count), data.chatName, data.chatMemberNumber) + " "
            )
            // For a formatted title of length n, the text here has length n+1, and the span covers
            // [n, n+1), which is exactly the appended space.
            text.setSpan(imageSpan, text.length - 1, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            (a(ViewIds.title) as ClickTextView).apply {
                setText(text)
            }
        } else {

            (a(ViewIds.title) as ClickTextView).apply {
                // Without conditions, the same name-and-count string is set with no trailing space
                // or icon.
                setText(
                    String.format(string(R.string.group_chat_name_count), data.chatName, data.chatMemberNumber)
                )
            }
        }
        // The avatar URL gets a resize suffix computed from the avatar view itself and is then
        // cropped to a circle.
        GlideLoader.with(context)
            .load("${data.avatar}${ImageUrlUtils.ossResizeSuffixForView((a(ViewIds.avatar) as AppCompatImageView))}")
            .transform(CircleTransformation())
            .into((a(ViewIds.avatar) as AppCompatImageView))


        (a(ViewIds.join) as AppCompatTextView).apply {
            // The bound item was stored as this button's tag just above, so the click handler can
            // read which chat was tapped.
            addOnClickListener(this)
        }
    }

    /**
     * Returns the cached view for id and looks it up under containerView on a miss. A null lookup
     * result is stored too, but because it reads back as null it is searched again on the next
     * call. With no containerView, the method returns null without caching anything.
     */
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
