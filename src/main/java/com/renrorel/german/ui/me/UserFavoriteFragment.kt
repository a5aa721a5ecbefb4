/*
 * Shows a paged list of topic cards for the space named by the "identifier" argument, with an
 * empty-state card when no topics load. onActivityCreated registers the card types, attaches the
 * adapter and fetches page 1; loadTopics then either replaces the list from position 0 or appends
 * to it, and moves page on only when a page brings topics. Card clicks go through
 * itemClickListener, which asks non-members to join, updates likes on screen at once, and fetches
 * and caches the create-comment permission before opening a comment dialog or the detail screen.
 * EventBus handlers for audio, topic actions and uploads patch cards already in the adapter, and
 * visibility changes start or pause video. Views are found through a per-view cache that
 * onDestroyView clears.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busFavorite
import com.renrorel.german.extension.busLabel
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRead
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.busShare
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.detailAudioSpeed
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.feedAudioSpeed
import com.renrorel.german.extension.string
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.like
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.unLike
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.extension.replaceTopic
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.PlaceholderHolder
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelOffset
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putInt
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.video.VideoAutoPlayer as AutoPlayVideoHelper
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.card.MemberCardHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class UserFavoriteFragment : AppBaseFragment() {

    /**
     * Holds both profile cards and topic cards; the video helper, the event handlers and
     * loadTopics all read and change this one list.
     */
    private val adapter = MoreAdapter()
    /**
     * Scoped to this fragment's own ViewModelStore, so it lives as long as the fragment and is
     * shared by the like toggles and the page fetches.
     */
    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(
            this.viewModelStore, TopicsViewModel.TopicViewModelFactory()
        ).get(TopicsViewModel::class.java)
    }
    /**
     * Falls back to "" when no arguments or no "identifier" key were given; the "in_coterie" flag,
     * the favorite flag on topics and every cache lookup depend on whether this is empty.
     */
    private val identifier: String by lazy {
        arguments?.getString("identifier") ?: ""
    }
    /**
     * Built on the first use, from the same adapter, so it sees the cards the fragment lists.
     */
    private val autoPlayVideoHelper: AutoPlayVideoHelper by lazy {
        AutoPlayVideoHelper(adapter)
    }

    private val permissionViewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(
            this, PermissionsViewModel.PermissionsViewModelFactory()
        ).get(PermissionsViewModel::class.java)
    }

    /**
     * Set by the first create-comment permission fetch and reused for every later comment tap
     * without fetching again.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null

    // Views looked up by id, kept until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(activity)
            .inflate(R.layout.fragment_profile_topic, container, false)
    }

    /**
     * The order matters: card types must be registered before attachTo, and the old data is
     * dropped before the first fetch so a rebuilt view does not show stale cards.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (findViewCached(ViewIds.id.recyclerView) as RecyclerView)
            .addOnScrollListener(this.loadMoreListener)
        (findViewCached(ViewIds.id.recyclerView) as RecyclerView)
            .addItemDecoration(FeedItemDecoration())
        adapter.userSoleRegister()
        adapter.register(
            RegisterItem(
                R.layout.layout_user_profile_card, MemberCardHolder::class.java
            )
        )

        // The extra map gives each feed card "in_coterie", which is true only when identifier is
        // not empty, and itemClickListener gets the clicks from these cards.
        adapter.register(
            RegisterItem(
                R.layout.layout_view_coterie_feed,
                CoterieFeedViewHolder::class.java,
                itemClickListener,
                mapOf("in_coterie" to identifier.isNullOrEmpty().not())
            )
        )
        adapter.attachTo(findViewCached(R.id.recyclerView) as RecyclerView)
        adapter.removeAllData()
        // A view made again (a pager rebuilding its pages) lists from the first page too.
        page = 1
        // Runs with page set to 1, so the response goes to the adapter.refresh branch of
        // loadTopics.
        loadTopics()
    }

    /**
     * Asks the view model to record a like for this topic in the space; the card on screen is
     * already updated by the click handler.
     */
    private fun addFavorite(topic: Topic) {
        topicViewModel.toggleLike(identifier, topic, true)
    }

    private fun removeFavorite(topic: Topic) {
        topicViewModel.toggleLike(identifier, topic, false)
    }

    /**
     * Each clickable child keeps its Topic in view.tag; likeImageLayout and moreTopic cast it
     * directly, while the comment and tip branches accept a missing tag.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Anyone who is not a member of the cached space gets only the join dialog, except for
            // the "more" button, which stays open to all.
            if (view.id != R.id.moreTopic &&
                SingleCoterieCache.instance.getCoterie(identifier)?.me == null
            ) {
                context?.let { it1 -> it1.showJoinSpaceDialog(identifier) }
                return
            }

            val space = SingleCoterieCache.instance.getCoterie(identifier)?.space

            when (view.id) {
                R.id.commentActionLayout -> {
                    // A true result from checkLoginAndBindPhone ends the click before any
                    // permission fetch or dialog.
                    if ((requireActivity() as AppCompatActivity).checkLoginAndBindPhone()) return
                    val topic = view.tag as? Topic
                    // A permission already cached skips the network and opens the comment screen
                    // at once.
                    if (this@UserFavoriteFragment.permissionResponse != null) {
                        openTopicComment(this@UserFavoriteFragment.permissionResponse, topic)
                    } else {
                        getCommentCreatePermission(topic)
                    }
                }
                R.id.likeImageLayout -> {
                    val liked = view.tag as Topic

                    // The card is changed on screen first, with the like or unLike result as the
                    // notifyItemChanged payload, and only then is the change sent through the view
                    // model; with no cached member nothing happens.
                    SingleCoterieCache.instance.getCoterie(this@UserFavoriteFragment.identifier)
                        ?.me?.let { member ->
                            if (liked.liked) {
                                this@UserFavoriteFragment.adapter.notifyItemChanged(
                                    position, liked.unLike(member)
                                )

                                this@UserFavoriteFragment.removeFavorite(liked)

                            } else {
                                this@UserFavoriteFragment.adapter.notifyItemChanged(
                                    position, liked.like(member)
                                )

                                this@UserFavoriteFragment.addFavorite(liked)
                            }
                        }
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic

                    // space may be null here when the space is not cached.
                    activity?.let { it1 -> it1.showTopicMore(topic, space) }
                }
                R.id.tipActionLayout -> {
                    if ((requireActivity() as AppCompatActivity).checkLoginAndBindPhone()) return
                    val topic = view.tag as? Topic

                    if (topic != null) {
                        val dialog = ToTaDialog.factory.loadDialog()
                        // The dialog gets the cached space's identifier, or "" when the space is
                        // not cached.
                        dialog.coterieId = space?.identifier ?: ""
                        dialog.topic = topic
                        dialog.show(childFragmentManager, "dialog")
                    }
                }
            }
        }
    }

    /**
     * In an open area the permission is asked per partition, so a topic that is null or has no
     * partition_id returns without any request; otherwise it is asked by name for the whole space.
     * Both callbacks cache the result and then open the comment screen.
     */
    private fun getCommentCreatePermission(topic: Topic?) {
        if (SingleCoterieCache.instance.getCoterie(identifier)?.isOpenArea() == true) {
            permissionViewModel.getPermissionByName(
                identifier,
                topic?.partition_id ?: return,
                Permissions.create_comment.name
            ) {
                this.permissionResponse = it
                this.openTopicComment(it, topic)
            }
        } else {
            permissionViewModel.getPermissionByName(
                identifier, permissionName = Permissions.create_comment.name
            ) {
                this.permissionResponse = it
                this.openTopicComment(it, topic)
            }
        }
    }

    /**
     * A null response ends here without opening anything. A topic with no comments gets the quick
     * comment dialog. Any other case, including a null topic, goes to the detail screen, but a
     * null topic or id returns before the launch.
     */
    private fun openTopicComment(
        it: GetPermissionByNameResponse?, topic: Topic?
    ) {
        if (it == null)
            return

        if (topic != null && topic.comments_count == 0) {
            val dialog = QuickCommentDialog.FACTORY.loadDialog()
            dialog.coterieId = identifier
            dialog.topic = topic
            dialog.show(childFragmentManager, "dialog")
        } else {
            val activity = requireActivity()

            // focus = true is passed so the detail screen opens with its comment focus set.
            CoterieDetailActivity.launch(
                activity, identifier, topic?.id ?: return, focus = true
            )
        }
    }

    /**
     * Only a successful publish result shows a toast; every other request code or a cancelled
     * result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.publishRequestCode() -> {
                    ToastUtils.show(string(R.string.publish_is_now))
                }
                else -> {
                }
            }
        }
    }

    /**
     * When the page becomes visible, playback waits 500 ms so the list can lay out first; when it
     * is hidden, video is paused at once.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            logDebug("AutoPlay", "${this.javaClass.name}  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)

                // The view may be gone by the time the delay ends, so a missing RecyclerView ends
                // the coroutine quietly.
                val recyclerView =
                    findViewCached(ViewIds.id.recyclerView) as RecyclerView? ?: return@launch

                autoPlayVideoHelper.playWhenFullyVisible(recyclerView)
            }
        } else {
            logDebug("AutoPlay", "${this.javaClass.name}  onPause")
            // Leaving the visible state calls GSYVideoManager.onPause() from the video player library.
            GSYVideoManager.onPause()
        }
    }

    /**
     * Example: page 1 returns 10 topics, so the list is replaced and page becomes 2; page 2
     * returns 5, so they are appended and page becomes 3; page 3 returns none, so page stays 3 and
     * completion sees 15 items, so no empty card is added.
     */
    private fun loadTopics() {
        val subscribe = topicViewModel.fetchTopicList(page, identifier = identifier).subscribe(
            Consumer<SpaceTopicResponse> {
                // meta.more decides whether more pages may be loaded after this one.
                this.isPullEnabled = it.meta.more
                it.topics.forEach { topic ->
                    topic.favorite = identifier.isNullOrEmpty()
                    topic.showComment = false
                }

                if (it.topics.isNotEmpty()) {
                    if (page == 1) {
                        // Page 1 replaces everything from position 0 using the diff callback, and
                        // the scroll to the top is posted so it runs after the new items are laid
                        // out.
                        adapter.refresh(0, it.topics, MixedDiffCallback::class.java)

                        (findViewCached(ViewIds.id.recyclerView) as RecyclerView).post {
                            (findViewCached(ViewIds.id.recyclerView) as RecyclerView)
                                .scrollToPosition(0)
                        }

                    } else {
                        adapter.loadData(it.topics)
                    }

                    // page moves on only after a page that had topics, so an empty response leaves
                    // it unchanged.
                    page++
                }
            }, Consumer<Throwable> {
                // The error path clears the refresh spinner and the loading flag itself, because
                // RxJava never calls the completion action after an error.
                ErrorHandler.accept(it)
                this.findRefreshLayout(this.view?.parent)?.isRefreshing = false
                this.isLoadingPage = false
            }, Action {
                // The empty card is added only when the adapter is still empty after the stream
                // completes, so the first empty load shows it but an empty later page does not.
                if (adapter.itemCount == 0) {
                    // The card is given a height of 450 dp so it fills the list area.
                    val empty = Empty(
                        R.drawable.icon_empty_topic,
                        activity?.string(R.string.empty_topic_favorite),
                        activity?.dp2px(450f)
                    )

                    adapter.loadData(empty)

                }

                // The SwipeRefreshLayout is found by walking up from this fragment's view, so
                // refreshing stops even though the layout is not part of this fragment.
                this.findRefreshLayout(this.view?.parent)?.isRefreshing = false

                (findViewCached(ViewIds.id.recyclerView) as RecyclerView).post {
                    (findViewCached(ViewIds.id.recyclerView) as RecyclerView)
                        .invalidateItemDecorations()
                }

                this.isLoadingPage = false
            })

        // The subscription is tied to this fragment through bindToFragmentLifecycle instead of
        // being kept in a field.
        subscribe.bindToFragmentLifecycle(this)
    }

    /**
     * Autoplay is checked only on a vertical move, but LabelOffset(dy) is posted on every scroll
     * callback, even when dy is 0.
     */
    override fun onScrolled2(view: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled2(view, dx, dy)
        if (view != null && dy != 0) {
            autoPlayVideoHelper.onScrolled(view)
        }
        EventBus.getDefault().post(LabelOffset(dy))
    }

    override fun onRefresh2() {
        // Loading is switched on before the fetch and back off when the stream completes or
        // fails.
        this.isLoadingPage = true
        loadTopics()
    }

    override fun getRegisterType(): Register =
        Register.CD

    /**
     * Walks up the parent chain one step per call and returns the nearest SwipeRefreshLayout, or
     * null after the root.
     */
    private fun findRefreshLayout(parent: ViewParent?): SwipeRefreshLayout? {
        if (parent == null)
            return null

        if (parent is SwipeRefreshLayout)
            return parent

        return findRefreshLayout(parent.parent)
    }

    /**
     * The cache is created on first use. A lookup that found nothing is stored as null, so it is
     * tried again on the next call; with no view at all, null is returned and nothing is stored.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun clearFindViewCache() {
        viewCache?.clear()
    }

    /**
     * The cached views belong to the view being destroyed, so they are dropped here; after that,
     * lookups run against the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewCache()
    }

    /**
     * Cards inside the detail or daily-subject screens use the detail audio handler, and all other
     * hosts use the feed one; audioSpeedEvent chooses in the same way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(stateEvent: AudioStateEvent) {
        Log.d("MyEventBus", this.javaClass.name + " AudioStateEvent " + stateEvent)

        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(stateEvent)
        } else {
            adapter.feedAudio(stateEvent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(stateEvent: AudioSpeedEvent) {
        Log.d("MyEventBus", this.javaClass.name + " AudioSpeedEvent " + stateEvent)

        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(stateEvent)
        } else {
            adapter.feedAudioSpeed(stateEvent)
        }
    }

    /**
     * Each operation changes only the matching topic card through the adapter extensions; notice
     * and highlight changes refresh the whole topic, and operations not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicAction) {
        Log.d("MyEventBus", this.javaClass.name + " TopicOperationEvent " + event)

        when (event.operation) {
            TopicOperation.SHARE -> {
                adapter.updateTopic(event.topic, Topic::busShare)
            }
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> {
                adapter.updateTopic(event.topic, Topic::busFavorite)
            }
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> {
                adapter.updateTopic(event.topic, Topic::busLike)
            }
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> {
                adapter.updateTopic(event.topic, Topic::busComment)
            }
            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopic(event.topic, Topic::busRemark)
            }
            TopicOperation.READ -> {
                adapter.updateTopic(event.topic, Topic::busRead)
            }
            TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE, TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopic(event.topic, Topic::busLabel)
            }
            // After the delete, decorations are redrawn 500 ms later, once the removal has
            // settled, and PlaceholderHolder is posted on the bus.
            TopicOperation.DELETE -> {
                adapter.deleteTopic(event.topic) {
                    (findViewCached(ViewIds.id.recyclerView) as RecyclerView?)?.postDelayed({
                        (findViewCached(ViewIds.id.recyclerView) as RecyclerView?)
                            ?.invalidateItemDecorations()
                    }, 500L)

                    EventBus.getDefault().post(PlaceholderHolder())
                }
            }
            else -> {
            }
        }

        // After a like or a new comment on the last card, the list scrolls down 200 px after 500
        // ms; the RecyclerView is looked up again when the delay ends because the view may be gone
        // by then.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            val topic =
                adapter.list.filterIsInstance<Topic>().firstOrNull { it.id == event.topic.id }

            // adapter.getDataIndex(topic) is compared with the last index; a topic not found by id skips the
            // scroll.
            if (topic != null && adapter.getDataIndex(topic) == adapter.itemCount - 1) {
                (findViewCached(ViewIds.id.recyclerView) as RecyclerView?)?.let {
                    it.postDelayed({
                        ((findViewCached(ViewIds.id.recyclerView) as RecyclerView?)
                            ?: return@postDelayed).smoothScrollBy(0, 200)
                    }, 500L)
                }
            }
        }
    }

    /**
     * Only a successful upload is handled: the stored int under the event's identifier (or "" when
     * it has none) is set to 0, and the returned topic replaces its card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UploadTask) {
        if (event.upload == UpLoad.succeed) {
            activity?.let { putInt(it, event.identifier ?: "", 0) }

            event.topic?.let { adapter.replaceTopic(it) }
        }
    }

    /**
     * Removes every Empty card first, then swaps in the new topic at the position found for its
     * id; a topic that is not in the list leaves the list unchanged apart from the removed Empty
     * cards.
     */
    private fun replaceTopic(topic: Topic?) {
        if (topic != null) {
            adapter.list.filterIsInstance<Empty>().forEach {
                adapter.removeData(it)
            }

            // Only the last matching position is replaced
            var position = -1
            adapter.list.filterIsInstance<Topic>().filter {
                it.id == topic.id
            }.forEach {
                position = adapter.list.indexOf(it)
            }

            if (position != -1) {
                adapter.replaceData(position, topic)
            }
        }
    }

    // Takes no action of its own for load errors
    private object ErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {

        }
    }
}
