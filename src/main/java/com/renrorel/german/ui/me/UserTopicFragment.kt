/*
 * Shows a paged list of topics in a RecyclerView, fetching each page through a view model shared
 * with the host activity and keeping the items in step with events received over the EventBus.
 * Loading starts once the activity is created: the page counter is reset to 1, the first page
 * replaces the adapter's data and later pages are appended. The second callback of each load shows
 * an empty-state card when nothing is listed and stops any enclosing swipe-refresh spinner.
 * Scrolling and visibility changes drive video auto-play, while topic, audio and upload events
 * patch single items in place.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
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
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.feedAudioSpeed
import com.renrorel.german.extension.string
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Topic
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.PlaceholderHolder
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.label.LabelOffset
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putInt
import com.renrorel.german.utils.video.VideoAutoPlayer as AutoPlayVideoHelper
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserTopicFragment : AppBaseFragment() {

    private var userInfo: UserInfo? = null

    /**
     * Created with the fragment rather than its view, so it keeps its items when the view is
     * rebuilt; that is why the view setup clears it before loading.
     */
    private val adapter = MoreAdapter()
    /**
     * Built on first use, wrapping the same adapter that holds the feed.
     */
    private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }
    /**
     * Scoped to the activity, so every fragment of that activity asking for this class gets the
     * same view model instance.
     */
    private val userViewModel by lazy { ViewModelProvider(requireActivity()).get(UserViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast yields null when the argument is missing or of another type instead of
        // throwing.
        userInfo = arguments?.getSerializable(KeyConstants.ExtraKeys.userInfo) as? UserInfo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(FeedItemDecoration())
        // Holders are registered before attachTo, and the data is cleared last, so the rebuilt
        // view starts from an empty list bound to this adapter.
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, CoterieFeedViewHolder::class.java))
        adapter.attachTo(recyclerView)
        adapter.removeAllData()
        // A view made again (a pager rebuilding its pages) lists from the first page too.
        page = 1
        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a publish request that came back with RESULT_OK shows the toast; cancelled or other
        // results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.publishTopic) {
            ToastUtils.show(string(R.string.publish_is_now))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) { // 可见的时候播放
            logDebug("AutoPlay", javaClass.name + "  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                // The 500 ms wait gives the list time to lay out before the helper looks for a
                // fully visible video; the safe call skips playback if the view is gone by then.
                delay(500L)
                recyclerView?.run { autoPlayVideoHelper.playWhenFullyVisible(this) }
            }
        } else {
            logDebug("AutoPlay", javaClass.name + "  onPause")
            // Leaving the page pauses the shared video player so playback does not continue off
            // screen.
            GSYVideoManager.onPause()
        }
    }

    private fun loadTopics() {
        userViewModel.loadGlobalTopics(page, "topic", {
            // The first callback gets a page result; its more flag is handed on before the topics
            // are shown.
            loadCompleted(it.meta.more)
            it.topics.forEach { topic ->
                topic.favorite = true
                topic.showComment = false
            }
            if (it.topics.isNotEmpty()) {
                if (page == 1) {
                    // Page 1 is diffed into the list from index 0, and the scroll to the top is
                    // posted so it runs after the new items are laid out.
                    adapter.refresh(0, it.topics, MixedDiffCallback::class.java)
                    recyclerView?.post {
                        recyclerView?.scrollToPosition(0)
                    }
                } else {
                    adapter.loadData(it.topics)
                }
                // The counter moves on only when topics arrived, so a page that comes back empty
                // is asked for again next time; after 10 topics on page 2 it becomes 3.
                this.page++
            }
        }, {
            // The empty card is added only when the list holds nothing at all, so a later page
            // failing leaves shown topics in place; the card is 450 dp tall.
            if (adapter.itemCount == 0) {
                adapter.loadData(Empty(imgID = R.drawable.icon_empty_topic,
                        emptyText = activity?.string(R.string.empty_topic_post),
                        height = activity?.dp2px(450f)))
            }
            // The spinner belongs to an ancestor view, so the search starts at this fragment's
            // parent and climbs upward.
            findSwipeRefreshLayout(view?.parent)?.isRefreshing = false
            // Posted so decorations are recomputed after the adapter change has been laid out.
            recyclerView?.post { recyclerView?.invalidateItemDecorations() }
            isLoadingPage = false
        })
    }

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(view, dx, dy)
        // Callbacks without vertical movement skip the auto-play check, but the offset below is
        // posted on every call, including when dy is 0.
        if (view != null && dy != 0) {
            autoPlayVideoHelper.onScrolled(view)
        }
        EventBus.getDefault().post(LabelOffset(dy))
    }

    override fun onRefresh2() {
        isLoadingPage = true
        loadTopics()
    }

    /**
     * Climbs one parent per call and returns null at the root; for view, then a pager, then a
     * SwipeRefreshLayout, it returns on the second step.
     */
    private fun findSwipeRefreshLayout(parent: ViewParent?): SwipeRefreshLayout? {
        return when (parent) {
            null -> null
            is SwipeRefreshLayout -> parent
            else -> findSwipeRefreshLayout(parent.parent)
        }
    }

    override fun getRegister() = Register.CD

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $event")
        // The host activity picks the handler: the detail and daily-subject screens use the detail
        // variant, every other host the feed variant.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(event)
        } else {
            adapter.feedAudio(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(event)
        } else {
            adapter.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicAction) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        when (event.operation) {
            // After the topic is removed, decorations are redrawn half a second later and a
            // PlaceholderHolder event is posted.
            TopicOperation.DELETE -> adapter.deleteTopic(event.topic) {
                recyclerView?.postDelayed({ recyclerView?.invalidateItemDecorations() }, 500L)
                EventBus.getDefault().post(PlaceholderHolder())
            }
            // refreshTopic is updateTopic imported under a second name; these branches pass only
            // the topic, while the others also pass a Topic member reference.
            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE,
            TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE -> adapter.refreshTopic(event.topic)
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.SHARE -> adapter.updateTopic(event.topic, Topic::busShare)
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.READ -> adapter.updateTopic(event.topic, Topic::busRead)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopic(event.topic, Topic::busRemark)
            TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT -> adapter.refreshTopic(event.topic)
            TopicOperation.UPDATE_LABEL -> adapter.updateTopic(event.topic, Topic::busLabel)
            else -> {
            }
        }
        // Only a like or an added comment can trigger this; when the topic is the last item, the
        // list is moved 200 pixels further after 500 ms.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            val topic = adapter.list.filterIsInstance<Topic>().firstOrNull { it.id == event.topic.id }
            topic?.let {
                if (adapter.getDataIndex(it) == adapter.itemCount - 1) {
                    recyclerView?.postDelayed({ recyclerView?.smoothScrollBy(0, 200) }, 500L)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UploadTask) {
        // Only succeeded uploads are applied: the int stored under the task's identifier is reset
        // to 0, then the returned topic is swapped in.
        if (event.upload == UpLoad.succeed) {
            activity?.putInt(event.identifier ?: "", 0)
            replaceTopic(event.topic)
        }
    }

    // Drops the empty placeholder and swaps in the uploaded topic where it is listed
    private fun replaceTopic(topic: Topic?) {
        topic?.let {
            adapter.list.filterIsInstance<Empty>().forEach { empty -> adapter.removeData(empty) }
            // If several items share the id, the index of the last one wins; when none does, i
            // stays -1 and the uploaded topic is not added.
            var i = -1
            adapter.list.filterIsInstance<Topic>().filter { it.id == topic.id }.forEach { i = adapter.list.indexOf(it) }
            if (i != -1) {
                adapter.replaceData(i, topic)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
