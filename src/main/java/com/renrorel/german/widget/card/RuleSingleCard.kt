package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.SettingItemTitle
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_my_grades_item_type)
class RuleSingleCard(containerView: View) : MoreViewHolder<SettingItemTitle>(containerView) {
    /**
     * Unlike most cards here, this never calls addOnClickListener. Each bind only changes the title text.
     */
    override fun bindData(data: SettingItemTitle, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.myGradesType).text = data.title
    }
}
