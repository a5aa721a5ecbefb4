/*
 * Shows the state of a topic upload. While the upload is going well, it shows an upload icon, a
 * publish-now tip and a progress bar. After a failure, it shows a failed icon and a clickable
 * retry tip. Partial updates arrive as payloads that change the UploadProgress object itself
 * before the view is redrawn from it.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.UploadProgress
import com.werb.library.MoreViewHolder

class UploadProgressHolder(containerView: View) : MoreViewHolder<UploadProgress>(containerView) {

    private val context = containerView.context

    override fun bindData(data: UploadProgress, payloads: List<Any>) {
        // Payloads are applied in order and written into data, so later entries win and the state
        // lasts through later full binds of the same object. For example, payloads [40, false]
        // leave progress at 40 with isUploadSucceed false, so the failure state is shown.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                // An Int payload is a progress value and also marks the upload as succeeding.
                if (it is Int) {
                    data.isUploadSucceed = true
                    data.uploadProgress = it
                } else if (it is Boolean) {
                    data.isUploadSucceed = it
                }
            }
        }
        // Both branches set the icon, tip text, color, size and progress bar visibility, so a
        // recycled view never keeps the other state's look.
        if (data.isUploadSucceed) {
            itemView.findViewById<AppCompatImageView>(ViewIds.ivUploadShowImg).background =
                context.getSvgDrawable(R.drawable.svg_upload_tag)
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).text =
                context.string(R.string.publish_topic_now)
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).setTextColor(
                context.color(R.color.color_4A4A4A)
            )
            // dp2px turns 14 dp into pixels, and COMPLEX_UNIT_PX stops setTextSize from scaling
            // that value again.
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.dp2px(14f).toFloat()
            )
            itemView.findViewById<ProgressBar>(ViewIds.pbUploadProgress).visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(ViewIds.pbUploadProgress).progress = data.uploadProgress
        } else {
            itemView.findViewById<AppCompatImageView>(ViewIds.ivUploadShowImg).background =
                context.getSvgDrawable(R.drawable.svg_upload_failed)
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).text =
                context.string(R.string.publish_topic_failed_and_retry)
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).setTextColor(
                context.color(R.color.color_FFC105)
            )
            itemView.findViewById<AppCompatTextView>(ViewIds.tvUploadShowTips).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.dp2px(14f).toFloat()
            )
            itemView.findViewById<ProgressBar>(ViewIds.pbUploadProgress).visibility = View.GONE
            // Only in the failure state is the tip, which shows publish_topic_failed_and_retry,
            // passed to addOnClickListener.
            addOnClickListener(itemView.findViewById<AppCompatTextView>(R.id.tvUploadShowTips))
        }
        // The delete icon is registered on every bind, whichever state is shown.
        addOnClickListener(itemView.findViewById<AppCompatImageView>(R.id.ivUploadDelete))
    }
}
