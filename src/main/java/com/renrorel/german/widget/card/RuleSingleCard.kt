package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.SettingItemTitle
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_my_grades_item_type)
class RuleSingleCard(containerView: View) : c_2<SettingItemTitle>(containerView) {
    /**
     * Unlike most cards here, this never calls b. Each bind only changes the title text.
     */
    override fun a(data: SettingItemTitle, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.myGradesType).text = data.title
    }
}
