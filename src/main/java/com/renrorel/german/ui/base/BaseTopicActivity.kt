/*
 * Serves as the base for screens that show topics in a MoreAdapter list: it starts list videos
 * from lifecycle callbacks and scrolling, and applies EventBus events to the adapter's items. The
 * list is found lazily through four getters that subclasses may override. onResume and
 * onPostResume start play after a delay, onPause cancels the pending onPostResume job and pauses
 * video, and onDestroy releases it. The event handlers branch on the concrete subclass, so the
 * same event may update a screen's adapter in different ways.
 */
package com.renrorel.german.ui.base

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.addNoteRemark
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busFavorite
import com.renrorel.german.extension.busLabel
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRead
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.busShare
import com.renrorel.german.extension.deleteNotice
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.detailAudioSpeed
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.feedAudioSpeed
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.replaceTopic
import com.renrorel.german.extension.subjectAudio
import com.renrorel.german.extension.subjectAudioSpeed
import com.renrorel.german.extension.updateNoteRemark
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Topic
import com.renrorel.german.model.event.PunchScoreType
import com.renrorel.german.model.event.RemarkPunchEvent
import com.renrorel.german.model.event.TopicEvent
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.video.VideoAutoPlayer as AutoPlayVideoHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseTopicActivity : AppBaseActivity() {

    /**
     * Every event handler reads and changes this one adapter, and the autoplay helper is built
     * over it too.
     */
    val adapter = MoreAdapter()

    /*
     * The list whose videos play by themselves; the screens name its getter in their own ways.
     */
    open fun onPageStarted(): RecyclerView? = null
    open fun recyclerView(): RecyclerView? = null
    open fun getRecyclerView(): RecyclerView? = null
    open fun provideRecyclerView(): RecyclerView? = null
    /**
     * The getters are tried in this order and the first non-null list wins. The lazy result is
     * stored on first access, null included, so a subclass must have its list ready before the
     * first onResume coroutine runs.
     */
    private val mRecyclerView by lazy { onPageStarted() ?: recyclerView() ?: getRecyclerView() ?: provideRecyclerView() }
    private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }
    /**
     * Only the onPostResume job is kept here, so that onPause or a later onPostResume can cancel
     * it.
     */
    private var postResumeJob: Job? = null

    override fun onResume() {
        super.onResume()
        logDebug("AutoPlay", "${javaClass.name} onResume")
        // Launching on Dispatchers.Main queues the block behind the current main-thread work, so
        // playWhenCentered runs after onResume has returned.
        GlobalScope.launch(Dispatchers.Main) {
            delay(0)
            mRecyclerView?.let { autoPlayVideoHelper.playWhenCentered(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        logDebug("AutoPlay", "${javaClass.name}  onPause")
        // A pending delayed scroll check must not fire while the screen is paused.
        postResumeJob?.cancel()
        GSYVideoManager.onPause()
    }

    // 第一个视频自动播放  rv刚进入不会触发播放
    override fun onPostResume() {
        super.onPostResume()
        // The existing note says a list that has just opened does not start its first video. This
        // retries 1.5 s later, and unlike the onResume block it is cancelled in onPause if the user
        // leaves first.
        postResumeJob?.cancel()
        postResumeJob = GlobalScope.launch(Dispatchers.Main) {
            delay(1500)
            mRecyclerView?.let { autoPlayVideoHelper.onScrolled(it) }
        }
    }

    /**
     * Only vertical movement updates autoplay. A purely horizontal scroll has dy 0 and is ignored.
     */
    override fun onScrolledBy(rv: RecyclerView, dx: Int, dy: Int) {
        super.onScrolledBy(rv, dx, dy)
        if (rv != null && dy != 0) {
            autoPlayVideoHelper.onScrolled(rv)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each fragment that is currently added gets the result too, after this activity has
        // handled it. Detached fragments are skipped.
        supportFragmentManager.fragments.forEach {
            if (it.isAdded) it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // When backFromWindowFull reports true, the back press is consumed and the activity stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        // releaseAllVideos runs before super.onDestroy, while the activity is still alive.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioState2Event(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioState2Event $event")
        // The handler is picked by subclass. CoterieDetailActivity and MemberDetailActivity share
        // the detail handler, DailySubjectActivity uses the subject handler, and every other
        // screen falls back to the feed handler.
        when (this) {
            is CoterieDetailActivity, is MemberDetailActivity -> {
                adapter.detailAudio(event)
            }
            is DailySubjectActivity -> adapter.subjectAudio(event)
            else -> adapter.feedAudio(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        when (this) {
            is CoterieDetailActivity, is MemberDetailActivity -> {
                adapter.detailAudioSpeed(event)
            }
            is DailySubjectActivity -> adapter.subjectAudioSpeed(event)
            else -> adapter.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchScoreEvent(event: RemarkPunchEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchScoreEvent $event")
        // Only ADD and UPDATE change the adapter. Any other punch score type is ignored.
        when(event.punchScoreType){
            PunchScoreType.ADD -> {
                adapter.addNoteRemark(event.remarkModel, event.topicId)
            }
            PunchScoreType.UPDATE -> {
                adapter.updateNoteRemark(event.remarkModel, event.topicId)
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchNoteEvent(event: TopicEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchNoteEvent $event")
        // On the detail screen the smart-cast this takes the new topic through its own topic
        // property. Other screens replace the matching item in the adapter.
        if (this is CoterieDetailActivity) {
            topic = event.topic
        } else {
            adapter.replaceTopic(event.topic)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent(event: TopicAction) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        when (event.operation) {
            TopicOperation.DELETE -> {
                // The notice entry is removed before the topic itself. The callback posts
                // invalidateItemDecorations to the next main-loop pass, so decorations are worked
                // out again for the shifted positions.
                adapter.deleteNotice(event.topic)
                adapter.deleteTopic(event.topic) {
                    mRecyclerView?.post {
                        mRecyclerView?.invalidateItemDecorations()
                    }
                }
            }
            TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE, TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE -> {
                // refreshTopic is updateTopic imported under another name, so this calls the
                // one-argument overload that passes the whole topic.
                adapter.refreshTopic(event.topic)
            }

            // The two-argument overload takes a Topic member reference. Like and unlike share
            // busLike, just as favorite and unfavorite share busFavorite.
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)

            TopicOperation.SHARE -> adapter.updateTopic(event.topic, Topic::busShare)

            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)

            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)

            TopicOperation.READ -> adapter.updateTopic(event.topic, Topic::busRead)

            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopic(event.topic, Topic::busRemark)
            }

            TopicOperation.NOTE_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)

                // On a label screen, a topic that is un-highlighted and no longer displayed is
                // removed with an empty callback, so item decorations are not refreshed.
                if (this is NormalLabelTopicActivity && !event.topic.display) {
                    adapter.deleteTopic(event.topic) {}
                }
            }

            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopic(event.topic, Topic::busLabel)
            }
            else -> {
            }
        }

        // When the updated topic is the last item, scroll a little so the change stays visible
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            // Only LIKE and ADD_COMMENT get here. Unlike, comment update and comment delete do not
            // scroll.
            val item = adapter.list.filterIsInstance<Topic>()
                .firstOrNull { it.id == event.topic.id }
            // If no Topic in the list has the event's id, the handler stops here. This is its last
            // step, so nothing else is skipped.
            item ?: return

            val index = adapter.getDataIndex(item)
            // With 10 items and the matched topic at index 9, the index equals itemCount - 1, so
            // the list scrolls 200 px after 500 ms, once the adapter change has had time to lay
            // out.
            if (index == adapter.itemCount - 1) {
                mRecyclerView?.postDelayed({
                    mRecyclerView?.smoothScrollBy(0, 200)
                }, 500)
            }
        }
    }
}
