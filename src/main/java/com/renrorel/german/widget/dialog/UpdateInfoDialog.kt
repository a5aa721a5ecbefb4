/*
 * A centered dialog, 288 dp wide, that presents an UpdateNotice: a header image, a title, a button
 * label and the notice's text lines in a list. notice, forceUpdate, closeLocked and onUpdateClick
 * are read only in createContentView, so they must be set before the view is built.
 * CoverScrollListener toggles a gradient cover over the list as it scrolls.
 */
package com.renrorel.german.widget.dialog

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeBg as setGradientBackground
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.layout_update_info_dialog.view.*

class UpdateInfoDialog() : BaseFragmentDialog() {

    private val adapter: MoreAdapter
    var notice: UpdateNotice = UpdateNotice()

    var forceUpdate = false

    var closeLocked = false

    var onUpdateClick: (() -> Unit)? = null

    init {
        //do not set height
        width = MyApp.instance.dp2px(288F)
        gravity = Gravity.CENTER
        adapter = MoreAdapter()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        val view = inflater.inflate(R.layout.layout_update_info_dialog, container, false)


        adapter.register(UpdateInfoViewHolder::class.java)

        adapter.attachTo(view.recyclerview)

        // Clearing the listeners first leaves only one CoverScrollListener attached, even if the
        // view is built again.
        view.recyclerview.clearOnScrollListeners()

        // The layout manager is captured at this point, after attachTo; a manager set later would
        // not be seen by the listener.
        val scrollListener = CoverScrollListener(view.recyclerview.layoutManager, view)

        view.recyclerview.addOnScrollListener(scrollListener)

        //设置阴影颜色
        val colors = intArrayOf(
            color(R.color.color_FFFFFF_00),
            color(R.color.color_FFFFFF)
        )
        view.recyclerviewCover.setGradientBackground(
            colors,
            shapeOrientation = GradientDrawable.Orientation.TOP_BOTTOM
        )

        // The first state follows whether the vertical scrollbar is enabled; the first scroll
        // event then replaces it.
        view.recyclerviewCover.visibility = if (!view.recyclerview.isVerticalScrollBarEnabled) {
            View.GONE
        } else {
            View.VISIBLE
        }


        // If the image fails to load, the error drawable is shown in the header instead.
        GlideLoader.with(attachedContext).load(notice.image)
            .error(R.drawable.update_notece_error)
            .into(view.headIV)

        view.titleTV.text = notice.title

        view.update.text = notice.button
        // If texts is null, nothing is loaded and the list stays empty.
        notice.texts?.let {
            adapter.loadData(it.toList())

        }
        view.close.setVisible(!closeLocked)
        view.close.setOnClickListener {
            // The flag is checked at click time, so setting closeLocked after creation still
            // blocks dismissal, even though the button's visibility was fixed at creation.
            if (!closeLocked) {
                dismiss()
            }
        }
        view.update.setOnClickListener {
            // If no callback is set, tapping update does nothing and the dialog stays open.
            onUpdateClick?.invoke()
        }

        // updateCount runs each time the content view is built, but only for updates that are not
        // forced.
        if (!forceUpdate) {
            notice.updateCount()
        }
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
