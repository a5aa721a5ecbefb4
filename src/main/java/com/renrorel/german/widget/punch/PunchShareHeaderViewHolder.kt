/*
 * Binds the header card of a punch share item: background layers, the activity title and subject,
 * a styled day count, the punch time and the user's name and avatar. The theme color comes from a
 * coterie that SingleCoterieDataHandler looks up by an injected key, and it tints both the
 * gradient layer and the day count. A non-empty payload list updates only the activity or the day
 * count and stores each value back into the model, while a full bind sets everything.
 * bindSpaceActivity and bindDayCount serve both paths.
 */
package com.renrorel.german.widget.punch

import com.renrorel.german.R.id as ViewIds
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SingleCoterieDataHandler
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeBg as setAlphaBackground
import com.renrorel.german.extension.shapeBg as setCornerBackground
import com.renrorel.german.extension.shapeBg as setGradientBackground
import com.renrorel.german.extension.truncate
import com.renrorel.german.model.PunchShareHeaderModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.widget.glide.CircleBorderTransformation
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.utils.ImageUrlUtils
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class PunchShareHeaderViewHolder(containView: View) :
    MoreViewHolder<PunchShareHeaderModel>(containView) {

    private val context = containView.context

    /**
     * Set by the list library through the MoreInject annotation under the name identifier, and
     * used as the key for the coterie lookup in bindData.
     */
    @field:MoreInject("identifier")
    private var cacheKey = ""

    override fun bindData(data: PunchShareHeaderModel, payloads: List<Any>) {

        // The lookup runs before the payload check because a day-count payload also needs the
        // theme color.
        val spaceCoterie =
            SingleCoterieDataHandler.getCoterie(cacheKey)
        val themeColor = spaceCoterie?.space?.theme_color

        // 局部刷新：活动信息或打卡天数
        if (payloads.isNotEmpty()) {
            // SpaceActivity payloads redraw the title and subject, and String payloads redraw the
            // day count. Other types are ignored, and the return skips the full bind.
            payloads.forEach {
                when (it) {
                    is SpaceActivity -> {
                        data.spaceActivity = it
                        bindSpaceActivity(it)
                    }
                    is String -> {
                        data.punchDayCount = it
                        bindDayCount(themeColor, it)
                    }
                }
            }
            return
        }

        // 顶部圆角背景
        itemView.setCornerBackground(
            floatArrayOf(
                context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat(),
                context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat(),
                0.0f, 0.0f,
                0.0f, 0.0f
            ), context.color(R.color.colorWindowBg)
        )

        // 主题色渐变背景
        themeColor?.let {
            // setGradientBackground, setCornerBackground and setAlphaBackground are all the same
            // shapeBg extension under different names. The gradient runs left to right, with only
            // the first four radii at 6dp. With no theme color, this layer is left as it was.
            itemView.findViewById<AppCompatImageView>(ViewIds.ivBgOne).setGradientBackground(
                it.covert(), floatArrayOf(
                    context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat(),
                    context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat(),
                    0.0f, 0.0f,
                    0.0f, 0.0f
                ),
                GradientDrawable.Orientation.LEFT_RIGHT
            )
        }

        // 圆角图片背景
        val profile1 = RoundedBitmapDrawableFactory.create(
            context.resources,
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.bg_punch_note_share_header_one
            )
        )
        // Both bitmaps are decoded from resources again on every full bind and wrapped so that
        // their corners can be rounded to 6dp.
        val profile2 = RoundedBitmapDrawableFactory.create(
            context.resources,
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.bg_punch_note_share_header_two
            )
        )

        profile1.cornerRadius = context.dp2px(6f).toFloat()
        profile2.cornerRadius = context.dp2px(6f).toFloat()

        itemView.findViewById<AppCompatImageView>(ViewIds.ivBgTwo).background = profile1
        itemView.findViewById<AppCompatImageView>(ViewIds.ivBgThree).background = profile2


        bindSpaceActivity(data.spaceActivity)
        bindDayCount(themeColor, data.punchDayCount)

        itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteTime).text = data.punchTime

        data.userInfo?.run {
            itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteUserName).text =
                this.nickname.truncate(11)

            // dontTransform clears earlier transformations, so the circle border is the only one
            // applied. The default head image shows while loading and on error.
            GlideLoader
                .with(context)
                .load("${avatar.url}${ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.ivPunchNoteUserAvatar))}")
                .apply(
                    RequestOptions.placeholderOf(R.drawable.svg_select_user_head_img_default_img)
                        .error(R.drawable.svg_select_user_head_img_default_img)
                        .dontTransform()
                        .transform(
                            CircleBorderTransformation(
                                2f,
                                context.color(R.color.colorCardBgLevel1)
                            )
                        )
                )
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.ivPunchNoteUserAvatar))
        }
    }

    /**
     * A null activity changes nothing, so the views keep whatever an earlier bind left. The title
     * is cut to 19 characters. A null or empty subject title hides the description, otherwise it
     * shows up to 21 characters. this@run names the activity, because inside apply this is the
     * TextView.
     */
    private fun bindSpaceActivity(activity: SpaceActivity?) {
        activity?.run {
            itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteTitle).text =
                this.title?.truncate(19)

            if (this.subject?.subjectTitle.isNullOrEmpty()) {
                itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteDesc).visibility =
                    View.GONE
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteDesc).apply {
                    visibility = View.VISIBLE
                    text = this@run.subject?.subjectTitle?.truncate(21)
                }
            }
        }
    }

    /**
     * The font is loaded from assets on each call. The count uses the theme color, or the
     * color_5391FE resource when there is none. The background behind the count is set only when a
     * theme color exists.
     */
    private fun bindDayCount(color: ThemeColor?, text: String?) {
        val tf: Typeface = Typeface.createFromAsset(context.assets, "Gotham-mini.ttf")
        itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteCount).typeface = tf
        itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteCount)
            .setTextColor(color?.color() ?: context.color(R.color.color_5391FE))
        itemView.findViewById<AppCompatTextView>(ViewIds.tvPunchNoteCount).text = text

        color?.run {
            itemView.findViewById<View>(ViewIds.viewPunchNoteCountBg).setAlphaBackground(
                (0.00f),
                (color.color("33"))
            )
        }
    }
}
