package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.MemberSortTitle
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.member_sort_title)
class LoadingCard(containerView: View) : c_2<MemberSortTitle>(containerView) {

    /**
     * Only the title of the MemberSortTitle is bound into the member_sort_title layout.
     */
    override fun a(data: MemberSortTitle, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.title).text = data.title
        b(itemView)
    }
}
