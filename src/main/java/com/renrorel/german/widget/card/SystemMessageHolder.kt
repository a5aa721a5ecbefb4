/*
 * Shows a NotifyTime's time string in B0B0B0 gray text as a system message line. The text's
 * container is always made visible, and it is given the im_system_message background only when
 * grayBackground is injected as true.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.model.NotifyTime
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class SystemMessageHolder(containerView: View) : MoreViewHolder<NotifyTime>(containerView) {

    /**
     * Set through MoreInject under the key "grayBackground", and defaults to false.
     */
    @MoreInject("grayBackground")
    private var grayBackground: Boolean = false

    override fun bindData(data: NotifyTime, payloads: List<Any>) {
        (a(R.id.system_message) as AppCompatTextView).text = data.time
        (a(R.id.system_message) as AppCompatTextView).setTextColor(containerView.context.color(R.color.color_B0B0B0))
        // When grayBackground is false, the container's background is not touched at all.
        if (grayBackground){
            (a(R.id.system_message_container) as RelativeLayout).background =
                MyApp.instance.shapeDrawable(R.drawable.im_system_message)
        }
        (a(R.id.system_message_container) as RelativeLayout).visibility = View.VISIBLE
    }
}
