/*
 * Shows a paged feed of topics that carry one label inside one coterie, and lets the user like,
 * comment on, tip and post topics from it. launch passes the label, coterie identifier and
 * optional partition id through the intent. onCreate takes the coterie from SingleCoterieCache and
 * keeps it current, then setupToolbar builds the toolbar, floating button and adapter and issues
 * the first loadTopics. Posting and commenting go through PermissionsViewModel first; the
 * comment-permission response is kept in permissionResponse, so later comment taps skip the check.
 * EventBus subscribers reload the feed after login and merge newly uploaded topics into the list.
 */
package com.renrorel.german.ui.home.coterie.label

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.room.EmptyResultSetException
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.sendNoPermission as postEvent
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.insertTopic
import com.renrorel.german.extension.like
import com.renrorel.german.extension.loadNoPermissionTopic
import com.renrorel.german.extension.isVisibility as setViewVisible
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import org.greenrobot.eventbus.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_label_topic.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.model.cover
import com.renrorel.german.model.headers
import com.renrorel.german.model.videoUrl
import com.renrorel.german.ui.base.meta
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.widget.event.EventHub
import com.renrorel.german.extension.htmlToPlainText
import com.renrorel.german.ui.home.coterie.feed.topic.TopicRepository
import com.renrorel.german.ui.home.coterie.feed.errorResponse

class NormalLabelTopicActivity : BaseTopicActivity() {
    /**
     * Read on first access from the intent extra that launch always supplies; its id filters the
     * feed, and its name gives the title and decides whether the floating button may show.
     */
    private val label: Label by lazy {
        intent.getSerializableExtra("label") as Label
    }

    /**
     * When null, posting checks create_topic for the whole coterie; when set, it checks that
     * partition through AreaDetailStore. It also narrows the feed request.
     */
    private val partitionId: String? by lazy {
        intent.getStringExtra(KeyConstants.keys.partitionIdKey)
    }

    /**
     * Key for reading and observing the coterie in SingleCoterieCache.
     */
    private val identifier: String by lazy {
        intent.getStringExtra(KeyConstants.keys.identifierKey) ?: ""
    }

    private val permissionVM: PermissionsViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.Factory()).get(PermissionsViewModel::class.java)
    }

    private val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }

    /**
     * Used only to send like and unlike requests after the list has already been updated locally.
     */
    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.Factory()).get(TopicsViewModel::class.java)
    }

    /**
     * Starts from the cached value in onCreate and is replaced on each observeCoterie emission
     * with a non-null space. While it is null, loading, posting, liking and commenting all return
     * early.
     */
    private var coterie: Coterie? = null

    /**
     * Set by the first successful comment-permission check and reused for every later comment tap
     * on this screen.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null

    companion object {
        /**
         * Sets FLAG_ACTIVITY_NEW_TASK on the intent and plays a slide-in transition; finish plays
         * the reverse pair.
         */
        fun launch(activity: Activity, label: Label, identifier: String, partitionId: String?) {
            val intent = Intent(activity, NormalLabelTopicActivity::class.java)
            intent.putExtra("label", label)
            intent.putExtra(KeyConstants.keys.partitionIdKey, partitionId)
            intent.putExtra(KeyConstants.keys.identifierKey, identifier)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_topic)
        // Must run before setupToolbar, which reads coterie for the theme colour, the button's
        // visibility and the adapter's identifier, and whose first loadTopics sends no request
        // without a coterie identifier.
        coterie = SingleCoterieCache.getCoterie(identifier)?.space
        setupToolbar()
        // Pull-to-refresh restarts at page 1, so loadTopics replaces the list instead of appending
        // to it.
        refresh.setOnRefreshListener {
            pageIndex = 1
            loadTopics()
        }

        // Each emission runs on the main thread and ends with the activity lifecycle. It only ever
        // shows the button, for a member on a label without the marker text; hiding is done in
        // setupToolbar and on a no_permission error.
        SingleCoterieCache.observeCoterie(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val space = it?.space
                if (null != space) {
                    this.coterie = space

                    if (coterie?.me != null && !label.name.htmlToPlainText().contains("打卡笔记")) {
                        fabLayout.setViewVisible(true)
                    }
                }
            }.bindToActivityLifecycle(this)

        // The two observers below open the full-screen player on a parse result and show a toast
        // on a parse error.
        val parseViewModel by lazy { ViewModelProvider(this).get(ParseVideoViewModel::class.java) }

        // Any non-null parseError reaching this observer is treated as a failed parse. It is reset
        // to null so the toast is not shown again on re-observation.
        parseViewModel.parseError.observe(this, Observer {
            it ?: return@Observer

            toast(string(R.string.video_play_failed))

            // Every parse result, and the parse failure value above, is consumed once and
            // reset to null. Otherwise the LiveData would replay it and relaunch the player or
            // repeat the toast on the next lifecycle restart.
            parseViewModel.parseError.value = null
        })

        parseViewModel.parseResult.observe(this, Observer {
            it ?: return@Observer

            // The pair carries the cover URL first and the parse response second; the response
            // supplies the headers, video URL and cover for the attachment.
            val coverUrl = it.first

            val response = it.second

            val attachmentVideo = AttachmentVideo()
            attachmentVideo.headers = response.headers
            attachmentVideo.url = response.videoUrl
            attachmentVideo.cover_url = response.cover

            VideoFullActivity.launch(this, coverUrl, response.videoUrl, VideoFullActivity.sourceType, attachmentVideo)

            parseViewModel.parseResult.value = null
        })
    }

    /**
     * A login reloads from page 1 with the spinner on, so the feed is fetched again under the new
     * session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        refresh.isRefreshing = true
        pageIndex = 1
        loadTopics()
    }

    /**
     * Besides the toolbar, this sets up the floating button, the list and its adapter, and starts
     * the first page load, so it must run after setContentView and after coterie is read.
     */
    private fun setupToolbar() {
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        val label = this.label ?: return
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.inflateMenu(R.menu.toolbar_search)

        toolbar.setOnMenuItemClickListener(ToolbarMenuClickListener(label,this))

        val title = label.name.htmlToPlainText()
        // The title always shows exactly one leading '#': "abc" becomes "#abc", while "#abc" stays
        // as it is.
        if (title.startsWith("#")) {
            midTitle.text = "$title"
        } else {
            midTitle.text = "#$title"
        }

        // The button is hidden for labels with the marker text and for users with no me
        // membership; in every other case the layout's own visibility is kept.
        if (title.contains("打卡笔记")) {
            fabLayout.setViewVisible(false)
        } else {
            if (coterie?.me == null) {
                fabLayout.setViewVisible(false)
            }
        }

        // Only when the coterie has a theme colour: the refresh spinner uses it, and the button
        // background stacks an oval gradient from covert(), drawn left to right, under a
        // transparent oval with a thin black_text_8 stroke.
        coterie?.theme_color?.let {
            refresh.setColorSchemeColors(it.color())

            val bg = GradientDrawable()
            bg.shape = GradientDrawable.OVAL
            bg.colors = it.covert()
            bg.orientation = GradientDrawable.Orientation.LEFT_RIGHT

            val ring = GradientDrawable()
            ring.shape = GradientDrawable.OVAL
            ring.setColor(Color.TRANSPARENT)
            ring.setStroke(getDimenPixelSize(R.dimen.dimen_1), color(R.color.black_text_8))

            fb.background = LayerDrawable(arrayOf(bg, ring))
        }

        // Rapid repeat taps are ignored, and an expired membership shows the renew toast instead.
        // With a partition id, a missing coterie identifier or missing partition detail ends the
        // tap with no feedback.
        fab.setOnClickListener {
            if (isRapidClick()) return@setOnClickListener

            val resource = coterie?.me

            if (resource?.expired == true) {
                showToast(string(R.string.try_after_renew_pay))
                return@setOnClickListener
            }

            val partitionId = partitionId
            if (null != partitionId) {
                val detail = AreaDetailStore.get(partitionId)
                checkPostTopicPermission(coterie?.identifier ?: return@setOnClickListener, detail?.partition ?: return@setOnClickListener)
            } else {
                getTopicCreatePermission()
            }

        }
        recyclerView.addOnScrollListener(loadMoreListener)

        // Returning isRefreshing consumes every touch while a reload runs, so the list cannot be
        // scrolled or tapped until it finishes.
        recyclerView.setOnTouchListener { _, _ ->
            refresh.isRefreshing
        }

        recyclerView.addItemDecoration(FeedItemDecoration())
        adapter.userSoleRegister()
        // The identifier map is built once here; if coterie was still null it holds an empty
        // string, and later cache updates do not change it.
        adapter.register(RegisterItem(
            R.layout.layout_view_coterie_feed,
            CoterieFeedViewHolder::class.java,
            itemClickListener,
            mapOf("identifier" to (coterie?.identifier ?: ""))
        ))
        adapter.attachTo(recyclerView)
        loadTopics()
    }

    /**
     * Any menu item opens topic search scoped to this coterie and label id, and returning true
     * marks the click as handled.
     */
    private class ToolbarMenuClickListener(val label: Label, val activity: NormalLabelTopicActivity) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            CoterieSearchActivity.start(activity, CoterieSearchActivity.topicType, activity.coterie?.identifier ?: "", labelId = label.id)
            return true
        }
    }

    /**
     * Dispatches by the clicked view's id; each branch reads the Topic or UserInfo that the view
     * holder stored in the view's tags.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.avatar -> {
                    ProfileActivity.launch(this@NormalLabelTopicActivity, coterie?.identifier ?: "", view.getTag(R.id.tag_profile_user_icon) as UserInfo)
                }
                R.id.commentActionLayout -> {
                    // A true result from checkLoginAndBindPhone stops the comment action here; the
                    // tip branch below does the same.
                    if (checkLoginAndBindPhone(this@NormalLabelTopicActivity)) return

                    val topic = view.tag as? Topic

                    if (null != permissionResponse) {
                        openComments(permissionResponse, topic)
                    } else {
                        getCommentCreatePermission(topic)
                    }
                }
                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // Liking needs the me member record from the cache; without it the tap is
                    // ignored and nothing changes on screen.
                    val resource = SingleCoterieCache.getCoterie(coterie?.identifier ?: return)

                    val me = resource?.me

                    if (null == me) return

                    // The row is redrawn first with the payload returned by like or unLike, and
                    // the request follows, so the heart flips at once.
                    if (topic.liked) {
                        adapter.notifyItemChanged(position, topic.unLike(me))
                        unlikeTopic(topic)
                    } else {
                        adapter.notifyItemChanged(position, topic.like(me))
                        likeTopic(topic)
                    }
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    this@NormalLabelTopicActivity.showTopicMore(topic, coterie)
                }
                R.id.tipActionLayout -> {
                    if (checkLoginAndBindPhone(this@NormalLabelTopicActivity)) return

                    val topic = view.tag as? Topic
                    if (topic != null) {
                        val fragmentManager = supportFragmentManager
                        val dialog = ToTaDialog.newInstance()
                        dialog.targetId = coterie?.identifier ?: ""
                        dialog.topic = topic
                        dialog.show(fragmentManager, "dialog")
                    }
                }
            }
        }
    }

    /**
     * Requests pages of 25 topics for this label and coterie, filtered by partitionId, and uses
     * pageIndex and isLoadingPage shared with BaseTopicActivity. With no coterie identifier no
     * request is made.
     */
    private fun loadTopics() {
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }

        coterie?.identifier?.let {
            TopicRepository().feeds(it, pageIndex, label.id, 25, partitionId, null, null)
                .compose(defaultTransformer())
                .compose(handleResponse(it, true))
                .doFinally {
                    // Runs after success and after error alike, so an empty adapter always ends up
                    // showing the empty-topic placeholder.
                    if (adapter.itemCount == 0) {
                        adapter.loadData(Empty(R.drawable.icon_empty_topic, string(R.string.empty_topic)))
                    }
                    refresh.isRefreshing = false
                    // isLoadingPage is cleared on every completion so that scrolling can
                    // trigger the next page.
                    isLoadingPage = false
                }
                .subscribe({
                    autoLoadMore = it.meta.more
                    if (it.topics.isNotEmpty()) {
                        val coterie = coterie
                        // For a non-member, each topic is marked as a preview and, if the coterie
                        // is known, given the coterie and its preview type.
                        if (coterie?.me == null) {
                            for (topic in it.topics) {
                                topic.preview = true
                                if (null != coterie) {
                                    topic.space = coterie
                                    topic.previewType = coterie.preview
                                }
                            }
                        }

                        // Page 1 replaces the whole list through the diff callback, and later
                        // pages are appended. pageIndex moves on only after a non-empty page, so
                        // loading page 1 with 25 topics leaves it at 2, while an empty page leaves
                        // it unchanged.
                        if (pageIndex == 1) {
                            adapter.refresh(0, it.topics, MixedDiffCallback::class.java)
                        } else {
                            adapter.loadData(it.topics)
                        }

                        pageIndex += 1
                    }
                }, {
                    // Only the server code no_permission is handled: the list shows the
                    // no-permission card, posting, refresh and search are disabled, and any detail
                    // message is sent as a NoPermissionMsg. Other errors get no handling here
                    // beyond handleResponse.
                    if (it is ServerThrowable) {
                        val throwable = it
                        if (throwable.errorResponse.error.code == "no_permission") {
                            adapter.loadNoPermissionTopic()

                            fabLayout.setViewVisible(false)

                            refresh.isEnabled = false


                            toolbar.post {
                                toolbar.menu.findItem(R.id.action_search).isVisible = false
                            }
                            throwable.errorResponse.error.message_detail?.let { detail ->
                                postEvent(NoPermissionMsg(detail))
                            }
                        }
                    }
                })
        }
    }

    /**
     * The editor opens from the checkPermission callback, and the check is scoped to this
     * partition's id.
     */
    private fun checkPostTopicPermission(groupId: String, partition: Partition) {
        permissionVM.checkPermission(groupId, partition.id, Permissions.create_topic.name) {
            openTopicEditor(partition)
        }
    }

    /**
     * Coterie-wide variant of the check, used when no partition id was passed in.
     */
    private fun getTopicCreatePermission() {
        coterie?.identifier?.let { group ->
            permissionVM.checkPermission(group, permission = Permissions.create_topic.name) {
                openTopicEditor()
            }
        }
    }

    /**
     * Loads the coterie's stored upload record. An isUpload value other than 0 or 2 opens the
     * editor, while 0 or 2 shows the edit-disabled toast. An EmptyResultSetException, raised when
     * there is no record, also opens the editor, and other errors are dropped. The shared label
     * object gets its partition set before it is passed on.
     */
    private fun openTopicEditor(partition: Partition? = null) {
        coterie?.identifier?.let {
            topicModel.loadUploadTopic(it).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ res ->
                if (res.isUpload != 0 && res.isUpload != 2) {
                    NewEditorActivity.launch(this, "TOPIC_EDITOR", coterie, label.apply {
                        this.partition = partition
                    },partition = partition)
                } else {
                    showToast(string(R.string.is_not_enable_edit_topic))
                }
            }, { throwable ->
                if (throwable is EmptyResultSetException) {
                    NewEditorActivity.launch(this, "TOPIC_EDITOR", coterie, label.apply {
                        this.partition = partition
                    },partition = partition)
                }
            }).bindToActivityLifecycle(this)
        }
    }

    /**
     * Open-area coteries check create_comment against the topic's partition, so a topic without
     * partition_id does nothing. Other coteries check it for the whole coterie. Both paths cache
     * the response before opening comments.
     */
    private fun getCommentCreatePermission(topic: Topic?) {
        val resource = SingleCoterieCache.getCoterie(coterie?.identifier ?: return)

        if (resource?.isOpenArea() == true) {

            permissionVM.checkPermission(coterie?.identifier ?: return, topic?.partition_id ?: return, Permissions.create_comment.name) {
                permissionResponse = it
                openComments(it, topic)
            }

        } else if (coterie?.identifier != null) {
            permissionVM.checkPermission(coterie?.identifier ?: return, permission = Permissions.create_comment.name) {
                permissionResponse = it
                openComments(it, topic)
            }

        }

    }

    /**
     * A topic that already has comments opens the detail screen scrolled to its comments. A topic
     * with zero comments gets the quick comment dialog instead, and a null topic falls through to
     * the return.
     */
    private fun openComments(it: GetPermissionByNameResponse?, topic: Topic?) {
        it ?: return
        val coterie = coterie ?: return
        if (topic?.comments_count != 0) {
            CoterieDetailActivity.launch(this, coterie.identifier, topic?.id ?: return, toComment = true)
        }else{
            val dialog = QuickCommentDialog.FACTORY.newInstance()
            dialog.coterieId = coterie.identifier
            dialog.topic = topic
            dialog.show(this.supportFragmentManager, "dialog")
        }
    }

    /**
     * Runs after the optimistic row update; a null topic skips the request.
     */
    private fun likeTopic(topic: Topic?) {
        coterie?.identifier?.let {
            topicViewModel.toggleLike(it, topic ?: return@let, true)
        }
    }

    private fun unlikeTopic(topic: Topic?) {
        coterie?.identifier?.let {
            topicViewModel.toggleLike(it, topic ?: return@let, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.topicRequestCode -> {
                }
            }
        }
    }

    /**
     * Gives BaseTopicActivity the list that it scrolls and pages through.
     */
    override fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Only succeeded uploads are handled. Any Empty placeholder is removed first, so the topic
     * does not sit next to the empty card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadTask) {
        if (event.upload == UpLoad.succeed) {
            val topic = event.topic ?: return
            // A topic whose labels do not include this label is skipped. If labels is null, the
            // filter gives null, null == true is false, and the topic is still added.
            if (topic.labels?.filter { it.id == label.id }?.isEmpty() == true) return

            adapter.list.filter { it is Empty }.forEach {
                adapter.removeData(it)
            }

            var position = -1
            val topics = adapter.list.filter { it is Topic }
            if (topics.isNotEmpty()) {
                val activities = topics.filter { (it as Topic).id == topic.id }
                for (activity in activities) {
                    // When several rows share the id, the last one's index wins and that row is
                    // replaced; with no match, insertTopic adds the topic and item decorations are
                    // recomputed after layout.
                    position = adapter.list.indexOf(activity)
                }
            }
            if (position != -1) {
                adapter.replaceData(position, topic)
            } else {
                adapter.insertTopic(topic)
                recyclerView.post{
                    recyclerView.invalidateItemDecorations()
                }
            }
        }
    }

    /**
     * Plays the reverse of the transition used in launch.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onPause() {
        super.onPause()
        // Posts "html_loading" with the value 0 to EventHub each time the screen pauses.
        EventHub.post("html_loading", 0)
    }

    /**
     * Marks a page as loading before retrying; the doFinally in loadTopics clears the flag again.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        loadTopics()
    }

}
