/*
 * Opens the check-in settings for a topic's activity after three ordered gates: login, membership
 * in the holder's coterie detail, and an unexpired membership. Any failed gate ends the click with
 * a redirect or a toast. The settings screen starts from the holder's punch view model callback.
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
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast

/**
 * 话题打卡 - 打卡设置
 */
internal class TopicPunchSettingClickListener(
    val holder: CoterieFeedViewHolder,
    private val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The holder's context must be an AppCompatActivity, or this cast throws.
        val context = holder.getContext() as AppCompatActivity
        // A true result means a redirect to login happened, so nothing else runs.
        if (redirectToLoginIfNeeded(context)) {
            return
        }

        val coterieDetail = holder.getCoterieDetail()
        // Members are those whose coterie detail carries a non-null me.
        if (coterieDetail?.me == null ) {
            showToast(appString(R.string.enter_space_operation_new))
            return
        }

        val cacheData = holder.getCoterieDetail()
        // Only an explicit true expired flag shows the pay-limit toast.
        if (cacheData?.me?.expired == true) {
            MyApp.instance.showToast(
                MyApp.instance.resString(R.string.not_pay_watch_limit)
            )
            return
        }

        // Settings open only from the callback of getActivity, and they receive the
        // holder's current topic rather than the one given to this listener.
        topic.activity?.id?.let {
            holder.getPunchViewModel().getActivity(
                holder.getIdentifier(),
                it,
                callback = {
                    PunchSettingActivity.start(
                        holder.getView().context as Activity,
                        holder.getIdentifier(),
                        it,
                        holder.getTopic()
                    )
                })
        }
    }
}
