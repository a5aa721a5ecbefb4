/*
 * Binds a title, a hint and editable text for one row and attaches that row's own TextWatcher. The
 * watcher is kept in boundWatcher so it can be detached when the holder is bound again.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_right_edit)
class RightEditHolder(containerView: View) : MoreViewHolder<RightEdit>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null
    private var boundWatcher: TextWatcher? = null

    /**
     * The old watcher is removed before setText and the new one is added after it. Loading the
     * text therefore reports to neither the previous row's listener nor the new one.
     */
    override fun bindData(data: RightEdit, payloads: List<Any>) {
        (a(ViewIds.edit) as AppCompatEditText).removeTextChangedListener(boundWatcher)
        (a(ViewIds.title) as AppCompatTextView).text = data.title
        (a(ViewIds.edit) as AppCompatEditText).hint = data.hint
        (a(ViewIds.edit) as AppCompatEditText).setText(data.text)
        (a(ViewIds.edit) as AppCompatEditText).setSelection(data.text.length)
        (a(ViewIds.edit) as AppCompatEditText).addTextChangedListener(data.textChangeListener)
        boundWatcher = data.textChangeListener
    }


    // Looks up child views once and keeps them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache?.get(id)
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }
}
