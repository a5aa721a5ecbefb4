/*
 * Handles a tap on a shared-content message card by picking one action from the attachment the
 * message carries. A when block checks the attachment fields in a fixed order, so a message with
 * several set acts only on the first. A shared public group chat is fetched over IMApi and opened
 * with GoChatDetailFragment. VIP, live, course, goods and topic or vote cards each pass a circle
 * identifier and a type-specific handler to the activity's CoterieDetailViewModel.enterCoterie.
 * Each of these actions runs only when the card's context is an AppCompatActivity.
 */
package com.renrorel.german.ui.im.holder

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.IMApi
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieDetailViewModel
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag

/**
 * Holds the view holder, which supplies the context, and the message whose attachment fields
 * decide the action.
 */
class MessageClickListener(
        private val viewHolder: ShareMessageViewHolder,
        private val message: ViewCustomMessage
) : View.OnClickListener {

    /** The clicked card's view (the handlers read its context). */
    val holder: View get() = viewHolder.itemView

    override fun onClick(view: View) {
        val context = viewHolder.itemView.context
        when {
            message.sharedPublicGroupChat != null -> {
                "tid = ${message.id} data.sharedChat?.tid = ${message.sharedPublicGroupChat?.tid}".logErrorDefaultTag()
                // A shared chat whose tid equals this message's id shows an already-joined toast,
                // and no request is sent.
                if (message.id == message.sharedPublicGroupChat?.tid) {
                    ToastUtils.show(string(R.string.already_join_chat))
                    return
                }
                // This is resolved before the request, so a host that is not an AppCompatActivity
                // returns without any network call.
                val fragmentManager = (viewHolder.getContext() as? AppCompatActivity)?.supportFragmentManager
                        ?: return
                // A missing chatId or circleIdentifier is sent as an empty string. The request
                // runs on the network schedulers, is unwrapped by handleResponse and is disposed
                // with the activity's lifecycle.
                IMApi.api.oneChatInfo(
                        JoinChat(chatId = message.sharedPublicGroupChat?.chatId ?: "", identifier = message.sharedPublicGroupChat?.circleIdentifier
                                ?: ""))
                        .applyNetSchedulers()
                        .compose(handleResponse())
                        .subscribe({
                            // The chat detail opens only when the unwrapped result is non-null.
                            var chatInfo: ChatInfo? = it
                            if (chatInfo != null) {
                                GoChatDetailFragment.openChatDetail(
                                        fragmentManager,
                                        chatInfo
                                )
                            }
                        }, {})
                        .bindToActivityLifecycle(viewHolder.getContext() as FragmentActivity)
            }
            // This branch is reached only when there is no shared group chat. If the VIP card's
            // circle identifier is null the tap does nothing, because the later branches are not
            // tried.
            message.vipCard != null -> {
                message.vipCard?.circle?.identifier?.let { vipIdentifier ->
                    (viewHolder.getContext() as? AppCompatActivity)?.let { activity ->
                        ViewModelProvider(activity).get(CoterieDetailViewModel::class.java).run {
                            // ViewModelProvider(activity) returns the activity-scoped
                            // CoterieDetailViewModel, the same instance on each click. The handler
                            // receives this listener along with the activity and the identifier.
                            enterCoterie(vipIdentifier,
                                    VipDetailHandler(activity, this@MessageClickListener, vipIdentifier))
                        }
                    }
                }
            }
            message.live != null -> message.live?.let { live ->
                val circleIdentifier = live.circleIdentifier
                (context as? AppCompatActivity)?.let { activity ->
                    ViewModelProvider(activity).get(CoterieDetailViewModel::class.java).run {
                        enterCoterie(circleIdentifier,
                                LiveDetailHandler(activity, circleIdentifier, live, this@MessageClickListener, context))
                    }
                }
            }
            message.course != null -> message.course?.let { course ->
                val circleIdentifier = course.identifier
                (context as? AppCompatActivity)?.let { activity ->
                    ViewModelProvider(activity).get(CoterieDetailViewModel::class.java).run {
                        enterCoterie(circleIdentifier,
                                CourseDetailHandler(activity, circleIdentifier, course))
                    }
                }
            }
            message.goods != null -> message.goods?.let { goods ->
                val circleIdentifier = goods.circleIdentifier
                (viewHolder.getContext() as? AppCompatActivity)?.let { activity ->
                    ViewModelProvider(activity).get(CoterieDetailViewModel::class.java).run {
                        enterCoterie(circleIdentifier,
                                GoodsDetailHandler(circleIdentifier, goods, this@MessageClickListener))
                    }
                }
            }
            else -> {
                // This is the fallback for topic and vote shares: the circle comes from the shared
                // topic's circle, or else from the vote.
                val circleIdentifier = message.sharedTopic?.circle?.identifier
                        ?: message.vote?.circleIdentifier
                val iTopicId = message.sharedTopic?.topic
                val nTopicId = message.vote?.topicID
                // It needs a circle plus either a topic or a non-empty vote topic id. For example,
                // a vote with topicID "" and no shared topic does nothing.
                if (circleIdentifier != null && (iTopicId != null || !nTopicId.isNullOrEmpty())) {
                    (context as? AppCompatActivity)?.let { activity ->
                        ViewModelProvider(activity).get(CoterieDetailViewModel::class.java).run {
                            enterCoterie(circleIdentifier, TopicDetailHandler(
                                    this@MessageClickListener, activity, iTopicId, circleIdentifier, nTopicId))
                        }
                    }
                }
            }
        }
    }


}
