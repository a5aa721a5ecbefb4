/*
 * Opens the check-in rank screen for a topic's activity once the user passes the same ordered
 * gates as the calendar and history listeners: logged in, space not blocked, a member, and not
 * expired. The rank screen is reached only through the holder's punch view model request.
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
import com.renrorel.german.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast

/**
 * 话题打卡 - 打卡排行榜
 */
internal class TopicPunchRankClickListener(
    val holder: CoterieFeedViewHolder,
    private val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = holder.getContext() as AppCompatActivity

        // When redirectToLoginIfNeeded returns true, the click ends here, before any space checks.
        if (redirectToLoginIfNeeded(context)) {
            return
        }

        // Only blocked == true stops the click; a topic without a space goes on.
        if (topic.space?.blocked == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.try_after_unblocked)
            )
            return
        }

        val coterieDetail = holder.getCoterieDetail()
        // No coterie detail, or a detail with no me, counts as not joined.
        if (coterieDetail?.me == null) {
            showToast(appString(R.string.enter_space_operation_new))
            return
        }

        val cacheData = holder.getCoterieDetail()
        // Expiry is checked after membership, so a non-member sees the join toast first.
        if (cacheData?.me?.expired == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.not_pay_watch_limit)
            )
            return
        }

        // The rank screen starts only from the callback of getActivity; a topic with no
        // activity id ignores the tap.
        topic.activity?.id?.let {
            holder.getPunchViewModel().getActivity(
                holder.getIdentifier(),
                it, callback = {
                    PunchRankActivity.start(
                        holder.getView().context as Activity,
                        holder.getIdentifier(),
                        it
                    )
                })
        }
    }
}
