/*
 * Renders one reply message as "name: content". Messages from the session user, matched by user
 * no, show the localized "me" string as the name. For anyone else the name is their nickname,
 * passed through truncate(11).
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.response.ReplyMessage
import com.renrorel.german.extension.string
import com.renrorel.german.extension.truncate
import com.renrorel.german.store.SessionStore
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_item)
class StatusCard(containerView: View) : MoreViewHolder<ReplyMessage>(containerView) {
    override fun bindData(data: ReplyMessage, payloads: List<Any>) {
        val name =  if(data.user?.no == SessionStore.user?.no) containerView.context.string(R.string.me) else data.user?.nickname?.truncate(11)
        val text = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.text)
        text.text = "$name: ${data.content}"
    }



}
