package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.EmptyModel
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.member_text)
class SortHeaderCard(containerView: View) : c_2<EmptyModel>(containerView) {
    private val context: Context = containerView.context

    /**
     * The model carries no data. Only the rank-rule text view is passed to b, not the whole card.
     */
    override fun a(data: EmptyModel, payloads: List<Any>) {
        b(a().findViewById<AppCompatTextView>(ViewIds.look_rank_rule))
    }
}
