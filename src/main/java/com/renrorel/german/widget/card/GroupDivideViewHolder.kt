/*
 * Binds a collapsible group header: the title, an arrow whose angle shows the state, and a click
 * listener that reads the GroupsDivide from the view tag.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_group_divide.*
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_group_divide)
class GroupDivideViewHolder(containerView: View) : MoreViewHolder<GroupsDivide>(containerView) {


    override fun bindData(data: GroupsDivide, payloads: List<Any>) {
        title.text = data.title
        containerView.tag = data

        // 判断是展开还是折叠
        if (data.check) {
            // animate() turns the arrow from its current angle, so rebinding with the same state
            // causes no visible motion.
            check.animate().rotation(0f)
        }
        else {
            check.animate().rotation(-90f)

        }
        addOnClickListener(containerView)
    }

}
