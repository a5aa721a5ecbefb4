/*
 * On long press, shows the activity's popup window anchored to the content text view, passing the
 * activity's identifier and the held serializable content, whichever view was actually pressed.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R.id as ViewIds
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.model.CommentReply
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.ContentSerializable

class ContentLongClickListener(private val serializable: ContentSerializable, private val activity: CommentDetailActivity, private val reply: CommentReply) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        activity.popupWindow().show(
                activity.findViewById<ClickTextView>(ViewIds.content),
                activity.identifier,
                serializable
        )
        // Returning true marks the long click as consumed.
        return true
    }
}
