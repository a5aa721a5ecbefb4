/*
 * Gives the topic detail screens their own names for members of models, view models, widgets and
 * base screens, each forwarding to one existing member. Most are one-property getters or get/set
 * pairs, but a few convert. formatDayLabel turns server seconds into milliseconds and truncates,
 * so 1.2345 s becomes 1234 ms, while formatCount and ShareInfo.content turn null into an empty
 * string. videoAutoPlay reads true only when every attached video autoplays, so a topic with no
 * videos reads true, and its setter applies the value through setVideoAutoPlay.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.widget.TextView
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.model.CommentReply
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.TopicDetail
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.model.Error
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.Vote
import android.view.View
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.event.EventHub
import com.renrorel.german.widget.selectable.SelectCoverView
import com.werb.library.MoreAdapter
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.extension.formatBadgeCount
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment

/** The name call of the rank rows: the vip name with its badge sized [maxLen]. */
fun TextView.setNameText(is_vip: Boolean, name: String, identifier: String, maxLen: Int) =
    setVipNickName(is_vip, name, identifier, imageSize = maxLen)

/** The page the base fragment's load-more listener is on. */
fun AppBaseFragment.getPage(): Int = page

/** The day label of a server time in seconds. */
fun TimeFormatUtils.formatDayLabel(timeSeconds: Double): String = formatDayLabel((timeSeconds * 1000).toLong())

/** Likes ([isLike]) or unlikes the comment. */
fun CommentViewModel.likeComment(isLike: Boolean, identifier: String, commentId: String, block: () -> Unit) =
    toggleCommentLike(isLike, identifier, commentId, block)

/** Likes ([isLike]) or unlikes the reply. */
fun CommentViewModel.likeReply(isLike: Boolean, identifier: String, replyId: String, block: () -> Unit) =
    toggleReplyLike(isLike, identifier, replyId, block)

/** Whether the screen is going away, so a late answer must not touch its views. */
fun AppBaseActivity.isPageDestroyed(): Boolean = isFinishing || isDestroyed

/** Whether the comment's like change is drawn with the animation. */
var CommentReply.showLikeAnim: Boolean
    get() = isAnimator
    set(value) { isAnimator = value }

/** A count as the detail screen shows it: "99+" above 99, "" for none. */
fun formatCount(count: Int): String = formatBadgeCount(count).orEmpty()

/** The tips that came with a new comment (the event's outcome). */
val TopicAction.tipAmount: Int get() = outcome

/** The sender of the event (its index): a screen skips the events it sent itself. */
var TopicAction.senderId: Int
    get() = index
    set(value) { index = value }

/** The text of the toast event. */
val PunchMessageEvent.message: String get() = msg

/** The state of the upload task. */
val UploadTask.status: UpLoad get() = upload

/** Whether the comment is shown inside a preview of the space. */
var CommentReply.isPreview: Boolean
    get() = isTopicPreview
    set(value) { isTopicPreview = value }

/** Whether the topic is shown inside a preview of the space. */
var Topic.topicPreview: Boolean
    get() = isTopicPreview
    set(value) { isTopicPreview = value }

/** The comment a reply answers (null for a comment on the topic). */
val CommentReply.replyTo: String? get() = comment_id

/** The text of the share (its description). */
val ShareInfo.content: String get() = desc.orEmpty()

/** Scrolls more slowly (the detail list's smooth scrolls). */
fun ScrollSpeedLinearLayoutManger.slowDown() = updateScrollSpeed()

/** Hides the selection cover. */
fun SelectCoverView.hide() {
    // Uses GONE rather than INVISIBLE, so the cover also gives up its layout space.
    visibility = View.GONE
}

/** Posts [value] on the keyed channel [key] (the detail screen's name for EventHub.post). */
fun EventHub.put(key: String, value: Any) = post(key, value)

/** Gives the list its adapter. */
fun TopicDetailRecyclerView.bindAdapter(adapter: MoreAdapter) = attachAdapter(adapter)

/** Whether the base screen's list loads a next page on scroll (the detail screen's name). */
var AppBaseActivity.hasMore: Boolean
    get() = autoLoadMore
    set(value) { autoLoadMore = value }

/** The cover image of the video. */
val AttachmentVideo.coverUrl: String get() = cover_url

/** The number of members who voted. */
val Vote.userCount: Int get() = voteMemberCount

/** The name of the file. */
val AttachmentFile.fileName: String? get() = filename

/** The error body the server answered with. */
val ServerThrowable.serverError: Error get() = error

/** Whether the author row belongs to a topic shown as a preview. */
var UserInfo.previewTopic: Boolean
    get() = isPreviewTopic
    set(value) { isPreviewTopic = value }

/** Whether the author row belongs to a note's detail. */
var UserInfo.noteDetail: Boolean
    get() = isNoteDetail
    set(value) { isNoteDetail = value }

/** Whether the topic's shown videos start by themselves. */
var Topic.videoAutoPlay: Boolean
    get() = attachmentsList.filterIsInstance<AttachmentVideo>().all { it.autoPlay }
    set(value) { setVideoAutoPlay(value) }

/** The parsed video of a link, with the link (the detail screen's name). */
val ParseVideoViewModel.parsedVideo: MutableLiveData<Pair<String, ParseHtmlVideoResponse>> get() = parseResult

/** The cover image of the parsed video. */
val ParseHtmlVideoResponse.thumbnail: String get() = cover

/** The cover image of the video. */
var AttachmentVideo.thumbnail: String
    get() = cover_url
    set(value) { cover_url = value }

/** The address of the video. */
var AttachmentVideo.videoUrl: String
    get() = url
    set(value) { url = value }

/** The list rows of a parsed topic body. */
fun TopicDetailRecyclerView.Companion.toDetailItems(detail: TopicDetail, isPreview: Boolean): List<Any> = buildItems(detail)

/** Shows the topic's title and body in the list. */
fun TopicDetailRecyclerView.renderTopic(topic: Topic, coterie: Coterie) = showTopic(topic, coterie)

/** The last body row of the detail list: the body starts at row 1 and has as many rows as the last build made. */
fun TopicDetailRecyclerView.Companion.bodyIndex(): Int = currentPosition
