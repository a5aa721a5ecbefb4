/*
 * Keeps a MoreAdapter topic feed in step with events raised elsewhere and handles taps on the
 * feed's rows. Publish events are inserted or removed according to the active label and the pinned
 * labels, and TopicAction events become per-topic updates, refreshes or deletions. Scroll states
 * pause or resume Glide image loading, and playVisibleVideo starts or pauses inline video by how
 * much of it is on screen. The nested MenuClickAdapter routes taps on avatar, comment, more, like
 * and tip views. Shared state is mActiveLabel, which setLabel changes and the event handlers read,
 * plus pinnedLabel, which is read from the caches once at construction.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import android.graphics.Rect
import android.text.Spanned
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.getWholeLabel
import com.renrorel.german.api.response.isWholeLabel
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busFavorite
import com.renrorel.german.extension.busLabel
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRead
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.busShare
import com.renrorel.german.extension.deleteNotice
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.string
import com.renrorel.german.extension.insertAndDeleteWithLabel
import com.renrorel.german.extension.insertTopic
import com.renrorel.german.extension.like
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.showExpAndLevelDialog
import com.renrorel.german.extension.more as showMoreMenu
import com.renrorel.german.extension.unLike
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.AutoPlayConfig
import com.renrorel.german.utils.SpanUtils
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.renrorel.german.widget.punch2.PunchToast
import com.renrorel.german.widget.video.SmallCoverVideo
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

class TopicsAdapter(
    private val coterie: Coterie,
    private val activity: AppBaseActivity,
    private val adapter: MoreAdapter,
    private var mActiveLabel: Label?,
    private val areaIdentifier: String?
) {
    // Area pinned labels take precedence, falling back to the coterie's pinned labels
    private val pinnedLabel: List<Label>? = areaIdentifier?.let { AreaDetailStore.get(it)?.pinned_labels }
            ?: SingleCoterieCache.getCoterie(coterie.identifier)?.pinned_labels

    /**
     * One listener instance exists for the life of this object, and clickListener hands out that
     * same instance.
     */
    val menuAdapter: MoreClickListener = MenuClickAdapter()

    /*
     * The names TopicsFragment calls these under.
     */
    fun clickListener(): MoreClickListener = menuAdapter

    /**
     * The view must use a LinearLayoutManager, because playVisibleVideo casts to it without a
     * check. Attaching runs a single visibility pass and registers nothing.
     */
    fun attach(view: RecyclerView) = playVisibleVideo(view)

    fun handleOperation(event: TopicAction, isNoticesListActivity: Boolean) =
        onTopicAction(event, isNoticesListActivity)

    fun feedAudio(audioStateEvent: AudioStateEvent) = onAudioState(audioStateEvent)

    fun handlePublish(event: TopicIdentifierHolder, isNoticesListActivity: Boolean) =
        onTopicEvent(event, isNoticesListActivity)

    fun onScrollStateChanged(newState: Int) = handleScrollState(newState)

    fun setLabel(label: Label?) = setActiveLabel(label)

    /**
     * A null label makes onTopicEvent drop every publish event, since it returns as soon as no
     * label is active.
     */
    fun setActiveLabel(label: Label?) {
        mActiveLabel = label
    }

    fun onTopicEvent(event: TopicIdentifierHolder, isNoticesListActivity: Boolean) {
        // In the notices list, only topics flagged as notice or partition notice go on. Every
        // other topic is ignored there.
        if (isNoticesListActivity && !(event.topic.notice || event.topic.partition_notice)) {
            return
        }
        val label = mActiveLabel ?: return

        // A label with a null or empty id is matched by type_name in this branch. In the other
        // branch it is matched by id.
        if (label.id.isNullOrEmpty()) {
            // Topics in a hidden partition are skipped only in this type-name branch. The id
            // branch below does not check partition visibility.
            if (event.topic.partition?.hide() == true) {
                return
            }
            // The topic carries a label of the active type, so it is inserted using the
            // one-argument form and the method ends.
            event.topic.labels.find { it.type_name == label.type_name }
                    ?.let {
                        adapter.insertTopic(event.topic)
                        return
                    }
            // When the pinned labels yield a whole label, it decides the outcome. If it equals the
            // active label the topic is inserted with true, otherwise the topic is deleted. For
            // example, if the active label has type "digest" and no id, the topic has no digest
            // label, and the pinned whole label differs, the topic is removed. When pinnedLabel is
            // null or has no whole label, control reaches the plain insert below.
            pinnedLabel?.getWholeLabel()?.let {
                if (it == label) adapter.insertTopic(event.topic, true)
                else adapter.deleteTopic(event.topic) {}
                return
            }
            adapter.insertTopic(event.topic, true)
        } else {
            val topic = event.topic
            // The flag is true only when the partition's area entry lists the author's id among
            // partition_admin_ids. A topic without partition_id is looked up under the empty key,
            // and a missing entry gives false.
            topic.showAreaManagerIcon = AreaDetailStore.get(topic.partition_id
                    ?: "")?.partition_admin_ids?.contains(topic.author?.id) ?: false
            // 如果当前动态的 label 含有正在观察的 label，更新样式
            topic.labels.find { it.id == label.id }?.let {
                adapter.insertTopic(topic)
                return
            }

            // Same pinned-label rule as the type-name branch, applied to the topic whose
            // manager-icon flag was just set.
            pinnedLabel?.getWholeLabel()?.let {
                if (it == label) adapter.insertTopic(topic, true)
                else adapter.deleteTopic(topic) {}
                return
            }
            adapter.insertTopic(topic, true)
        }
    }

    fun onTopicAction(event: TopicAction, isNoticesListActivity: Boolean) {
        when (event.operation) {
            TopicOperation.DELETE -> {
                adapter.deleteNotice(event.topic)
                // The completion callback posts invalidateItemDecorations, so item decorations are
                // recomputed after the removal, once the current layout pass has run.
                adapter.deleteTopic(event.topic) { adapter.getRecyclerView()?.post { adapter.getRecyclerView()?.invalidateItemDecorations() } }
            }

            TopicOperation.DELETE_COMMENT -> {
                // updateTopic takes a member reference of Topic for each kind of counter change.
                // LIKE and UN_LIKE share busLike, and FAVORITE and UN_FAVORITE share busFavorite,
                // so the direction of the change comes from the event's topic itself.
                adapter.updateTopic(event.topic, Topic::busComment)
            }

            TopicOperation.VOTE -> {
                // 如果 vote 不是在动态列表的视图中操作，需要及时更新 vote 结果
                if (activity.hashCode() != event.index)
                    adapter.refreshTopic(event.topic)
            }
            TopicOperation.UPDATE_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.SHARE -> adapter.updateTopic(event.topic, Topic::busShare)
            TopicOperation.FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)
            TopicOperation.UN_FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)
            TopicOperation.READ -> adapter.updateTopic(event.topic, Topic::busRead)
            TopicOperation.ADD_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopic(event.topic, Topic::busRemark)
            TopicOperation.NOTE_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
                // Only on the home and normal-label screens is a topic removed once it is no
                // longer displayed. It is refreshed first in every case.
                if (activity is NewHomeActivity || (activity is NormalLabelTopicActivity)) {
                    if (!event.topic.display) {
                        adapter.deleteTopic(event.topic) { }
                    }
                }
            }
            TopicOperation.SET_NOTICE -> {
                adapter.refreshTopic(event.topic)
                // In the notices list, both setting and cancelling a notice remove the topic after
                // the refresh. Other screens only refresh it.
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(event.topic) {}
                }
            }
            TopicOperation.CANCEL_NOTICE -> {
                adapter.refreshTopic(event.topic)
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(event.topic) {}
                }
            }
            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopic(event.topic, Topic::busLabel)
                mActiveLabel?.let {
                    // insertAndDeleteWithLabel runs only when the active label is not the whole
                    // label as judged against the pinned list. With no active label, only the
                    // label update above happens.
                    if (!it.isWholeLabel(pinnedLabel)) {
                        adapter.insertAndDeleteWithLabel(event.topic, it)
                    }
                }
            }
            TopicOperation.UPDATE_PARTITION -> {
                // In the area feed a partition change deletes the topic, together with its notice
                // entry, and then refreshes decorations like DELETE does. Elsewhere the topic is
                // just refreshed.
                if (activity is AreaFeedActivity) {
                    adapter.deleteNotice(event.topic)
                    adapter.deleteTopic(event.topic) {
                        adapter.getRecyclerView()?.post { adapter.getRecyclerView()?.invalidateItemDecorations() }
                    }
                } else {
                    adapter.refreshTopic(event.topic)
                }
            }
            TopicOperation.SET_AREA_NOTICE -> {
                adapter.refreshTopic(event.topic)
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(event.topic) {}
                }
            }

            TopicOperation.CANCEL_AREA_NOTICE -> {
                adapter.refreshTopic(event.topic)
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(event.topic) {}
                }
            }

            TopicOperation.DIGESTED -> {
                if (isNoticesListActivity) {
                    // The topic counts as matching when it carries the active label's id or the
                    // active label is of type whole. It stays only if it also carries a digest
                    // label. For example, an active whole label and topic labels [digest] give an
                    // insert, while an active label with id "x" and topic labels [digest] give a
                    // delete.
                    val isDigested = event.topic.labels.find { it.id == mActiveLabel?.id } != null
                            || mActiveLabel?.type_name == LabelType.whole.name
                    if (isDigested && event.topic.labels.any { it.type_name == LabelType.digest.name }) {
                        adapter.insertTopic(event.topic)
                    } else {
                        adapter.deleteTopic(event.topic) {}
                    }
                } else {
                    adapter.updateTopic(event.topic, Topic::busLabel)
                }
            }
            else -> {}
        }
        // After a LIKE or ADD_COMMENT, the matching Topic is found by id in the adapter list. When
        // its data index is the last item count, the list scrolls 200 pixels further 500 ms later.
        // A topic no longer in the list causes no scroll.
        if ((event.operation == TopicOperation.LIKE) or (event.operation == TopicOperation.ADD_COMMENT)) {
            val topic = adapter.list
                    .asSequence()
                    .filterIsInstance<Topic>()
                    .find { it.id == event.topic.id }

            topic?.also {
                val position = adapter.getDataIndex(it)
                if (position == adapter.itemCount - 1) {
                    adapter.getRecyclerView()?.postDelayed({ adapter.getRecyclerView()?.smoothScrollBy(0, 200) }, 500)
                }
            }
        }
    }

    fun onAudioState(audioStateEvent: AudioStateEvent) {
        adapter.feedAudio(audioStateEvent)
    }

    /**
     * Records whether this object paused Glide, so resumeRequests is called only after a pause
     * made here.
     */
    private var mGlidePaused = false
    fun handleScrollState(newState: Int) {
        // Glide.with refuses a destroyed activity, so scroll changes after finish or destroy are
        // ignored.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        when (newState) {
            // Image requests are paused while a fling settles. They resume on idle, or when the
            // user drags again.
            RecyclerView.SCROLL_STATE_SETTLING -> {
                mGlidePaused = true
                Glide.with(activity).pauseRequests()
            }
            RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> {
                if (mGlidePaused) Glide.with(activity).resumeRequests()
                mGlidePaused = false
            }
        }

    }

    private fun checkCommentPermission(topic: Topic?) {
        // The view model is scoped to the activity, so repeated taps reuse one instance. Each
        // check reports back through the callback, which opens comments.
        val model = ViewModelProviders.of(activity, PermissionsViewModel.PermissionsViewModelFactory())
                .get(PermissionsViewModel::class.java)
        val detail = SingleCoterieCache.getCoterie(coterie.identifier)
        // 在开放领域中查看动态的权限
        if (detail != null && detail.isOpenArea()) {
            val cid = coterie.identifier
            val pid = topic?.partition_id ?: return
            // 发布评论的权限
            model.checkPermission(cid, pid, Permissions.create_comment.name) {
                openComments(it, topic)
            }
        } else {
            val cid = coterie.identifier
            model.checkPermission(cid, null, Permissions.create_comment.name) {
                openComments(it, topic)
            }
        }
    }

    private fun openComments(response: GetPermissionByNameResponse?, topic: Topic?) {
        // A null response stops here, so nothing opens.
        if (response == null) return
        // For a null topic, comments_count is null and so not 0, and the id check on the next line
        // then returns. A topic with comments opens the detail screen, and one with zero comments
        // gets the quick comment dialog instead.
        if (topic?.comments_count != 0) {
            CoterieDetailActivity.Navigator.launch(activity, coterie.identifier, topic?.id
                    ?: return, null, null, true, null)
        } else {
            val manager = activity.supportFragmentManager
            QuickCommentDialog.FACTORY.create()
                    .apply {
                        coterieId = coterie.identifier
                        this.topic = topic!!
                    }
                    .show(manager, "dialog")
        }
    }

    /**
     * The loop walks attached child views from index 0 to last minus first visible position, and
     * skips children without a video_player view. The visible height comes from
     * getLocalVisibleRect. With height 400, a visible part of 150 is at most 200, so a player in
     * state 2 is paused and the pass ends. A visible part of 300 enters the start branch, and the
     * pass always ends after the first video that is more than half visible, so at most one video
     * is started per pass.
     */
    fun playVisibleVideo(view: RecyclerView) {
        val manager = view.layoutManager as LinearLayoutManager
        val firstVisibleItem = manager.findFirstVisibleItemPosition()
        val lastVisibleItem = manager.findLastVisibleItemPosition()
        val count = lastVisibleItem - firstVisibleItem
        for (i in 0..count) {
            val itemView = manager.getChildAt(i) ?: continue
            itemView.findViewById<View>(R.id.video_player) ?: continue
            val video = itemView.findViewById<SmallCoverVideo>(R.id.video_player)
            val rect = Rect()
            video.getLocalVisibleRect(rect)
            val height = video.height
            // Numeric values are GSYVideoPlayer state codes
            if (rect.bottom - rect.top <= height / 2) {
                if (video.currentState == 2) {
                    video.onVideoPause()
                    break
                }
            } else if (rect.bottom - rect.top > height / 2) {
                if (video.currentState == 5 || video.currentState == 0) {
                    // Starting also needs the player's autoPlay flag, a visible rect whose bottom
                    // is above 0, and the global AutoPlayConfig setting. With auto play off
                    // globally, the pass stops without starting anything.
                    if (video.autoPlay && rect.bottom > 0) {
                        if (AutoPlayConfig.isAutoPlay()) {
                            video.restoreSeekPosition()
                            video.startPlayLogic()
                        } else {
                            break
                        }
                    }
                } else if ((video.currentState == 0 || video.currentState == 7 || video.currentState == -1)) {
                    val currentVideo = GSYVideoManager.instance()
                    val position = currentVideo.playPosition
                    // For these states the video restarts only when its top edge is unclipped and
                    // the shared GSYVideoManager's playPosition differs from this player's
                    // playPosition.
                    if (rect.top == 0 && position != video.playPosition && video.autoPlay) {
                        if (AutoPlayConfig.isAutoPlay()) {
                            video.restoreSeekPosition()
                            video.startPlayLogic()
                        } else {
                            break
                        }
                    }
                }
                break
            }
        }
    }

    /**
     * Each handler reads its data from tags on the clicked view and branches on the view id. Ids
     * not listed here are ignored.
     */
    inner class MenuClickAdapter : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.avatar -> {
                    // The user tag is hard-cast, so a missing tag throws. The partition tag is
                    // cast softly and may be null.
                    val user = view.getTag(R.id.tag_profile_user_icon) as UserInfo
                    val partition = view.getTag(R.id.tag_profile_user_partition) as? Partition?
                    "avatar partition = $partition".logErrorDefaultTag()
                    ProfileActivity.Launcher.launch(activity, coterie.identifier, user, partition)
                }
                R.id.commentActionLayout -> {
                    // A true result from the login and phone check ends the click here. The same
                    // applies to the tip action below.
                    if (checkLoginAndBindPhone(activity)) {
                        return
                    }
                    // A soft cast, so a null topic reaches checkCommentPermission, which then
                    // stops before opening anything.
                    val topic = view.tag as? Topic
                    checkCommentPermission(topic)
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    topic.showMoreMenu(activity, coterie)
                }
                R.id.likeImageLayout -> {
                    if (redirectToLoginIfNeeded((activity as AppCompatActivity))) {
                        return
                    }
                    val topic = view.tag as Topic
                    // Liking needs the cached coterie details and its me entry. Without either,
                    // the tap does nothing.
                    val detail = SingleCoterieCache.getCoterie(coterie.identifier) ?: return
                    val me = detail.me ?: return
                    if (!topic.liked) {
                        // The row is updated optimistically, with a payload built from like(me),
                        // before the request is sent. A LIKE TopicAction carrying the coterie id
                        // as remark is posted on the EventBus.
                        adapter.notifyItemChanged(position, topic.like(me))
                        EventBus.getDefault().post(TopicAction(topic, TopicOperation.LIKE).apply { remark = coterie.identifier })
                        RxTransformers.applyNetSchedulers(TopicRequest.likeTopic(coterie.identifier, topic.id))
                                .compose(RxTransformers.handleResponse(coterie.identifier))
                                .subscribe({ response ->
                                    if (response?.toast != null) {
                                        MyApp.instance.topActivity.get()?.let { activity ->
                                            if (activity is AppCompatActivity) {
                                                activity.showExpAndLevelDialog(coterie.identifier, response.toast)
                                            }
                                        }
                                    } else {
                                        val tips = MyApp.instance.string(R.string.punch_like_succeed)
                                        val notice = response?.receiveScoreNotice ?: return@subscribe
                                        val t = String.format(tips, notice)
                                        PunchToast.show(SpanUtils.highlight(coterie.identifier, t, notice.length) as Spanned)
                                    }
                                }, { throwable ->
                                })
                    } else {
                        // Unliking mirrors liking: the row is updated first, UN_LIKE is posted,
                        // and the request result is not used.
                        adapter.notifyItemChanged(position, topic.unLike(me))
                        EventBus.getDefault().post(TopicAction(topic, TopicOperation.UN_LIKE).apply { remark = coterie.identifier })
                        RxTransformers.applyNetSchedulers(TopicRequest.unlikeTopic(coterie.identifier, topic.id))
                                .compose(RxTransformers.handleResponse(coterie.identifier))
                                .subscribe({ response ->
                                }, { throwable ->
                                })
                    }
                }
                R.id.tipActionLayout -> {
                    if (checkLoginAndBindPhone(activity)) {
                        return
                    }
                    val topic = view.tag as? Topic
                    // A missing topic tag ends the tip action before the dialog is built.
                    // Otherwise the dialog gets the coterie id as its target.
                    topic ?: return
                    val manager = activity.supportFragmentManager
                    ToTaDialog.factory.create()
                            .apply {
                                targetId = coterie.identifier
                                this.topic = topic
                            }
                            .show(manager, "dialog")
                }
            }
        }

    }
}
