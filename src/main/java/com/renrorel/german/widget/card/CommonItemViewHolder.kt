/*
 * Binds CommonItem1 rows in one of three layouts chosen by data.type: 0 is a key/value row
 * dimen_44 tall, 1 is a text row dimen_35 tall, and 2 is an icon row dimen_50 tall with a level
 * icon and an optional numbered title. bindData sets the row height, then hands off to one bind
 * method. That method sets the visibility of the icon, key and titleLevel views itself, because a
 * reused holder may have shown another layout before. Child lookups can go through the lazily
 * built id-to-view map in a.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.setIndexText
import com.renrorel.german.model.CommonItem1
import com.renrorel.german.utils.levelBigIconUrl
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_item_common1)
class CommonItemViewHolder(containerView: View) : MoreViewHolder<CommonItem1>(containerView) {
    // 按 id 缓存查找到的子视图
    override fun a(id: Int): View? {
        // Lazily created. Null results are not kept as hits, so a missing id is looked up again on
        // each call.
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var v: View? = viewCache!![id]

        if (v == null) {
            val view = containerView ?: return null
            v = view.findViewById<View>(id)
            viewCache!![id] = v
        }
        return v
    }

    private var viewCache: HashMap<Int, View?>? = null
    private val context: Context = containerView.context

    @MoreInject("identifier")
    var identifier = ""

    override fun bindData(data: CommonItem1, payloads: List<Any>) {
        // Any type other than 0, 1 or 2 changes nothing, so the row keeps whatever height and
        // contents its last bind gave it.
        when (data.type) {
            0 -> {
                containerView.layoutParams.apply {
                    height = context.getDimenPixelSize(R.dimen.dimen_44)
                }
                bindKeyValue(data)
            }
            1 -> {
                containerView.layoutParams.apply {
                    height = context.getDimenPixelSize(R.dimen.dimen_35)
                }
                bindTextItem(data)
            }
            2 -> {
                containerView.layoutParams.apply {
                    height = context.getDimenPixelSize(R.dimen.dimen_50)
                }
                bindIconItem(data)
                // Stripes icon rows by position: even positions such as 0 and 2 get colorWindowBg,
                // and odd ones such as 1 get colorWindowGreyBg.
                containerView.setBackgroundColor(if (adapterPosition % 2 == 0) R.color.colorWindowBg.color() else R.color.colorWindowGreyBg.color())
            }
        }
    }

    /**
     * Shows key and value and hides the rest. It leaves the views the same way bindTextItem does;
     * only the row height set in bindData differs.
     */
    private fun bindKeyValue(item: CommonItem1) {
        containerView.findViewById<AppCompatImageView>(ViewIds.icon).apply {
            visibility = View.GONE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.titleLevel).apply {
            visibility = View.GONE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.key).apply {
            visibility = View.VISIBLE
            text = item.key
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.value).apply {
            text = item.value
        }
    }

    private fun bindIconItem(item: CommonItem1) {
        containerView.findViewById<AppCompatImageView>(ViewIds.icon).apply {
            visibility = View.VISIBLE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.key).apply {
            visibility = View.GONE
        }
        val coterie = SingleCoterieCache.getCoterie(identifier)
        val space = coterie?.space
        // The title shows only when the coterie is cached, has a space with custom_title set, and
        // the item carries a title. Otherwise it is hidden.
        if (coterie != null && space != null &&
            space.custom_title &&
            item.title != null
        ) {
            containerView.findViewById<AppCompatTextView>(ViewIds.titleLevel).apply {
                visibility = View.VISIBLE
                // The index is one-based, so the row at adapter position 0 gets 1.
                setIndexText(adapterPosition + 1)
                text = item.title
            }
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.titleLevel).apply {
                visibility = View.GONE
            }
        }
        // url must parse as an integer, or toInt throws NumberFormatException; the number then
        // goes through levelBigIconUrl before loading.
        GlideLoader.with(context).load(item.url.toInt().levelBigIconUrl()).into(
            containerView.findViewById<AppCompatImageView>(
                ViewIds.icon
            )!!
        )
        containerView.findViewById<AppCompatTextView>(ViewIds.value).apply {
            text = item.value
        }
    }

    /**
     * Hides icon and titleLevel and shows key, then fills key and value.
     */
    private fun bindTextItem(data: CommonItem1) {
        containerView.findViewById<AppCompatImageView>(ViewIds.icon).apply {
            visibility = View.GONE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.key).apply {
            visibility = View.VISIBLE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.titleLevel).apply {
            visibility = View.GONE
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.key).apply {
            text = data.key
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.value).apply {
            text = data.value
        }
    }
}
