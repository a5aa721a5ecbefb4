package com.renrorel.german.widget.card

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.Subject
import com.werb.library.c_2
import com.werb.library.d.a_2

/**
 * The header shows only the subject date. The rest of the layout comes from the resource bound
 * here.
 */
@a_2(a = R.layout.layout_view_subject_header)
class SubjectHeaderHolder(containerView: View) : c_2<Subject>(containerView) {
    init {
        b(containerView.findViewById<FrameLayout>(ViewIds.moreTopic))
    }

    override fun a(data: Subject, payloads: List<Any>) {
        // subjectDate is shown exactly as stored, with no formatting or null fallback.
        containerView.findViewById<AppCompatTextView>(ViewIds.time).text = data.subjectDate
    }
}
