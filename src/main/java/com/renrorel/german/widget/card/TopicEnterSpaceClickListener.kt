/*
 * Opens the punch calendar for a topic's check-in activity after a chain of gates: login, space
 * not blocked, membership, and an unexpired membership. Each failed gate shows a toast or
 * redirects and ends the click. Only when all of them pass is the activity fetched through the
 * holder's punch view model.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as appString
import com.renrorel.german.extension.string as resString
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast

/**
 * 话题打卡 - 打卡日历
 */
internal class TopicEnterSpaceClickListener(
    val holder: CoterieFeedViewHolder,
    val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = holder.getContext() as AppCompatActivity

        // Login comes first, so logged-out users are redirected instead of seeing a membership
        // toast.
        if (redirectToLoginIfNeeded(context)) {
            return
        }

        if (topic.space?.blocked == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.try_after_unblocked)
            )
            return
        }

        val coterieDetail = holder.getCoterieDetail()
        // A missing detail counts as not being a member.
        if (coterieDetail?.me == null ) {
            MyApp.instance.showToast(MyApp.instance.appString(R.string.enter_space_operation_new))
            return
        }
        val cacheData = holder.getCoterieDetail()
        // Reads the detail again; only an explicit expired flag blocks.
        if (cacheData?.me?.expired == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.not_pay_watch_limit)
            )
            return
        }

        // The calendar opens only after getActivity calls back; without an activity id the
        // click does nothing.
        topic.activity?.id?.let {
            // The view's context must be an Activity when the callback runs.
            holder.getPunchViewModel().getActivity(
                holder.getIdentifier(),
                it,
                callback = {
                    PunchCalendarActivity.start(
                        holder.getView().context as Activity,
                        holder.getIdentifier(),
                        it
                    )
                })
        }
    }
}
