/*
 * Shows the user's check-in notes, requested as type "check_in_note", as a paged card list, and
 * autoplays a video once its card is fully visible. onActivityCreated starts the first load, and
 * the refresh hook runs later ones; loadTopics is the only method here that fills the adapter and
 * advances page. Its complete callback clears the refresh spinner and isLoadingPage. page,
 * pullEnabled and isLoadingPage are not declared in this class. EventBus handlers, all on the main
 * thread, patch single cards in place after likes, comments, deletions, audio playback or remark
 * changes made elsewhere.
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
import com.renrorel.german.extension.addNoteRemark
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
import com.renrorel.german.extension.replaceTopic
import com.renrorel.german.extension.updateNoteRemark
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Topic
import com.renrorel.german.model.event.PunchScoreType
import com.renrorel.german.model.event.RemarkPunchEvent
import com.renrorel.german.model.event.TopicEvent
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
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.video.VideoAutoPlayer
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.renrorel.german.widget.event.EventHub as MessageBus
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.link.RegisterItem

class UserPunchFragment : AppBaseFragment() {

    /**
     * Stays null when the arguments lack the key or hold a value of another type.
     */
    private var userInfo: UserInfo? = null

    /**
     * Created with the fragment, so it outlives each view; that is why onActivityCreated empties
     * it before loading again.
     */
    private val adapter: MoreAdapter = MoreAdapter()

    /**
     * Built on first use and bound to the same adapter, so it sees exactly the cards shown.
     */
    private val autoPlayVideoHelper by lazy { VideoAutoPlayer(adapter = adapter) }

    //使用activity的ViewModelProvider获取userViewModel
    private val userViewModel: UserViewModel by lazy { ViewModelProvider(requireActivity()).get(UserViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null instead of throwing on a wrong type.
        userInfo = arguments?.getSerializable(KeyConstants.userInfoKey) as? UserInfo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(activity).inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        "ProfilePunchFragment".logDebug("==========onActivityCreated============")

        // The listener is added before any data arrives, so scrolling can trigger later pages.
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(FeedItemDecoration())

        // The card holder is registered before attachTo, so every Topic added afterwards finds its
        // layout.
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, CoterieFeedViewHolder::class.java))
        adapter.attachTo(recyclerView)
        // Clears cards left from a previous view before the new first page arrives.
        adapter.removeAllData()
        // A view made again (a pager rebuilding its pages) lists from the first page too.
        page = 1
        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the publish screen shows the toast; other codes and
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.publishRequestCode) {
                activity?.let { ToastUtils.showToast(context = it, msg = activity?.string(R.string.publish_is_now)) }
            }
        }
    }

    //监听fragment是否可以被用户看到
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            "AutoPlay".logDebug(this.javaClass.name + "  onResume")
            // The 500 ms wait gives the list time to lay out before checking which video is fully
            // visible; the view may be gone by then, hence recyclerView?.
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                recyclerView?.let {
                    autoPlayVideoHelper.playWhenFullyVisible(it)
                }
            }
        } else {
            "AutoPlay".logDebug(this.javaClass.name + "  onPause")
            // Becoming hidden pauses the shared video manager, not just this list's player.
            GSYVideoManager.onPause()
        }
    }

    private fun loadTopics() {

        "ProfilePunchFragment".logDebug("==========topics============")

        userViewModel.loadGlobalTopics(
            page = page,
            type = "check_in_note",
            succeed = { response ->
                pullEnabled = response.meta.more
                response.topics.map {
                    // Every fetched topic is marked favorite and has comments collapsed before it
                    // reaches the adapter.
                    it.favorite = true
                    it.showComment = false
                }
                if (response.topics.isNotEmpty()) {
                    // The first page replaces the whole list through a diff from position 0, then
                    // scrolls to the top once that change is posted.
                    if (page == 1) {
                        adapter.refresh(
                            0,
                            response.topics,
                            MixedDiffCallback::class.java
                        )
                        recyclerView?.apply {
                            post { recyclerView?.scrollToPosition(0) }
                        }
                    } else {
                        // Later pages are appended after the existing cards.
                        adapter.loadData(response.topics)
                    }

                    // page advances only on a non-empty result: page 1 with 10 topics makes the
                    // next call ask for page 2, while an empty page leaves page unchanged.
                    page += 1
                }
            },
            complete = {
                if (adapter.itemCount == 0) {
                    // When nothing is listed after a load, a single Empty placeholder 450 dp tall
                    // is shown instead.
                    adapter.loadData(
                        Empty(
                            imgID = R.drawable.icon_empty_topic,
                            emptyText = activity?.string(R.string.empty_topic_post),
                            height = activity?.dp2px(450f)
                        )
                    )
                }
                findSwipeRefreshLayout(view?.parent)?.isRefreshing = false
                recyclerView?.apply {
                    // Decorations are recomputed after the list change is laid out, since item
                    // offsets depend on neighbours.
                    post { recyclerView?.invalidateItemDecorations() }
                }
                isLoadingPage = false
            })

    }

    override fun onScrolled2(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled2(recyclerView, dx, dy)
        if (recyclerView != null && dy != 0) {
            // Only real movement (dy not 0) drives autoplay, but every call, including dy 0, posts
            // a LabelOffset with dy.
            autoPlayVideoHelper.onScrolled(recyclerView)
        }

        EventBus.getDefault().post(LabelOffset(offset = dy))
    }

    override fun onRefresh2() {
        // Set before the request and cleared only in loadTopics' complete callback.
        isLoadingPage = true
        loadTopics()
    }

    /**
     * Recurses up the parent chain: for FrameLayout → SwipeRefreshLayout, the second step returns
     * the layout; reaching a null parent returns null.
     */
    private fun findSwipeRefreshLayout(maybeSRL: ViewParent?): SwipeRefreshLayout? {
        maybeSRL ?: run { return null }
        return (maybeSRL as? SwipeRefreshLayout)
            ?: findSwipeRefreshLayout(maybeSRL.parent)
    }

    /**
     * Returned to the base class as this fragment's register type.
     */
    override fun getRegisterType(): Register =
        Register.CD

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioStateEvent $event")
        // Hosted in either detail screen, the detail audio update is used; any other host uses the
        // feed variant.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.apply { adapter.detailAudio(event) }
        } else {
            adapter.apply { adapter.feedAudio(event) }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioSpeedEvent $event")
        // Same host check as for audio state, applied to playback speed.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.apply { adapter.detailAudioSpeed(event) }
        } else {
            adapter.apply { adapter.feedAudioSpeed(event) }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRemarkEvent(event: RemarkPunchEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FinishPunchScoreEvent $event")

        // ADD inserts the remark into the matching topic and UPDATE edits it; other types change
        // nothing.
        when (event.punchScoreType) {
            PunchScoreType.ADD -> adapter.apply {
                adapter.addNoteRemark(
                    event.remarkModel,
                    event.topicId
                )
            }
            PunchScoreType.UPDATE -> adapter.apply {
                adapter.updateNoteRemark(
                    event.remarkModel,
                    event.topicId
                )
            }
            else -> Unit
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteEditEvent(event: TopicEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FinishPunchNoteEvent $event")

        // In the detail screen the activity rebinds the edited topic itself and the adapter is
        // left alone.
        if (activity is CoterieDetailActivity) {
            (activity as CoterieDetailActivity).bindTopic(event.topic)
        } else {
            adapter.apply { adapter.replaceTopic(event.topic) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicAction) {
        Log.d("MyEventBus", "${this.javaClass.name} TopicOperationEvent $event")

        when (event.operation) {
            TopicOperation.DELETE -> adapter.apply {
                // After removal, decorations are refreshed 500 ms later and a PlaceholderHolder is
                // posted on the bus.
                adapter.deleteTopic(event.topic) {
                    recyclerView?.postDelayed(
                        {
                            recyclerView?.invalidateItemDecorations()
                        }, 500)
                    EventBus.getDefault().post(PlaceholderHolder())
                }

            }
            // Notice changes refresh the whole card rather than one field.
            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE -> adapter.apply { adapter.refreshTopic(event.topic) }
            TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE -> adapter.apply { adapter.refreshTopic(event.topic) }
            TopicOperation.LIKE,
            TopicOperation.UN_LIKE -> adapter.apply {
                // Each field-level update passes its matching Topic bus function, so the operation
                // is routed through that member.
                adapter.updateTopic(event.topic, Topic::busLike)
            }
            TopicOperation.SHARE -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busShare)
            }
            TopicOperation.FAVORITE,
            TopicOperation.UN_FAVORITE -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busFavorite)
            }

            TopicOperation.ADD_COMMENT,
            TopicOperation.UPDATE_COMMENT,
            TopicOperation.DELETE_COMMENT -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busComment)
            }
            TopicOperation.READ -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busRead)
            }

            TopicOperation.DELETE_NOTE_REMARK -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busRemark)
            }
            TopicOperation.NOTE_HIGHLIGHT,
            TopicOperation.NOTE_UN_HIGHLIGHT -> adapter.apply {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.UPDATE_LABEL -> adapter.apply {
                adapter.updateTopic(event.topic, Topic::busLabel)
            }

            else -> Unit
        }

        // Only LIKE and ADD_COMMENT can scroll; UN_LIKE and other comment changes never do.
        if (event.operation == TopicOperation.LIKE
            || event.operation == TopicOperation.ADD_COMMENT
        ) {

            // Finds the listed Topic by id and asks the adapter for its index; null when the topic
            // is not in this list, so no scroll follows.
            val position = adapter.list
                .filterIsInstance(Topic::class.java)
                .find { it.id == event.topic.id }
                ?.let {
                    adapter.getDataIndex(it)
                }

            //最后一条话题有变化时，向上滚动200
            position?.let {
                // With 8 items and the changed topic at index 7, the list scrolls up 200 px after
                // 500 ms so the grown card stays in view.
                if (position == adapter.itemCount - 1) {
                    recyclerView?.apply {
                        postDelayed(
                            { recyclerView?.smoothScrollBy(0, 200) },
                            500
                        )
                    }
                }
            }
        }
    }

    override fun onPause() {
        // Runs on every pause, whether or not this list is visible.
        super.onPause()

        //重置html_loading状态
        MessageBus.post("html_loading", 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
