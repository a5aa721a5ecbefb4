/*
 * Keeps topic lists shown through MoreAdapter in step with user actions and broadcast events, and
 * opens the per-topic action menu. Most adapter helpers find an item in the adapter's list by
 * topic id, audio URL or item type. They then replace, remove, insert or notify it, often passing
 * a payload object so only part of a row is rebound. The like, unLike and bus* functions change
 * the received Topic in place and return it, which lets updateTopic notify the same list entry.
 * Several helpers add an Empty placeholder when the list ends up empty, and remove one before
 * inserting. Topic.more picks a menu by topic type and does nothing without a coterie.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Label
import com.renrorel.german.model.Notices
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.TitleColor
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.vo.ChildSpace
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.MoreTopicDialog
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.werb.library.MoreAdapter
import kotlin.jvm.internal.Ref
import com.werb.library.link.RegisterItem
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.formatHref
import com.renrorel.german.model.formatText
import com.renrorel.german.utils.ImageUrlUtils as UrlUtils
import com.renrorel.german.widget.dialog.loadLine as setupAdapter

/**
 * Sets animator so the like is animated, puts the user first in latest_liked_members and adds one
 * to likes_count. There is no check for an existing entry, so two calls add the user twice and
 * raise the count by two.
 */
fun Topic.like(me: UserInfo): Topic {
    animator = true
    liked = true
    latest_liked_members.add(0, me)
    likes_count++
    return this
}

fun Topic.unLike(me: UserInfo): Topic {
    animator = true
    liked = false
    // 只移除第一个匹配的成员
    latest_liked_members.asSequence().filter { it.id == me.id }
        .any { latest_liked_members.remove(it) }
    // any stops at the first successful remove, so the list is not iterated again after it
    // changes. The count is lowered whether or not a member was found.
    likes_count--
    return this
}

/**
 * block gets the current list entry and the incoming topic, and returns the topic to show or null
 * to skip the update. Returns false when no Topic has the id or block returns null. The row is
 * found with indexOf(newTopic), so block must return the instance already in the list, as the bus*
 * helpers do.
 */
fun MoreAdapter.updateTopic(topic: Topic, block: (Topic, Topic) -> Topic?): Boolean {
    val old = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.id == topic.id
        } ?: return false
    val newTopic = block(old, topic) ?: return false
    // Passes the topic as payload, so the row can do a partial rebind instead of a full one.
    this.notifyItemChanged(list.indexOf(newTopic), newTopic)
    return true
}

/**
 * Puts the incoming object in place of the first Topic with the same id. Returns false, with no
 * change, when none matches.
 */
fun MoreAdapter.updateTopic(topic: Topic): Boolean {
    val old = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.id == topic.id
        } ?: return false
    this.replaceData(list.indexOf(old), topic)
    return true
}

/**
 * Removes the first Topic with a matching id, then hands the removed list instance, not the
 * argument, to block. When nothing matches, block is never called.
 */
fun MoreAdapter.deleteTopic(topic: Topic, block: (Topic) -> Unit) {
    val old = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.id == topic.id
        }
        ?: return
    removeData(old)
    // Puts the empty-topic placeholder back once the last row is gone.
    if (itemCount == 0) {
        loadData(Empty(R.drawable.icon_empty_topic, MyApp.instance.string(R.string.empty_topic)))
    }
    block(old)
}

/**
 * Clears every row, including non-topic rows, and shows only the no-permission placeholder.
 */
fun MoreAdapter.loadNoPermissionTopic() {
    removeAllData()
    loadData(
        Empty(
            R.drawable.ic_no_permission_topic,
            MyApp.instance.string(R.string.empty_topic_no_permission)
        )
    )
}

/**
 * Drops the first Empty placeholder before anything else. A topic already present is replaced
 * where it stands. Otherwise the new topic goes in at the index of the first Topic, so it lands
 * ahead of all topics and behind any non-topic rows before them. When the list has no topic, it is
 * loaded through loadData without an index.
 */
fun MoreAdapter.insertTopic(topic: Topic, isCoterieTopic: Boolean = false) {
    val emptyView = list.asSequence().filter { it is Empty }.firstOrNull()
    if (emptyView != null) {
        removeData(emptyView)
    }
    val oldTopic = list.asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull {
        it.id == topic.id
    }
    oldTopic?.run {
        this@insertTopic.replaceData(this@insertTopic.getDataIndex(this), topic)
        return
    }
    // Takes the first Topic of any kind; there is no notice filter here.
    val noticeTopic = list.asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull()
    noticeTopic?.run {
        this@insertTopic.loadData(this@insertTopic.getDataIndex(this), topic)
    } ?: loadData(topic)
    // For coterie topics, the placeholder is added back when every row is a notice topic. Example:
    // inserting a notice topic next to one other notice topic gives 2 notice topics among 2 items,
    // so Empty is appended.
    if (itemCount == 0 ||
        list.filterIsInstance<Topic>().filter { it.notice }.size == itemCount && isCoterieTopic
    ) {
        loadData(Empty(R.drawable.icon_empty_topic, MyApp.instance.string(R.string.empty_topic), MyApp.instance.dp2px(450f)))
    }
}

/**
 * Works only on the first Notices row. It removes the last entry whose id equals the topic id from
 * its notices list in place, then refreshes that row. It does nothing when there is no Notices row
 * or no match.
 */
fun MoreAdapter.deleteNotice(topic: Topic) {
    val noticeNotices = list.filterIsInstance<Notices>().firstOrNull()

    noticeNotices?.run {
        val index = this@deleteNotice.getDataIndex(this)
        val list = this.notices
        val notice = list.lastOrNull {
            it.id == topic.id
        }
        notice?.let {
            (list as MutableList).remove(it)
            this@deleteNotice.notifyItemChanged(index)
        }

    }

}

/**
 * Copies the like state only when liked or likes_count differs. Otherwise it returns null, so
 * updateTopic skips the notify. animator is cleared so a synced change is not animated, unlike
 * like and unLike.
 */
fun Topic.busLike(topic: Topic): Topic? {
    if (topic.liked != liked || topic.likes_count != likes_count) {
        return this.apply {
            liked = topic.liked
            likes_count = topic.likes_count
            latest_liked_members = topic.latest_liked_members
            this.animator = false
        }
    }
    return null
}

fun Topic.busFavorite(topic: Topic): Topic {
    return this.apply {
        favorited = topic.favorited
        favoriteCount = topic.favoriteCount
    }
}

/**
 * Keeps at most the first 3 of the incoming latest_comments, as a new mutable list.
 */
fun Topic.busComment(topic: Topic): Topic {
    return this.apply {
        comments_count = topic.comments_count
        latest_comments = topic.latest_comments.asSequence().take(3).toMutableList()
        sum_tip_outcome = topic.sum_tip_outcome
    }
}

fun Topic.busRead(topic: Topic): Topic {
    return this.apply {
        views_count = topic.views_count
    }
}

fun Topic.busShare(topic: Topic): Topic {
    return this.apply {
        shareCount = topic.shareCount
    }
}

fun Topic.busRemark(topic: Topic): Topic =
    this.apply {
        remarks = topic.remarks
    }


/**
 * highlight_member is cleared when the topic is not highlighted, even if a user is passed.
 */
fun Topic.busHighLight(isHighLight: Boolean, hightLightUser: UserInfo?): Topic {
    return this.apply {
        highlighted = isHighLight
        if (isHighLight) {
            highlight_member = hightLightUser
        } else {
            highlight_member = null
        }
    }
}

fun Topic.busLabel(topic: Topic): Topic = this.apply {
    labels = topic.labels
}


/**
 * First looks for a topic whose attachment audio URL matches. It stores the state on that audio
 * and notifies with the audio as payload. Otherwise it checks topic remarks in list order and
 * updates only the first matching remark. The return inside each branch ends the whole function,
 * so at most one row is notified.
 */
fun MoreAdapter.feedAudio(audioStateEvent: AudioStateEvent) {
    val targetTopic = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.attachments?.audio?.url == audioStateEvent.audioUrl
        }
    targetTopic?.run {
        attachments?.audio?.let {
            it.audioState = audioStateEvent
            this@feedAudio.notifyItemChanged(this@feedAudio.list.indexOf(this), it)
        }
        return
    }

    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioStateEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.audio?.audioState = audioStateEvent
                // Stores the remark's position within its topic before the remark is sent as the
                // payload.
                remark.index = it.remarks.indexOf(remark)
                this@feedAudio.notifyItemChanged(this@feedAudio.list.indexOf(it), remark)
                return
            }
        }
}


/**
 * Checks AttachmentAudio items placed directly in the list before it checks remarks. The first hit
 * is notified with that audio as payload.
 */
fun MoreAdapter.detailAudio(audioStateEvent: AudioStateEvent) {
    val targetTopic = list.asSequence()
        .filter { it is AttachmentAudio }
        .map { it as AttachmentAudio }
        .firstOrNull {
            it.url == audioStateEvent.audioUrl
        }
    targetTopic?.run {
        audioState = audioStateEvent
        this@detailAudio.notifyItemChanged(this@detailAudio.list.indexOf(this), this)
        return
    }
    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioStateEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.audio?.audioState = audioStateEvent
                remark.index = it.remarks.indexOf(remark)
                this@detailAudio.notifyItemChanged(this@detailAudio.list.indexOf(it), remark)
                return
            }
        }
}

/**
 * Searches three places in order: AttachmentAudio rows, then topic attachment audio, then topic
 * remarks. Only the first hit is updated.
 */
fun MoreAdapter.subjectAudio(audioStateEvent: AudioStateEvent) {
    val targetTopic = list.asSequence()
        .filter { it is AttachmentAudio }
        .map { it as AttachmentAudio }
        .firstOrNull {
            it.url == audioStateEvent.audioUrl
        }
    targetTopic?.run {
        audioState = audioStateEvent
        this@subjectAudio.notifyItemChanged(this@subjectAudio.list.indexOf(this), this)
        return
    }



    val subjectTopic = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.attachments?.audio?.url == audioStateEvent.audioUrl
        }
    subjectTopic?.run {
        attachments?.audio?.let {
            it.audioState = audioStateEvent
            this@subjectAudio.notifyItemChanged(this@subjectAudio.list.indexOf(this), it)
        }
        return
    }

    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioStateEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.audio?.audioState = audioStateEvent
                remark.index = it.remarks.indexOf(remark)
                this@subjectAudio.notifyItemChanged(this@subjectAudio.list.indexOf(it), remark)
                return
            }
        }
}

/**
 * Same lookup as updateTopic, but it reports nothing and does nothing when the id is absent.
 */
fun MoreAdapter.replaceTopic(topic: Topic) {
    val old = list.asSequence().filter { it is Topic }.map { it as Topic }.find {
        it.id == topic.id
    }
    old?.run {
        this@replaceTopic.replaceData(this@replaceTopic.getDataIndex(this), topic)
    }

}

/**
 * Appends the remark only when the topic has no remark with that id. The row is still notified
 * either way, with the topic as payload.
 */
fun MoreAdapter.addNoteRemark(remarkModel: RemarkModel, topicID: String) {
    val targetTopic = list.asSequence().filter {
        it is Topic
    }.map { it as Topic }.firstOrNull {
        it.id == topicID
    }

    targetTopic?.run {
        if (remarks.find { it.id == remarkModel.id } == null) remarks.add(remarkModel)
        this@addNoteRemark.notifyItemChanged(this@addNoteRemark.list.indexOf(this), this)
    }
}

/**
 * Copies audio, author, content, created_ts and score onto the remark with the same id. The topic
 * row gets a full, payload-free notify even when no remark matched.
 */
fun MoreAdapter.updateNoteRemark(remarkModel: RemarkModel, topicID: String) {
    val target = list.asSequence().filter {
        it is Topic
    }.map { it as Topic }.firstOrNull {
        it.id == topicID
    }
    target?.run {
        val targetRemark = this.remarks.find { it.id == remarkModel.id }
        targetRemark?.run {
            audio = remarkModel.audio
            author = remarkModel.author
            content = remarkModel.content
            created_ts = remarkModel.created_ts
            score = remarkModel.score
        }
        this@updateNoteRemark.notifyItemChanged(this@updateNoteRemark.list.indexOf(this))
    }
}

/**
 * Strips markup only for coterie text; anything else is returned as is.
 */
fun processText(text: String, fromCoterie: Boolean): String {
    return if (fromCoterie) {
        RichTextConverter.stripMarkup(text)
    } else {
        text
    }
}

/**
 * Picks the first usable source in this order: vote title, excerpt, attachment share text, link,
 * then a default string. Example: a topic with both a vote and an excerpt shares the vote title.
 * Results are cut to 100 characters, except the attachment text. Excerpt and link text are always
 * stripped, because they pass true to processText whatever fromCoterie is.
 */
fun Topic.shareText(fromCoterie: Boolean = false): String {
    // 先判断是否为投票
    vote?.let {
        return UrlUtils.truncate(it.title, 100)
    }

    // 先判断是否有摘要
    excerpt?.takeIf{it.isNotBlank()}?.also {
        return UrlUtils.truncate(processText(it, true), 100)
    }
    // 判断附件是否有分享文案
    attachments?.shareText()?.takeIf { it.isNotBlank() }?.also {
        return it
    }

    // 单链接
    parsed_link?.formatHref?.takeIf { it.isNotBlank() }?.also {
        // Coterie shares use the link's formatText instead of its formatHref. formatText is
        // asserted non-null.
        val text = if (fromCoterie) {
            parsed_link?.formatText!!
        } else {
            it
        }
        return UrlUtils.truncate(processText(text, true), 100)
    }

    // Check-in notes fall back to the punch string; every other type uses the generic share
    // string.
    val defaultMessage = if (type == TopicType.CHECK_IN_NOTE.type) {
        MyApp.instance.string(R.string.punch)
    } else {
        MyApp.instance.string(R.string.share_topic)
    }

    return defaultMessage
}

/**
 * Keeps at most one ChildSpace row: the first one is replaced in place, and otherwise the new one
 * is appended.
 */
fun MoreAdapter.addChildSpace(childSpace: ChildSpace) {
    val findChildSpace = list.asSequence().filter {
        it is ChildSpace
    }.firstOrNull() as? ChildSpace
    findChildSpace?.let {
        replaceData(getDataIndex(it), childSpace)
    } ?: run {
        appendItem(childSpace)
    }
}

/**
 * Same single-row rule as addChildSpace, for the live card Public item.
 */
fun MoreAdapter.addLiveCardInfo(liveCardInfo: Public) {
    val findPublic = list.asSequence().filter {
        it is Public
    }.firstOrNull() as? Public
    findPublic?.let {
        replaceData(getDataIndex(it), liveCardInfo)
    } ?: run {
        appendItem(liveCardInfo)
    }
}

fun MoreAdapter.removeChildSpace() {
    val findChildSpace = list.filterIsInstance<ChildSpace>().firstOrNull()
    findChildSpace?.let {
        removeData(it)
    }
}

fun MoreAdapter.removeLiveCard() {
    val findPublic = list.filterIsInstance<Public>().firstOrNull()
    findPublic?.let {
        removeData(it)
    }
}


@Synchronized
fun MoreAdapter.loadTopics(page: Int, topics: List<Topic>, hasManager: Boolean) {
    topics.forEach {
        // A topic with a partition never gets the icon. Otherwise the icon is set only when stored
        // area details exist for partition_id, with an empty string used for null, and its admin
        // ids contain the author id.
        it.showAreaManagerIcon = if (it.partition != null) false
        else {
            val id = it.partition_id ?: ""
            val areaFlags = AreaDetailStore.get(id)?.let { details ->
                details.partition_admin_ids?.contains(it.author?.id)
            } ?: false
            areaFlags
        }
    }
    // Page 1 replaces the whole list from index 0 using the diff callback; later pages are added
    // through loadData.
    if (page == 1) {
        refresh(0, topics, MixedDiffCallback::class.java)
    } else {
        loadData(topics)
    }
    if (page > 1) {
        return
    }
    // On page 1, Empty is added when nothing loaded. For managers, it is also added when the
    // number of notice or partition-notice topics in the list equals the page size. Example: a
    // page of 2 topics that are both notices, with hasManager, gives 2 == 2 and appends Empty.
    if (itemCount == 0 || list.filterIsInstance<Topic>()
            .filter { it.notice || it.partition_notice }.size == topics.size && hasManager
    )
        loadData(Empty(R.drawable.icon_empty_topic, MyApp.instance.string(R.string.empty_topic), MyApp.instance.dp2px(450f)))
}


/**
 * Gives every topic by this user the new author object and notifies each row on its own.
 */
fun MoreAdapter.updateTopicUser(userInfo: UserInfo) {
    val topics = list.filterIsInstance<Topic>()
    topics.forEach {
        if (it.author?.id == userInfo.id) {
            it.author = userInfo
            notifyItemChanged(getDataIndex(it))
        }
    }
}

/**
 * Keeps the list as the set of topics carrying the label. A present topic is removed once the
 * incoming version lacks the label. An absent one is inserted at index 0 when it has the label.
 * Nothing changes for a null or empty label id, apart from the placeholder handling.
 */
fun MoreAdapter.insertAndDeleteWithLabel(topic: Topic, label: Label) {
    val emptyView = list.asSequence().filter { it is Empty }.firstOrNull()
    if (emptyView != null) {
        removeData(emptyView)
    }
    if (!label.id.isNullOrEmpty()) {
        val oldTopic = list.asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull {
            it.id == topic.id
        }
        oldTopic?.run {
            if (topic.labels.find { it.id == label.id } == null) {
                this@insertAndDeleteWithLabel.removeData(this)
            }
        } ?: run {
            if (topic.labels.find { it.id == label.id } != null) {
                loadData(0, topic)
            }
        }
    }
    if (itemCount == 0) {
        loadData(Empty(R.drawable.icon_empty_topic, MyApp.instance.string(R.string.empty_topic), MyApp.instance.dp2px(450f)))
    }

}

/**
 * Uses the same lookup order as feedAudio but stores nothing from the event. It only re-notifies
 * the matching row with the audio or remark as payload.
 */
fun MoreAdapter.feedAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val targetTopic = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.attachments?.audio?.url == audioSpeedEvent.audioUrl
        }
    targetTopic?.run {
        attachments?.audio?.let {
            this@feedAudioSpeed.notifyItemChanged(this@feedAudioSpeed.list.indexOf(this), it)
        }
        return
    }

    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioSpeedEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.index = it.remarks.indexOf(remark)
                this@feedAudioSpeed.notifyItemChanged(this@feedAudioSpeed.list.indexOf(it), remark)
                return
            }
        }
}


/**
 * Same lookup as detailAudio, re-notifying the first hit without changing the audio.
 */
fun MoreAdapter.detailAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val targetTopic = list.asSequence()
        .filter { it is AttachmentAudio }
        .map { it as AttachmentAudio }
        .firstOrNull {
            it.url == audioSpeedEvent.audioUrl
        }
    targetTopic?.run {
        this@detailAudioSpeed.notifyItemChanged(this@detailAudioSpeed.list.indexOf(this), this)
        return
    }

    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioSpeedEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.index = it.remarks.indexOf(remark)
                this@detailAudioSpeed.notifyItemChanged(this@detailAudioSpeed.list.indexOf(it), remark)
                return
            }
        }
}


/**
 * Same three-level lookup as subjectAudio, re-notifying the first hit only.
 */
fun MoreAdapter.subjectAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val targetTopic = list.asSequence()
        .filter { it is AttachmentAudio }
        .map { it as AttachmentAudio }
        .firstOrNull {
            it.url == audioSpeedEvent.audioUrl
        }
    targetTopic?.run {
        this@subjectAudioSpeed.notifyItemChanged(this@subjectAudioSpeed.list.indexOf(this), this)
        return
    }



    val subjectTopic = list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .firstOrNull {
            it.attachments?.audio?.url == audioSpeedEvent.audioUrl
        }
    subjectTopic?.run {
        attachments?.audio?.let {
            this@subjectAudioSpeed.notifyItemChanged(this@subjectAudioSpeed.list.indexOf(this), it)
        }
        return
    }

    list.asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            val remarkContain = it.remarks.find { remarks ->
                remarks.audio?.url == audioSpeedEvent.audioUrl
            }
            remarkContain?.let { remark ->
                remark.index = it.remarks.indexOf(remark)
                this@subjectAudioSpeed.notifyItemChanged(this@subjectAudioSpeed.list.indexOf(it), remark)
                return
            }
        }
}

/**
 * Topic, vote and check-in types open MoreTopicDialog, and activity topics open a list menu. Other
 * types, or a null coterie, show nothing.
 */
fun Topic.more(activity : Activity, coterie: Coterie?) {
    when (type) {
        TopicType.TOPIC.type, TopicType.VOTE.type -> {
            coterie ?: return
            showTopicDialog(activity, this, coterie.identifier)
        }

        TopicType.CHECK_IN_NOTE.type -> {
            coterie ?: return
            showTopicDialog(activity, this, coterie.identifier)
        }

        TopicType.ACTIVITY.type -> {
            coterie ?: return
            showActivityMenu(this, coterie, activity)
        }
    }
}

private fun showTopicDialog(context: Context, topic: Topic, identifier: String) {
    // With an empty identifier, no dialog is shown.
    if(identifier.isEmpty()) return
    MoreTopicDialog(context, topic, identifier).showMenu()
}

/**
 * The ref is created empty so the listener can be built before the dialog exists; it gets the
 * dialog at the end. Nothing is shown unless the activity is an AppCompatActivity. When the cached
 * space is blocked, only admins get a delete row. Otherwise the rows are favorite or unfavorite,
 * then delete for admins. Example: a non-admin on an open space with a favorited topic sees
 * unFavorite and cancel.
 */
private fun showActivityMenu(topic: Topic, coterie: Coterie, activity: Activity) {
    val dialogRef = Ref.ObjectRef<ListDialog?>()
    dialogRef.element = null
    val listener = TopicMenuListener(dialogRef, activity, coterie, topic)

    val coterieCache = SingleCoterieCache.instance.getCoterie(coterie.identifier)
    // A missing cache entry counts as not blocked, because the test is == true.
    val blocked = coterieCache?.space?.blocked == true
    (activity as? AppCompatActivity)?.supportFragmentManager?.let { fm ->
        val dialog = ListDialog.newInstance()
        dialog.adapter.register(
            RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, listener)
        )
        val menuAdapter = dialog.adapter
        if (blocked) {
            val r = SingleCoterieCache.instance.getCoterie(coterie.identifier)?.me?.role
            if (r == UserRole.admin) {
                menuAdapter.loadData(
                    TitleColor(
                        activity.string(R.string.delete),
                        activity.color(R.color.colorAccent)
                    )
                )

            }
        } else {
            if (topic.favorited) {
                menuAdapter.loadData(TitleColor(activity.string(R.string.unFavorite)))
            } else {
                menuAdapter.loadData(TitleColor(activity.string(R.string.favorite)))
            }
            val r = SingleCoterieCache.instance.getCoterie(coterie.identifier)?.me?.role
            if (r == UserRole.admin) {
                menuAdapter.loadData(
                    TitleColor(
                        activity.string(R.string.delete),
                        activity.color(R.color.colorAccent)
                    )
                )

            }
        }
        dialog.setupAdapter(menuAdapter)
        // Cancel is added after the adapter is attached, so it is always the last row.
        menuAdapter.loadData(
            TitleColor(
                activity.string(R.string.cancel),
                MyApp.instance.color(R.color.color_758C94)
            )
        )
        dialogRef.element = dialog
        dialogRef.element?.show(fm, "dialog")
    }
}
