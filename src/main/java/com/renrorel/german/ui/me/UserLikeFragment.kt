/*
 * Shows a paged list of topics for the coterie named by the "identifier" argument, fetched through
 * TopicViewModel and drawn by a MoreAdapter that holds member cards, feed cards and an Empty
 * placeholder. onActivityCreated builds the list and loads page 1; later loads from scrolling or
 * refresh call loadLikedTopics again, which appends rows and advances the shared page counter.
 * Card taps go through itemClickListener, which checks membership in SingleCoterieCache and then
 * likes, comments, tips or opens the more menu. EventBus subscribers keep rows in step with topic
 * changes, audio playback and finished uploads made elsewhere in the app.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.api.request.GetPermissionByNameResponse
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
import com.renrorel.german.extension.string as getString
import com.renrorel.german.extension.like
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.unLike
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.PlaceholderHolder
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.TopicAction as TopicOperationEvent
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelOffset
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask as UploadEvent
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putInt
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.video.VideoAutoPlayer
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.card.MemberCardHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.renrorel.german.widget.diff.MixedDiffCallback
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.SingleCoterieCache
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserLikeFragment : AppBaseFragment() {
  override fun getRegisterType() = Register.CD

  private val adapter = MoreAdapter()
  /**
   * Scoped to this fragment's own viewModelStore, so the view model lasts as long as this fragment
   * and is not shared with the host activity.
   */
  private val topicViewModel: TopicViewModel by lazy {
    ViewModelProvider(this.viewModelStore, TopicViewModel.TopicViewModelFactory()).get(TopicViewModel::class.java)
  }

  private val permissionViewModel: PermissionsViewModel by lazy {
    ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
        .get(PermissionsViewModel::class.java)
  }

  /**
   * Falls back to an empty string when the argument is missing. An empty identifier turns
   * "in_coterie" off for feed cards and marks every loaded topic as favorite.
   */
  private val identifier: String by lazy { arguments?.getString("identifier") ?: "" }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return LayoutInflater.from(activity)
        .inflate(R.layout.fragment_profile_topic, container, false)
  }

  /**
   * Every tap except the more button first needs the current user's membership. If the cached
   * coterie is missing or has no me, the join dialog opens and the tap ends there.
   */
  private val itemClickListener: MoreClickListener = object : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
      if (view.id != R.id.moreTopic) {
        (SingleCoterieCache.instance.getCoterie(identifier))?.me ?: run {
          context?.showJoinSpaceDialog(identifier)
          return
        }
      }
      val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
      when (view.id) {

        R.id.likeImageLayout -> {
          val topic = view.tag as Topic
          val user = SingleCoterieCache.instance.getCoterie(identifier)?.me
          user?.let {
            // Branches on the topic's current liked flag, so a liked topic is unliked. The value
            // returned by like or unLike is passed as the row's change payload before the view
            // model request is sent.
            if (topic.liked) {
              adapter.notifyItemChanged(position, topic.unLike(it))
              unlikeTopic(topic)
            } else {
              adapter.notifyItemChanged(position, topic.like(it))
              likeTopic(topic)
            }
          }
        }

        R.id.commentActionLayout -> {
          // When checkLoginAndBindPhone returns true, the tap goes no further.
          if ((requireActivity() as AppCompatActivity).checkLoginAndBindPhone()) {
            return
          }
          val topic = view.tag as? Topic
          // The first permission answer is kept in permissionResponse and reused for every later
          // comment tap on any topic, so only the first tap sends a request.
          permissionResponse.let {
            if (it == null) {
              checkCommentPermission(topic)
            } else {
              openTopicComments(permissionResponse, topic)
            }
          }
        }
        R.id.tipActionLayout -> {
          if ((requireActivity() as AppCompatActivity).checkLoginAndBindPhone()) {
            return
          }
          // A tap whose view has no Topic tag is ignored. The dialog targets the cached space's
          // identifier, or an empty string when there is no space.
          val topic = view.tag as? Topic ?: return
          val fm = childFragmentManager
          val dialog = ToTaDialog.factory.create()
          dialog.targetId = space?.identifier ?: ""
          dialog.topic = topic
          dialog.show(fm, "dialog")
        }
        R.id.moreTopic -> {
          val topic = view.tag as Topic
          activity?.showTopicMore(topic, space)
        }
      }
    }
  }

  private val autoPlayVideoHelper: VideoAutoPlayer by lazy { VideoAutoPlayer(adapter) }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Order matters here: the adapter is cleared and page reset before the first load, so a
    // recreated view starts from an empty list instead of appending to the rows it had before.
    recyclerView.addOnScrollListener(loadMoreListener)
    recyclerView.addItemDecoration(FeedItemDecoration())

    adapter.userSoleRegister()
    adapter.register(RegisterItem(R.layout.layout_user_profile_card, MemberCardHolder::class.java))
    adapter.register(
      RegisterItem(
        R.layout.layout_view_coterie_feed,
        CoterieFeedViewHolder::class.java,
        itemClickListener,
        mapOf("in_coterie" to !identifier.isEmpty())
      )
    )
    adapter.attachTo(recyclerView)
    adapter.removeAllData()
    // A view made again (a pager rebuilding its pages) lists from the first page too.
    page = 1

    loadLikedTopics()
  }

  private fun likeTopic(topic: Topic) {
    topicViewModel.toggleLike(identifier, topic, true)
  }

  private fun unlikeTopic(topic: Topic) {
    topicViewModel.toggleLike(identifier, topic, false)
  }


  /**
   * For an open-area coterie the check is scoped to the topic's partition; when the topic or its
   * partition_id is null, it returns without sending a request. Otherwise the check covers the
   * whole space. Both callbacks cache the answer and then open the comments.
   */
  private fun checkCommentPermission(topic: Topic?) {

    val coterie = SingleCoterieCache.instance.getCoterie(identifier)
    if (coterie != null && coterie.isOpenArea()) {
      val nodeId = topic?.partition_id ?: return
      permissionViewModel.checkPermission(
          identifier,
          nodeId,
          Permissions.create_comment.name
      ) {
        permissionResponse = it
        openTopicComments(it, topic)
      }
    } else {
      permissionViewModel.checkPermission(
        identifier,
        name = Permissions.create_comment.name
      ) {
        permissionResponse = it
        openTopicComments(it, topic)
      }
    }

  }

  private var permissionResponse: GetPermissionByNameResponse? = null

  /**
   * Only checks that an answer exists; nothing inside the response is read here.
   */
  private fun openTopicComments(permissionResponse: GetPermissionByNameResponse?, topic: Topic?) {
    if (permissionResponse == null) return
    // A topic with 0 comments opens the quick comment dialog, while one with 3 comments opens the
    // detail screen focused on comments. For a null topic the comparison is false, and the
    // topic?.id ?: return below ends the call.
    if (topic?.comments_count == 0) {
      val fm = childFragmentManager
      val dialog = QuickCommentDialog.FACTORY.create()
      dialog.coterieId = identifier
      dialog.topic = topic
      dialog.show(fm, "dialog")

    } else {
      CoterieDetailActivity.Navigator.launch(
          requireActivity() as Activity, identifier, topic?.id ?: return, focus = true)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The toast appears only for a successful result whose request code is the publish request.
    if (resultCode == android.app.Activity.RESULT_OK && requestCode == RequestCodes.Codes.publishRequest()) {
      ToastUtils.show(R.string.publish_is_now.getString())
    }

  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser) {
      logDebug("AutoPlay", "${javaClass.name}  onResume")
      // Waits 500 ms on the main thread before starting autoplay, and recyclerView is null-checked
      // because the view may be gone by then. When the fragment is hidden, all GSY playback is
      // paused.
      GlobalScope.launch(Dispatchers.Main) {
        kotlinx.coroutines.delay(500)
        recyclerView?.let {
          autoPlayVideoHelper.playWhenFullyVisible(it)
        }
      }
    } else {
      logDebug("AutoPlay", "${javaClass.name}  onPause")
      GSYVideoManager.onPause()
    }
  }

  private fun loadLikedTopics() {
    val subscribe = topicViewModel.fetchTopicListLatest(
        page, identifier = identifier)
        .subscribe({
          // The server's meta.more flag decides whether more pages can be pulled. Each topic has
          // its comment area hidden.
          pullEnabled = it.meta.more
          it.topics.forEach { topic ->
            topic.favorite = identifier.isEmpty()
            topic.showComment = false
          }
          // Page 1 replaces the list through the diff callback and scrolls to the top; any later
          // page is appended. page grows only when topics arrive. For example, 20 topics on page 1
          // move it to 2, while an empty page leaves it unchanged, so the next load asks for the
          // same page.
          if (it.topics.isNotEmpty()) {
            if (page == 1) {
              adapter.refresh(0, it.topics, MixedDiffCallback::class.java)
              recyclerView.post {
                recyclerView.scrollToPosition(0)
              }
            } else {
              adapter.loadData(it.topics)
            }
            page++
          }
        }, {
          // The error handler only stops the spinner and clears the loading flag; it adds no
          // placeholder.
          findRefreshLayout(view?.parent)?.isRefreshing = false
          isLoadingPage = false
        }, {

          // Runs after the last onNext. The Empty placeholder, 450 dp tall, is added only when the
          // adapter holds no items at that point, for example when page 1 came back empty after
          // removeAllData.
          if (adapter.itemCount == 0) {
            val noDraftTip = Empty(R.drawable.icon_empty_topic, activity?.resString(R.string.empty_topic_like),
                activity?.dp2px(450F))
            adapter.loadData(noDraftTip)
          }

          findRefreshLayout(view?.parent)?.isRefreshing = false
          recyclerView.post {
            recyclerView.invalidateItemDecorations()
          }
          isLoadingPage = false
        })
    // The subscription is handed to autoDispose together with this fragment.
    subscribe.bindToFragmentLifecycle(this)
  }

  override fun onScrolled(recyclerView2: RecyclerView?, dx: Int, dy: Int) {
    super.onScrolled(recyclerView2, dx, dy)
    // Autoplay follows only real vertical movement. LabelOffset is posted on every call, even when
    // dy is 0.
    if (recyclerView2 != null && dy != 0) {
      autoPlayVideoHelper.onScrolled(recyclerView2)
    }
    EventBus.getDefault().post(LabelOffset(dy))
  }

  override fun onRefresh2() {
    // Marks a load as in progress; the flag is cleared by the error or completion handler in
    // loadLikedTopics.
    isLoadingPage = true
    loadLikedTopics()
  }

  // Walks up the view hierarchy to the nearest enclosing SwipeRefreshLayout
  private fun findRefreshLayout(parent: ViewParent?): SwipeRefreshLayout? {
    // Also returns null before the view is attached, because view?.parent is then null.
    if (parent == null) return null
    return parent as? SwipeRefreshLayout ?: findRefreshLayout(parent.parent)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun audioStateEvent(audioStateEvent: AudioStateEvent) {
    Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $audioStateEvent")
    // The host activity type picks which adapter helper is used: the detail helper inside
    // CoterieDetailActivity or DailySubjectActivity, and the feed helper anywhere else.
    if ((activity is CoterieDetailActivity || activity is DailySubjectActivity)) {
      adapter.detailAudio(audioStateEvent)
    } else {
      adapter.feedAudio(audioStateEvent)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun audioSpeedEvent(audioSpeedEvent: AudioSpeedEvent) {
    Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $audioSpeedEvent")
    if ((activity is CoterieDetailActivity || activity is DailySubjectActivity)) {
      adapter.detailAudioSpeed(audioSpeedEvent)
    } else {
      adapter.feedAudioSpeed(audioSpeedEvent)
    }
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  fun topicActionEvent(event: TopicOperationEvent) {
    Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
    // DELETE removes the row, then after 500 ms refreshes the item decorations and posts a
    // PlaceholderHolder. Notice and highlight changes use the one-argument topic update, while the
    // others merge one part of the topic through the matching Topic::bus function. Any other
    // operation changes no row.
    when (event.operation) {
      TopicOperation.DELETE -> {
        adapter.deleteTopic(event.topic) {
          recyclerView?.postDelayed({
            recyclerView?.invalidateItemDecorations()
          }, 500)
          EventBus.getDefault().post(PlaceholderHolder())
        }
      }
      TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE,
      TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE -> {
        adapter.refreshTopic(event.topic)
      }
      TopicOperation.LIKE, TopicOperation.UN_LIKE -> {
        adapter.updateTopic(event.topic, Topic::busLike)
      }
      TopicOperation.SHARE -> {
        adapter.updateTopic(event.topic, Topic::busShare)
      }
      TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> {
        adapter.updateTopic(event.topic, Topic::busFavorite)
      }

      TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> {
        adapter.updateTopic(event.topic, Topic::busComment)
      }
      TopicOperation.READ -> {
        adapter.updateTopic(event.topic, Topic::busRead)
      }
      TopicOperation.DELETE_NOTE_REMARK -> {
        adapter.updateTopic(event.topic, Topic::busRemark)
      }
      TopicOperation.NOTE_HIGHLIGHT -> {
        adapter.refreshTopic(event.topic)
      }
      TopicOperation.NOTE_UN_HIGHLIGHT -> {
        adapter.refreshTopic(event.topic)
      }
      TopicOperation.UPDATE_LABEL -> {
        adapter.updateTopic(event.topic, Topic::busLabel)
      }
      else -> {
      }
    }
    // After LIKE or ADD_COMMENT on the topic in the last adapter position, the list is scrolled
    // down 200 px after 500 ms. UN_LIKE and the other comment operations never trigger this
    // scroll.
    if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
      val msg: Topic? =
          adapter.list.filterIsInstance<Topic>().firstOrNull { it.id == event.topic.id }
      if (msg != null && adapter.getDataIndex(msg) == adapter.itemCount - 1) {
        recyclerView?.postDelayed({
          recyclerView?.smoothScrollBy(0, 200)
        }, 500)
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: UploadEvent) {
    // On a successful upload, the int stored under the event's identifier (or under an empty key)
    // is set to 0, and the uploaded topic replaces its row.
    if (event.upload == UpLoad.succeed) {
      activity?.putInt(event.identifier ?: "", 0)
      event.topic?.let {
        replaceTopic(it)
      }
    }
  }

  /**
   * Every Empty placeholder is removed first, even when no row matches. If several rows share the
   * new topic's id, the last one's index wins. If no row matches, the topic is not added to the
   * list.
   */
  private fun replaceTopic(topic: Topic?) {
    topic?.let { new ->
      adapter.list.filterIsInstance<Empty>().forEach {
        adapter.removeData(it)
      }
      val item = adapter.list.filterIsInstance<Topic>().filter { it.id == new.id }
      var index = -1
      item.forEach {
        index = adapter.list.indexOf(it)
      }
      if (index != -1) {
        adapter.replaceData(index, new)
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
