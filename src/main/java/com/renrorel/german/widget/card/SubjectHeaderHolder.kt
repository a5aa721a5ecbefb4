/*
 * Binds a subject header: it shows the subject date in the time view and exposes the moreTopic
 * frame as a clickable child.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.Subject
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_subject_header)
class SubjectHeaderHolder(containerView: View) : MoreViewHolder<Subject>(containerView) {
    /**
     * The click listener is registered once, when the holder is created, rather than on every
     * bind.
     */
    init {
        addOnClickListener(containerView.findViewById<FrameLayout>(R.id.moreTopic))
    }

    override fun bindData(data: Subject, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(ViewIds.time).text = data.subjectDate
    }
}
