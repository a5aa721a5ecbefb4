/*
 * Binds an EmptyHolder row by doing nothing, so the view shows only its layout.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.model.EmptyHolder
import com.werb.library.MoreViewHolder

class PlaceholderViewHolder(containerView: View) :
    MoreViewHolder<EmptyHolder>(containerView) {
    override fun bindData(data: EmptyHolder, payloads: List<Any>) {
    }
}
