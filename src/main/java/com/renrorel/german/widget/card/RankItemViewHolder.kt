/*
 * Binds one ranking row from a RankItem onto the views of the rank_item layout, and is redone for
 * every row it shows. bindData loads the member's round avatar and shades the row by an even or
 * odd index. It then shows a medal image for ranks 1 to 3 and the plain number for other ranks,
 * and shows an admin badge by role. It fills the nickname, the check-in count for the week, month
 * or total period, and the score with bold text. Last, it stores the member as the view tag and
 * registers the whole row for clicks.
 */
package com.renrorel.german.widget.card

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.setVipNickName as setVipNickname
import com.renrorel.german.extension.truncate
import com.renrorel.german.model.RankItem
import com.renrorel.german.model.UserRole
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.rank_item)
@Suppress("LABEL_NAME_CLASH")
class RankItemViewHolder(containerView: View) : MoreViewHolder<RankItem>(containerView) {

    private val context = containerView.context

    /**
     * Key "identifier"; the value is passed on to setVipNickname when the nickname is drawn.
     */
    @MoreInject("identifier")
    private var identifier = ""

    override fun bindData(data: RankItem, payloads: List<Any>) {

        data.item.member?.let {
            // The avatar loads only when there is both a member and an avatar URL; otherwise the
            // image view is not touched in this binding.
            it.avatar?.url?.let {
                // Shows the default head image while loading and crops the result into a circle.
                GlideLoader
                        .load(containerView.findViewById<AppCompatImageView>(R.id.item_avatar))
                        .url(it)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(CircleTransformation())
                        .into(containerView.findViewById<AppCompatImageView>(R.id.item_avatar))
            }
        }

        data.index.let {
            // Stripes alternate by index: index 0 gets colorCardBgLevel2 and index 3 gets
            // colorCardBgLevel1.
            if (it % 2 == 0) {
                containerView.setBackgroundColor(color(R.color.colorCardBgLevel2))
            } else {
                containerView.setBackgroundColor(color(R.color.colorCardBgLevel1))
            }
        }

        // Each branch sets the visibility of both the medal image and the number text, because a
        // recycled row may still hold the state of the rank it showed before.
        when (data.item.rankNum) {
            1 -> {
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank1)
            }
            2 -> {
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank2)
            }
            3 -> {
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).visibility = View.GONE
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).setImageResource(R.drawable.rank3)
            }
            else -> {
                // Any rank other than 1, 2 or 3, including 0 or a negative rank, is shown as a
                // number.
                containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.item_rank_num).visibility = View.GONE
                containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).text = "${data.item.rankNum}"
            }
        }
        // A null member falls to the else branch, so the badge is hidden.
        when (data.item.member?.role) {
            UserRole.admin -> {
                containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.badge).background = context.getSvgDrawable(R.drawable.svg_admin)
            }
            UserRole.co_admin -> {
                containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.badge).background = context.getSvgDrawable(R.drawable.svg_co_admin)
            }
            else -> {
                containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.GONE
            }
        }

        data.item.member?.let {
            containerView.findViewById<AppCompatTextView>(R.id.item_name).setVipNickname(
                    it.is_vip,
                    it.nickname.truncate(if (it.is_vip) 9 else 10),
                    identifier
            )
        }
        containerView.findViewById<AppCompatTextView>(R.id.item_rank_num_text).text = "${data.item.rankNum}"
        // A type other than week, month or total leaves item_punch_num with the text from an
        // earlier binding.
        when (data.type) {
            "week" -> {
                containerView.findViewById<AppCompatTextView>(R.id.item_punch_num).text = context.string(R.string.week_count2).format(data.item.dakaCount)
            }
            "month" -> {
                containerView.findViewById<AppCompatTextView>(R.id.item_punch_num).text = context.string(R.string.month_count2).format(data.item.dakaCount)
            }
            "total" -> {
                containerView.findViewById<AppCompatTextView>(R.id.item_punch_num).text = context.string(R.string.total_count2).format(data.item.dakaCount)
            }
        }

        // 除最后两个字符外全部加粗
        val span = SpannableString(string(context, R.string.item_score).format(data.item.score))
        // Precondition: the formatted score must be at least two characters long, or the span end
        // falls before its start. For a 6-character string, characters 0 to 3 become bold.
        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        containerView.findViewById<AppCompatTextView>(R.id.item_score).text = span

        // With a null member, the tag keeps whatever value an earlier binding set.
        data.item.member?.let {
            containerView.tag = it
        }

        // This runs on every bind and registers the entire row view as the clickable target.
        addOnClickListener(containerView)
    }
}
