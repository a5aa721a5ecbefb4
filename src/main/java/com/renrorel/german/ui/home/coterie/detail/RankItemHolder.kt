/*
 * Binds one Tip to a ranking row. It loads the tipper's avatar as a circle, shows a truncated
 * nickname and formats the tip outcome with a bold lead. Ranks 1 to 3 show a medal drawable, while
 * other ranks show the number as text sized by its length. The avatar frame carries the Tip as its
 * tag and is registered for clicks, so the adapter's listener can tell which row was tapped.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.truncate as truncateName
import com.renrorel.german.model.Tip
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleTransformation

@LayoutID(R.layout.rank_item)
class RankItemHolder(containerView: View) : MoreViewHolder<Tip>(containerView) {
    /**
     * Filled by the adapter under the key "identifier" and passed on to setNameText.
     */
    @MoreInject("identifier")
    var identifier: String = ""
    private val context =
        containerView.context

    override fun bindData(data: Tip, payloads: List<Any>) {
        // The resize suffix is computed from the avatar view itself, so the requested image
        // matches that view; the placeholder shows until the load finishes.
        GlideLoader.load(context).load(data.tipper.avatar.url + ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById(R.id.item_avatar))).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(CircleTransformation()).into(itemView.findViewById<AppCompatImageView>(R.id.item_avatar))
        val nameView = itemView.findViewById<AppCompatTextView>(R.id.item_name)

        // VIP nicknames are cut to 9 characters and all others to 10 before reaching setNameText.
        nameView.setNameText(
                is_vip = data.tipper.is_vip,
                name = if (data.tipper.is_vip) data.tipper.nickname.truncateName(9)
                else data.tipper.nickname.truncateName(10),
                identifier = identifier,
                maxLen = dp2px(15F)
        )

        val punchView = itemView.findViewById<AppCompatTextView>(R.id.item_punch_num)
        // Punch counts are always hidden in this row.
        punchView.visibility = View.GONE
        val scoreView = itemView.findViewById<AppCompatTextView>(R.id.item_score)
        val rankNumImage = itemView.findViewById<AppCompatImageView>(R.id.item_rank_num)
        val rankNum = itemView.findViewById<AppCompatTextView>(R.id.item_rank_num_text)

        val pro = context.string(R.string.item_tip)
        val result = String.format(pro, data.outcome)

        val styledText = SpannableString(result)
        // Bold covers everything except the last three characters of the formatted string; for a
        // 10-character result, characters 0 to 6 are bold and the final three stay regular.
        styledText.setSpan(StyleSpan(Typeface.BOLD), 0, styledText.length - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        scoreView.text = styledText
        // The index is matched as a string: 1, 2 and 3 swap the number text for a medal image, and
        // any other value, such as 4, shows its digits in the text view.
        when (data.tipper.index.toString()) {
            "1" -> {
                rankNumImage.visibility = View.VISIBLE
                rankNum.visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank1)
            }
            "2" -> {
                rankNumImage.visibility = View.VISIBLE
                rankNum.visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank2)
            }
            "3" -> {
                rankNumImage.visibility = View.VISIBLE
                rankNum.visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank3)
            }
            else -> {
                rankNum.visibility = View.VISIBLE
                rankNumImage.visibility = View.GONE
                rankNum.text = data.tipper.index.toString()
            }
        }

        // Shrinks the rank text as it gets longer: "999" stays at 18sp, "1000" drops to 14sp, and
        // "10000" or longer drops to 12sp.
        when (itemView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).text.length) {
            in 0..3 -> {
                itemView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).textSize = 18F
            }
            4 -> {
                itemView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).textSize = 14F
            }
            in 5..Int.MAX_VALUE -> {
                itemView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).textSize = 12F
            }
        }

        // Tagging the frame with the Tip lets the click listener registered next recover this
        // row's data.
        itemView.findViewById<RelativeLayout>(R.id.item_avatar_frame).tag = data
        addOnClickListener(itemView.findViewById(R.id.item_avatar_frame))
    }
}
