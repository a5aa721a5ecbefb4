/*
 * Adapters for the feed's topic card: extension properties and functions, plus top-level factories
 * named like their classes, that rename members or reshape calls declared elsewhere. Most forward
 * unchanged. Some convert on the way: inFeed inverts isDetail, GoodsList.goods turns a null list
 * into an empty one, and IMTopicCreator turns null strings into "". Read-write properties write
 * straight to the wrapped field, so a set is seen by every other reader of that object. The share
 * path builds in steps: IMTopicCreator and IMAttachment feed IMTopic, which with a coterie makes a
 * SharedTopic for ShareToXActivity.launch.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import com.renrorel.german.extension.findActivity as activityOf
import com.renrorel.german.im.presentation.model.IMAttachment
import com.renrorel.german.im.presentation.model.IMAttachmentAudio
import com.renrorel.german.im.presentation.model.IMAttachmentType
import com.renrorel.german.im.presentation.model.IMAttachmentVideo
import com.renrorel.german.im.presentation.model.IMTopic
import com.renrorel.german.im.presentation.model.IMTopicCoterie
import com.renrorel.german.im.presentation.model.IMTopicCreator
import com.renrorel.german.im.presentation.model.SharedTopic
import com.renrorel.german.im.presentation.model.VoteMessage
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic
import com.renrorel.german.model.Vote
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.ui.editor.HtmlVideoView
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsList
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.widget.AttachmentRecyclerView
import com.renrorel.german.widget.CommentGroupView
import com.renrorel.german.widget.LinkCardView
import com.renrorel.german.widget.audio.AudioPlayView
import com.renrorel.german.widget.punch.PunchCommentView
import com.renrorel.german.widget.share.ShareToXActivity

/*
 * The names CoterieFeedViewHolder (the feed's topic card) uses for members declared elsewhere
 * under other names or shapes.
 */

internal val AttachmentAudio.stateEvent: AudioStateEvent? get() = audioState

/**
 * Both getter and setter go to floatAudioType, so no separate copy is kept.
 */
internal var AttachmentAudio.floatType: AttachmentAudio.FloatAudioType
    get() = floatAudioType
    set(value) {
        floatAudioType = value
    }

/**
 * Reads and writes avatar_url directly, null included.
 */
internal var AttachmentAudio.avatarUrl: String?
    get() = avatar_url
    set(value) {
        avatar_url = value
    }

/**
 * Hands the playback event to onAudioStateEvent so the view can update its state.
 */
internal fun AudioPlayView.updateState(event: AudioStateEvent) = onAudioStateEvent(event)

/** Shows the current playback speed again (it may have been changed from another card). */
internal fun AudioPlayView.refresh() = updateSpeedLabel()

/**
 * The map goes to bind unchanged; a null map stays null.
 */
internal fun AudioPlayView.setAudios(audios: Map<String, AttachmentAudio>?) = bind(audios)

/**
 * position is the remark's index field.
 */
internal val RemarkModel.position: Int get() = index

/**
 * Same call shape as AudioPlayView.updateState, but PunchCommentView receives the event in
 * onAudioStateChanged.
 */
internal fun PunchCommentView.updateState(event: AudioStateEvent) = onAudioStateChanged(event)

/**
 * Only calls invalidate, which requests a redraw; unlike AudioPlayView.refresh, it updates no
 * label.
 */
internal fun PunchCommentView.refresh() = invalidate()

/**
 * Fills the view constructor's attrs with null and defStyle with 0, as for a view built in code
 * rather than inflated.
 */
internal fun PunchCommentView(context: Context, identifier: String) = PunchCommentView(context, null, 0, identifier)

/**
 * clickable goes as the third positional argument of setComments.
 */
internal fun CommentGroupView.bindComments(identifier: String, comments: List<CommentReply>, clickable: Boolean) =
    setComments(identifier, comments, clickable)

/**
 * replySelf becomes commentClick and imagePreview becomes imageClick. Kotlin picks between the two
 * bindComments overloads by their argument types.
 */
internal fun CommentGroupView.bindComments(
    identifier: String,
    comments: List<CommentReply>,
    replySelf: (CommentReply) -> Unit,
    imagePreview: (AttachmentImage) -> Unit
) = setComments(identifier, comments, commentClick = replySelf, imageClick = imagePreview)

/**
 * The attachments are a List<Any>; the topic may be null.
 */
internal fun AttachmentRecyclerView.setAttachments(identifier: String, attachments: List<Any>, topic: Topic?) =
    bindAttachments(identifier, attachments, topic)

/**
 * Reads and writes feed_position directly.
 */
internal var AttachmentVideo.feedPosition: Int
    get() = feed_position
    set(value) {
        feed_position = value
    }

/** A video shown in a feed card rather than on the topic's detail page. */
internal var AttachmentVideo.inFeed: Boolean
    get() = !isDetail
    set(value) {
        // Example: setting inFeed = true stores isDetail = false, and reading it back gives !false
        // = true.
        isDetail = !value
    }

/**
 * Forwards in order, with needsJoinCheck as the fourth argument.
 */
internal fun LinkCardView.bindLink(identifier: String, parsedLink: ParsedLink, color: Int, needsJoinCheck: Boolean) =
    bindParsedLink(identifier, parsedLink, color, needsJoinCheck)

/**
 * An extension named bindVideo that calls the view's bindLink with the same three arguments.
 */
internal fun HtmlVideoView.bindVideo(identifier: String, parsedLink: ParsedLink, topic: Topic?) =
    bindLink(identifier, parsedLink, topic)

/**
 * A missing items list reads as empty, so callers can iterate without a null check.
 */
internal val GoodsList.goods: List<GoodsInfo> get() = items ?: emptyList()

/** A preview entry of an image, whose size the preview reads from the image itself. */
internal fun PhotoPreViewBean(url: String, width: Int, height: Int) = PhotoPreViewBean(url)

/** The comment a reply answers. */
internal val CommentReply.parentId: String? get() = comment_id

/**
 * succeed receives the loaded reply and failed takes no argument; both go on to loadCommentDetail
 * unchanged.
 */
internal fun CommentViewModel.getComment(
    identifier: String,
    commentId: String,
    succeed: (CommentReply) -> Unit,
    failed: () -> Unit
) = loadCommentDetail(identifier, commentId, succeed, failed)

/** The topic's detail page; [inCoterie] tells it where it was opened from, [inPunch] opens a punch note. */
internal fun CoterieDetailActivity.Companion.launch(
    act: Activity,
    identifier: String,
    topicId: String,
    comment: CommentReply? = null,
    inPunch: Boolean = false,
    inCoterie: String?
) = launch(act, identifier, topicId, comment, isNoteDetail = inPunch, from = inCoterie)

/**
 * Maps start onto the screen's launch, keeping the argument order.
 */
internal fun FilePreviewActivity.Companion.start(activity: Activity, attachmentFile: AttachmentFile, identifier: String) =
    launch(activity, attachmentFile, identifier)

/**
 * Hands this view's context to the imported findActivity; the result is null when that gives no
 * Activity.
 */
internal fun View.findActivity(): Activity? = activityOf(context)

/** Asks for the share info of the card's topic and shows the share dialog built from it. */
internal fun PunchShareAction.refreshPunchAction() = setShareListener { info -> createShare(info).show() }

/**
 * type stays positional and newType becomes new_type. video and audio default to null, so an
 * attachment of one kind leaves the other unset.
 */
internal fun IMAttachment(
    type: IMAttachmentType,
    newType: String?,
    video: IMAttachmentVideo? = null,
    audio: IMAttachmentAudio? = null
) = IMAttachment(type, new_type = newType, video = video, audio = audio)

/**
 * topicId becomes id, title becomes text and type becomes topic_type.
 */
internal fun IMTopic(topicId: String, title: String?, attachment: IMAttachment?, creator: IMTopicCreator, type: String) =
    IMTopic(id = topicId, text = title, attachment = attachment, creator = creator, topic_type = type)

/**
 * A null nickname or avatar becomes "", so the creator never gets null strings.
 */
internal fun IMTopicCreator(id: String, nickname: String?, avatarUrl: String?) =
    IMTopicCreator(id = id, nickname = nickname ?: "", avatar_url = avatarUrl ?: "")

/**
 * The coterie goes in as the circle argument.
 */
internal fun SharedTopic(topic: IMTopic, coterie: IMTopicCoterie) = SharedTopic(topic, circle = coterie)

/**
 * usersCount reads voteMemberCount.
 */
internal val Vote.usersCount: Int get() = voteMemberCount

/**
 * A vote share: the VoteMessage goes as shareVote, and toChat passes through as it is.
 */
internal fun ShareToXActivity.Companion.launch(activity: Activity, toChat: Boolean, voteMessage: VoteMessage) =
    launch(activity, toChat, shareVote = voteMessage)

/**
 * A topic share: the same launch receives the SharedTopic as sharedTopic instead.
 */
internal fun ShareToXActivity.Companion.launch(activity: Activity, toChat: Boolean, shareTopic: SharedTopic) =
    launch(activity, toChat, sharedTopic = shareTopic)
