/*
 * Binds one space to a row: it registers the whole row for the list's click callback, loads the
 * icon URL through GlideLoader with a RoundTransformation of 4 into the avatar view, and sets the
 * name text.
 */
package com.renrorel.german.widget.share

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.Coterie
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder

/** One space in the "share to a space" list: its icon and name; a tap goes to the registration's listener. */
class CoterieViewHolder(containerView: View) : MoreViewHolder<Coterie>(containerView) {
    override fun bindData(data: Coterie, payloads: List<Any>) {
        // This runs on every bind, so a recycled row is registered again each time it shows a new
        // space.
        addOnClickListener(itemView)
        GlideLoader.with(containerView.context)
            .load(data.icon?.url)
            .transform(RoundTransformation(4f))
            .into(containerView.findViewById<AppCompatImageView>(R.id.avatar))
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).text = data.name
    }
}
