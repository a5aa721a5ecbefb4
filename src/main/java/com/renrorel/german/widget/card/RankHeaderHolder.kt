/*
 * Fills the header of a ranking list with the current user's avatar, rank line, role badge, name,
 * punch count and score. The rank line is written in stages, and later steps override earlier
 * ones: first the period text, then a zero-rank message, then a no-rank message when the cached
 * coterie has no me. Coterie details come from SingleCoterieCache, keyed by the injected
 * coterieId. A shadow bitmap is produced on a background thread and posted back to the main
 * looper.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.RankHeader
import com.renrorel.german.model.UserRole
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.rank_header)
class RankHeaderHolder(containerView: View) : MoreViewHolder<RankHeader>(containerView) {
    private val context = containerView.context
    private var viewCache: HashMap<Int, View?> = HashMap()
    /**
     * Caches child views by id; a null result is looked up again next time because getOrPut treats
     * null as absent.
     */
    override fun a(id: Int): View? {
        return viewCache.getOrPut(id) {
            (containerView ?: return null).findViewById(id)
        }
    }

    /**
     * Key for every SingleCoterieCache lookup below, set through MoreInject under the name
     * identifier.
     */
    @MoreInject("identifier")
    private var coterieId: String = ""

    override fun bindData(data: RankHeader, payloads: List<Any>) {
        // The avatar loads only when me, its avatar and its url are all non-null; otherwise the
        // image view keeps whatever it showed before.
        data.itemMap.me?.avatar?.url?.let {
            GlideLoader
                    .with(a(ViewIds.avatar) as AppCompatImageView)
                    .load(it)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleBorderTransformation(2f, context.color(R.color.color_FFFFFF)))
                    .into(a(ViewIds.avatar) as AppCompatImageView)
        }

        // Build the shadow bitmap off the main thread, then show it on the main thread
        val runnable = Runnable {
            val context = itemView.context
            val bitmap = context.createShadowBitmap()
            // Views must be touched on the main thread, so the finished bitmap is handed over
            // through a Handler on the main looper.
            Handler(Looper.getMainLooper()).post {
                (a(ViewIds.shadow) as AppCompatImageView?)?.setImageBitmap(bitmap)
            }
        }
        Thread(runnable).start()

        // Any type other than these three leaves the text from an earlier binding in place.
        when (data.type) {
            "week" -> {
                (a(ViewIds.mine_rank) as AppCompatTextView).text = String.format(context.string(R.string.week_rank), data.itemMap.rankNum)
            }
            "month" -> {
                (a(ViewIds.mine_rank) as AppCompatTextView).text = String.format(context.string(R.string.month_rank), data.itemMap.rankNum)

            }
            "total" -> {
                (a(ViewIds.mine_rank) as AppCompatTextView).text = String.format(context.string(R.string.total_rank), data.itemMap.rankNum)

            }
        }
        // A rank of 0 greys the text and picks its message by whether the coterie is an open area;
        // any other rank uses the space theme color when one is present.
        if (data.itemMap.rankNum == 0) {
            (a(ViewIds.mine_rank) as AppCompatTextView).setTextColor(context.color(R.color.color_C3C3C3))
            (a(ViewIds.mine_rank) as AppCompatTextView).text = if (SingleCoterieCache.getCoterie(coterieId)?.isOpenArea == true) {
                context.string(R.string.admin_rank_false)
            } else {
                string(R.string.admin_rank_false2)
            }

        } else {
            SingleCoterieCache.getCoterie(coterieId)?.space?.theme_color?.let {
                (a(ViewIds.mine_rank) as AppCompatTextView).setTextColor(it.color())
            }
        }

        // Runs after the rank steps, so a missing me in the cached coterie overrides both the rank
        // text and the color set above.
        if (SingleCoterieCache.getCoterie(coterieId)?.me == null) {
            (a(ViewIds.mine_rank) as AppCompatTextView).setTextColor(context.color(R.color.color_C3C3C3))
            (a(ViewIds.mine_rank) as AppCompatTextView).text = context.string(R.string.no_rank_score)
        }


        // Only admin and co_admin show a badge; every other role, including a null me, hides it,
        // so a rebound holder drops any earlier badge.
        when (data.itemMap.me?.role) {
            UserRole.admin -> {
                (a(ViewIds.badge) as AppCompatImageView).visibility = View.VISIBLE
                (a(ViewIds.badge) as AppCompatImageView).setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_admin))

            }
            UserRole.co_admin -> {
                (a(ViewIds.badge) as AppCompatImageView).visibility = View.VISIBLE
                (a(ViewIds.badge) as AppCompatImageView).setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_co_admin))

            }
            else -> {
                (a(ViewIds.badge) as AppCompatImageView).visibility = View.GONE
            }
        }

        (a(ViewIds.mine_name) as AppCompatTextView).text = data.itemMap.me?.nickname

        (a(ViewIds.mine_punch_count) as AppCompatTextView).text = data.itemMap.dakaCount.toString()
        (a(ViewIds.mine_score) as AppCompatTextView).text = "+${data.itemMap.score}"

    }
}
