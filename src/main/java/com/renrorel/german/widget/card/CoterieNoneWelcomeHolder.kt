/*
 * Binds a CoterieNoneWelcome card and switches its layout on data.isLogin. For a logged-in user it
 * fills the name and a circular avatar from UserStore.user and hangs the create button under the
 * name. For a visitor it pins create inside bg and sets the visitor background. The search area
 * opens SearchActivity, and create is passed to the holder's click routing.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findActivity as getActivity
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.CoterieNoneWelcome
import com.renrorel.german.store.SessionStore as UserStore
import com.renrorel.german.ui.home.search.SearchActivity
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_coterie_none_welcome.*

@LayoutID(R.layout.layout_coterie_none_welcome)
class CoterieNoneWelcomeHolder(containerView: View) :
    MoreViewHolder<CoterieNoneWelcome>(containerView) {

    override fun bindData(data: CoterieNoneWelcome, payloads: List<Any>) {
        avatar.setVisible(data.isLogin)
        name.setVisible(data.isLogin)
        // Each branch writes all five constraint fields of create, so a reused holder never keeps
        // the other branch's anchors or margins.
        if (data.isLogin) {
            // With no user in UserStore, the nickname and the avatar URL both fall back to empty
            // strings.
            name.text = UserStore.user?.nickname ?: ""
            GlideLoader.bind(avatar)
                .load(UserStore.user?.avatar?.url ?: "")
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)
            // Logged in: the create button sits below the user name
            (create.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = R.id.name
                topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                topMargin = dp2px(25f)
                bottomMargin = 0
            }
        } else {
            // Visitor: the create button is pinned inside the card background
            (create.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = R.id.bg
                bottomToBottom = R.id.bg
                topMargin = 0
                bottomMargin = dp2px(12f)
            }
            bg.setImageResource(R.drawable.visitor_welcome_card_bg)
        }

        searchLayout.setOnClickListener {
            // The activity is looked up from the item view's context; if none is found, the click
            // does nothing.
            getActivity(containerView.context)?.also { activity ->
                SearchActivity.start(
                    activity
                )
            }
        }

        // This runs on every bind. Clicks on create are handed to the holder's shared click
        // routing instead of being handled here.
        addOnClickListener(create)
    }
}
