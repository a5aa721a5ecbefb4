/*
 * Handles taps on a shared card by first finding its circle identifier, then opening the matching
 * target. Card kinds are checked in a fixed order (group chat, member card, live, course, goods,
 * then topic), and each branch returns, so only the first present kind acts. The group-chat path
 * requests the chat directly. The other paths call enterCoterie with a success handler that does
 * the actual opening.
 */
package com.renrorel.german.ui.im.holder

import android.app.Activity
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
import com.renrorel.german.network.req.ImRepository
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieDetailViewModel
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag

/**
 * 分享卡片点击：按卡片类型打开群聊、会员卡、直播、课程、商品或话题
 */
class SharedMessageClickListener(
    val holder: ToShareTopicHolder,
    val message: ViewCustomMessage
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Takes the first non-null identifier in card order. For example, a vote with
        // circleIdentifier c1 and no other card fields yields c1.
        val coterie_identifier =
            message.sharedTopic?.circle?.identifier ?: message.sharedPublicGroupChat?.circleIdentifier
            ?: message.vipCard?.circle?.identifier ?: message.vote?.circleIdentifier
            ?: message.live?.circleIdentifier ?: message.course?.identifier
            ?: message.goods?.circleIdentifier
        val topic = message.sharedTopic?.topic
        val topicId = message.vote?.topicID

        // With no identifier from any card, the tap does nothing, even for a chat card.
        coterie_identifier ?: return

        // 邀请加入群聊卡片
        message.sharedPublicGroupChat?.let { sharedChat ->
            "conversation.id = ${message.id} data.sharedChat?.tid = ${sharedChat.tid}".logErrorDefaultTag()
            // A card pointing at the conversation it was posted in only shows the already-joined
            // toast.
            if (message.id == sharedChat.tid) {
                ToastUtils.showToast(string(R.string.already_join_chat))
                return
            }

            val supportFragmentManager =
                (ToShareTopicHolder.peekContext(holder) as? AppCompatActivity)?.supportFragmentManager ?: return
            // A missing chat id or circle identifier is sent as an empty string. The result goes
            // to ChatInfoHandler and errors go to ErrorIgnorer, and the subscription is tied to
            // the activity's lifecycle.
            ImRepository.getImApi()
                .selectOneChat(
                    JoinChat(
                        chatId = sharedChat.chatId?: "",
                        identifier = sharedChat.circleIdentifier?: "")
                )
                .applyNetSchedulers()
                .compose(handleResponse())
                .subscribe(ChatInfoHandler(this, supportFragmentManager), ErrorIgnorer)
                .bindToActivityLifecycle(ToShareTopicHolder.peekContext(holder) as FragmentActivity)
            return
        }

        // 社群会员卡片
        message.vipCard?.run {
            // Without a circle identifier or an Activity context, the card is ignored, but the
            // method still returns here.
            circle?.identifier?.let {  (ToShareTopicHolder.peekContext(holder) as? Activity)?.let { context ->
                (ToShareTopicHolder.peekCoterieViewModel(holder)).enterCoterie(
                    it,
                    succeed = CoterieDetailShower(context, this@SharedMessageClickListener, it),
                )
            } }
            return
        }

        // 直播卡片
        message?.live?.let { live ->
            (ToShareTopicHolder.peekContext(holder) as? Activity)?.let { context ->
                (ToShareTopicHolder.peekCoterieViewModel(holder))
                    .enterCoterie(live.circleIdentifier,
                        succeed = LiveRoomOpener(context, live.circleIdentifier, live,this@SharedMessageClickListener))
            }
            return
        }

        // 圈子课程分享
        message.course?.let { course ->
            val courseId = course.identifier
            (ToShareTopicHolder.peekContext(holder) as? AppCompatActivity)?.let { context ->
                ViewModelProvider(context).get(CoterieDetailViewModel::class.java).apply {
                    // Unlike the other branches, the view model comes from a provider scoped to
                    // the activity, and the course identifier serves as the circle identifier.
                    enterCoterie(courseId, succeed = CourseOpener(context, courseId, course))
                }
            }

            return
        }

        // 圈子商品分享
        message.goods?.let { goods ->
            val circleIdentifier = goods.circleIdentifier
            ToShareTopicHolder.peekContext(holder)?.let { context ->
                if (context is Activity) {
                    val feedViewModel = ToShareTopicHolder.peekCoterieViewModel(holder)
                    feedViewModel.enterCoterie(circleIdentifier, GoodsOpener(circleIdentifier, goods, this@SharedMessageClickListener))
                }
            }
            return
        }

        // Reached only when no chat, member, live, course or goods card is present. It needs
        // either a topic or a vote with a non-empty topic id.
        if (topic == null && topicId.isNullOrEmpty()) {
            return
        }

        ToShareTopicHolder.peekContext(holder)?.let { context ->
            if (context is Activity) {
                val feedViewModel = ToShareTopicHolder.peekCoterieViewModel(holder)
                // Example: a vote with circle c1 and topicID t9 enters c1 and passes a null topic
                // with t9 to TopicOpener.
                feedViewModel.enterCoterie(
                    coterie_identifier,
                    TopicOpener(this@SharedMessageClickListener, topic, coterie_identifier, topicId))
            }
        }
    }
}
