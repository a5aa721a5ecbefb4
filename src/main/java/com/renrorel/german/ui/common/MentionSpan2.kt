/*
 * A clickable text span for an @-mention inside a space's content. A tap asks CoterieViewModel to
 * enter the space, then checks SingleCoterieCache. A blocked space or an expired membership shows
 * a toast. Otherwise it opens either the member list or the mentioned user's profile. When clicks
 * are turned off, it can instead offer the join-space dialog. It draws itself in a fixed color and
 * weight rather than the default link style.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog

/**
 * 统一 处理ProfileActivity、CoterieUserListActivity逻辑
 */

class MentionSpan2(
    private val identifier: String, private val user: com.renrorel.german.ui.login.UserInfo,
    @ColorInt private val color: Int, private val bold: Boolean, private val clickable: Boolean, private val clickToast: Boolean = true
) : ClickableSpan() {

    /**
     * Returns quietly when the view or its context is missing, so a detached span does nothing.
     */
    override fun onClick(widget: View?) {
        val context = widget?.context ?: return


        if (clickable) {
            // The ViewModel lookup needs an AppCompatActivity, so taps from any other context are
            // ignored.
            val activity = (context as? AppCompatActivity) ?: return


            // The ViewModel is scoped to the activity, so every mention on the same screen shares
            // one instance.
            val model = ViewModelProvider(activity).get(CoterieViewModel::class.java)
            model.enterCoterie(identifier) {
                // The cache is read only inside the callback, after enterCoterie has run, so it
                // reflects that call's result.
                val cachedCoterie = SingleCoterieCache.getCoterie(identifier)
                if (cachedCoterie?.space?.blocked == true) {
                    ToastUtils.showToast(
                        context,
                        string(context, R.string.try_after_unblocked)
                    )
                    return@enterCoterie
                }

                val space = SingleCoterieCache.getCoterie(identifier)

                // Access ends once the member's status is expired, even if the space itself is not
                // blocked.
                if (space?.me?.expired == true) {
                    ToastUtils.showToast(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return@enterCoterie
                }

                // A mention whose id equals AtType.ALL.name means everyone, so it opens the member
                // list instead of a profile.
                if (user.id == AtType.ALL.name) {
                    CoterieUserListActivity.start(context as Activity, identifier)
                } else {
                    ProfileActivity.launch(context as Activity, identifier, user)
                }
            }

        } else if (clickToast) {
            // Reached only for non-clickable spans with clickToast on; with both flags false, a
            // tap does nothing.
            context.showJoinSpaceDialog(identifier)
        }

    }

    /**
     * Super is not called, so ClickableSpan's default link color and underline are replaced by the
     * given color and bold flag.
     */
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = color
        ds?.isFakeBoldText = bold
    }
}
