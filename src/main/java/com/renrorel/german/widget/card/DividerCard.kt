package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.DescNoLimit
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_no_limit_item)
class DividerCard(containerView: View) : c_2<DescNoLimit>(containerView) {

    override fun a(data: DescNoLimit, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.titleText).let {
            it.text = data.title
            // The hint only appears while the text is empty, so it never needs clearing for a
            // non-empty title.
            if (data.title.isEmpty()) it.hint = a().context.getString3(R.string.no_active_introduce)
        }
        b(a())
    }

}
