/*
 * Fills one row of the course list from a course record: the rounded cover image, the title and
 * intro, an optional speaker avatar and nickname, a tint taken from the cached coterie theme, and
 * a price or study label. An injected myCourse flag picks between two layouts of the price area.
 * Every view is set on each bind, so a recycled row does not keep values from an earlier course.
 * The bound record ends up on the row's tag, and the row is then registered for clicks.
 */
package com.renrorel.german.ui.course

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_course_list.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation
import com.renrorel.german.widget.price
import com.renrorel.german.widget.setColor

//课程列表条目
@LayoutID(R.layout.item_course_list)
class CourseListViewHolder(containerView: View) :
        MoreViewHolder<CourseDetailResponse>(containerView) {

    // 由适配器按 "myCourse" 注入
    @MoreInject("myCourse")
    private var myCourse = false

    /**
     * Both the speaker branch and the no-speaker branch set courseDesc.maxLines, so a reused row
     * never keeps the line limit from its previous course.
     */
    override fun bindData(data: CourseDetailResponse, payloads: List<Any>) {
        GlideLoader.with(containerView.context)
                .load(data.courseCoverUrl + ImageUrlUtils.ossResizeSuffixForView(courseImage))
                .placeholder(R.drawable.feed_image_placeholder)
                .transform(*arrayOf(CenterCrop(), RoundTransformation(2f.dp2pxFloat())))
                .into(courseImage)

        courseTitle.text = data.courseTitle
        courseDesc.text = data.intro

        // When there is a speaker, the intro is cut to one line so the speaker group fits. Without
        // one, the group is hidden and the intro gets two lines.
        data.member?.let {
            speakerGroup.visibility = View.VISIBLE
            GlideLoader.with(containerView.context)
                    .load(it.avatar.url + ImageUrlUtils.ossResizeSuffixForView(speakerAvatar))
                    .transform(CircleTransformation())
                    .error(R.drawable.svg_select_user_head_img_default_img) // 没有配图也展示占位图
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(speakerAvatar)
            speakerNick.text = it.nickname
            courseDesc.maxLines = 1
        } ?: kotlin.run {
            speakerGroup.visibility = View.GONE
            courseDesc.maxLines = 2
        }

        // Tinting happens only when the cache returns a coterie whose space has a theme color. A
        // null identifier is looked up with an empty key.
        SingleCoterieCache.instance.getCoterie(data.identifier
                ?: "")?.space?.theme_color?.let {
            tvStudy.setTextColor(it.color())
            actPrice.setColor(it.color())
        }

        // In the my-course list, the price info and buy count are always hidden. Elsewhere, the
        // buy count shows only for courses not yet bought.
        if (myCourse) {
            coursePriceInfo.setVisibleOrGone(false)
            tvBuyCount.setVisible(false)
        } else {
            tvBuyCount.setVisible(!data.isBuy)

            // Bought wins over free: a bought course whose price converts to 0.0 shows the
            // course_to_study label, not course_free.
            if (data.isBuy || data.priceRmb.toDouble() == 0.0) { // 免费或者已经购买
                actPrice.setVisible(false)
                oriPrice.setVisible(false)
                tvStudy.setVisible(true)
                tvStudy.text = string(
                        if (data.isBuy) R.string.course_to_study
                        else R.string.course_free
                )
            } else { // 价格优惠信息
                actPrice.setVisible(true)
                actPrice.price = data.priceRmb
                oriPrice.price = data.priceFake
                // The original price shows only when it differs from the actual one. For example,
                // 9.9 against 19.9 shows both prices, while 19.9 against 19.9 shows only actPrice.
                oriPrice.setVisible(
                        data.priceRmb != data.priceFake)
                tvStudy.setVisible(false)
            }
            // The buy-count text is filled in even when tvBuyCount was just hidden.
            tvBuyCount.text = string(R.string.course_buy_count)
                    .format(data.courseMember.formatIncome())
        }

        // The record is stored on the row view before the click listener is added.
        containerView.tag = data

        addOnClickListener(containerView)

    }
}
