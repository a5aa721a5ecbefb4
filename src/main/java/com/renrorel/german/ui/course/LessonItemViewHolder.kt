/*
 * Binds one Lesson into a row and styles it as selected or unselected. The selected look takes its
 * colour from the theme colour of the coterie that SingleCoterieCache returns for the injected
 * identifier. The unselected look uses fixed grey resources. Text, the trial badge and the row
 * click are set in the same way in both states.
 */
package com.renrorel.german.ui.course

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.course.model.Lesson
import kotlinx.android.synthetic.main.layout_lesson_list_item.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

@LayoutID(R.layout.layout_lesson_list_item)
class LessonItemViewHolder(override val containerView: View) :
    MoreViewHolder<Lesson>(containerView) {

    private val context = containerView.context

    /**
     * Filled from the "identifier" entry of the map that LessonListViewHolder passes when it
     * registers this holder. It stays empty until that injection runs.
     */
    @MoreInject("identifier")
    private var identifier: String = ""

    override fun bindData(data: Lesson, payloads: List<Any>) {
        // Eight radii, with 4 dp in slots 0, 1, 4 and 5 and zero in the rest. The icon badge uses
        // these in both states, so only the fill colour differs between them.
        val drawableCorner = kotlin.floatArrayOf(
            4f.dp2pxFloat,
            4f.dp2pxFloat,
            0f,
            0f,
            4f.dp2pxFloat,
            4f.dp2pxFloat,
            0f,
            0f
        )

        if (data.isSelected) {
            icon.setTextColor(R.color.color_FFFFFF.color())
            // If no coterie or theme colour is cached, only the icon text colour above changes.
            // The icon background, title colour and row background then keep whatever a previous
            // bind set on this recycled view.
            SingleCoterieCache.instance.getCoterie(identifier = identifier)
                ?.space?.theme_color?.let {
                    icon.background = context.createGradientDrawable(
                        corner = drawableCorner,
                        color = it.color()
                    )
                    title.setTextColor(it.color())
                    // Rounded background with a theme-coloured stroke
                    containerView.background = context.createGradientDrawable(
                        4f.dp2pxFloat,
                        1.5f.dp2px,
                        it.color()
                    )
                }
        } else {
            icon.setTextColor(R.color.color_757575.color())
            icon.background = context.createGradientDrawable(
                corner = drawableCorner,
                color = R.color.color_EDEDED.color()
            )
            title.setTextColor(R.color.colorTitleTextLevel2.color())
            containerView.background = context.createGradientDrawable(
                corner = 4f.dp2pxFloat,
                color = R.color.colorWindowGreyBg.color()
            )
        }

        icon.text = R.string.video.string()

        title.text = data.lessonTitle

        // The trial badge shows only when auditionStatus is exactly 1 and the lesson is not
        // bought. For example, status 1 with isBuy false shows it, and status 1 with isBuy true
        // hides it.
        tryWatch.setVisible(data.auditionStatus == 1 && !data.isBuy)

        // Routes taps on the whole row to the listener registered with the adapter, which is
        // LessonClickListener for this list.
        addOnClickListener(containerView)
    }

}
