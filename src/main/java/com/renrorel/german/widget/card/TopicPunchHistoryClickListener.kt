/*
 * Gates a tap on a topic's check-in history, then opens the history theme screen for the topic's
 * activity. The checks run in a fixed order: login, blocked space, membership, expiry. The first
 * failure ends the click with a redirect or a toast.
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
import com.renrorel.german.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast

/**
 * 话题打卡 - 打卡历史
 */
internal class TopicPunchHistoryClickListener(
    val holder: CoterieFeedViewHolder,
    private val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = holder.getContext() as AppCompatActivity

        if (redirectToLoginIfNeeded(context)) {
            return
        }

        // Blocked is read from the topic's space; a null space or flag does not block.
        if (topic.space?.blocked == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.try_after_unblocked)
            )
            return
        }

        val coterieDetail = holder.getCoterieDetail()
        // Membership comes from the holder's coterie detail; a null detail is treated like no
        // member.
        if (coterieDetail?.me == null ) {
            showToast(appString(R.string.enter_space_operation_new))
            return
        }

        val cacheData = holder.getCoterieDetail()
        // Members with expired == true get a pay-limit toast; a null expired flag passes.
        if (cacheData?.me?.expired == true ) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.not_pay_watch_limit)
            )
            return
        }

        // Without an activity id nothing happens; the history screen starts only inside the
        // callback, after the activity request.
        topic.activity?.id?.let {
            // Both the request and the started screen use the holder's identifier.
            holder.getPunchViewModel().getActivity(
                holder.getIdentifier(),
                it,
                callback = {
                    PunchHistoryThemeActivity.start(
                        holder.getView().context as Activity,
                        holder.getIdentifier(), it
                    )
                })
        }
    }
}
