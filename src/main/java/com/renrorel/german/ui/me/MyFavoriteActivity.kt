/*
 * Shows a paged, pull-to-refresh feed of favorited topics built on BaseTopicActivity's adapter and
 * paging state. It keeps that feed in step with topic changes posted on the event bus, updating or
 * removing the matching topics. It observes ParseVideoViewModel's LiveData and opens a full-screen
 * player for a parsed video, or shows a toast if parsing fails. Each result or error is cleared
 * back to null once handled.
 */
package com.renrorel.german.ui.me

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.event.EventHub as MessageBus
import kotlinx.android.synthetic.main.activity_my_favorite.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.link.RegisterItem
import com.renrorel.german.model.Topic

class MyFavoriteActivity : BaseTopicActivity() {

    companion object {}

    override fun onPause() {
        super.onPause()
        // Posts the "html_loading" event with 0 whenever the activity leaves the foreground.
        MessageBus.post("html_loading", 0)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_favorite)
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        midTitle.text = getResString(R.string.my_favorite)
        refresh.setColorSchemeColors(getResColor(R.color.colorAccent))
        recyclerView.addOnScrollListener(loadMoreListener)
        // swallow touches on the list while a refresh is running
        recyclerView.setOnTouchListener { _, _ ->
            refresh.isRefreshing
        }
        // Holders must be registered before attachTo so that feed rows can be bound once the first
        // page arrives.
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, CoterieFeedViewHolder::class.java))
        adapter.attachTo(recyclerView)
        refresh.setOnRefreshListener {
            // Resets paging so that the reload starts from the first page.
            pageIndex = 1
            loadFavorites()
        }
        loadFavorites()
        // Scoped to this activity through ViewModelProvider, so it is the same instance other code
        // in the activity would get.
        val parseViewModel by lazy {
            ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        }
        parseViewModel.parseError.observe(this, Observer<String> { url ->
            url ?: return@Observer
            ToastUtils.show(getResString(R.string.video_play_failed))
            // Resetting to null stops a re-attached observer from receiving the last error again,
            // because LiveData delivers its current value to new observers; the null check above
            // skips that reset value.
            parseViewModel.parseError.value = null
        })
        parseViewModel.parseResult.observe(this, Observer<Pair<String, ParseHtmlVideoResponse>?> { result ->
            result ?: return@Observer
            val first = result.first
            val second = result.second


            // Carries the parsed headers, stream URL and cover to the player alongside the first
            // element of the pair.
            val video = AttachmentVideo().also { video ->
                video.headers = second.headers
                video.url = second.videoUrl
                video.cover_url = second.cover
            }

            VideoFullActivity.start(this, first, second.videoUrl, VideoFullActivity.parsedVideoType(), video)
            // Cleared for the same reason as the error, so the player is not reopened when the
            // observer re-attaches.
            parseViewModel.parseResult.value = null
        })
    }

    override fun onPageStarted(): RecyclerView {
        return recyclerView
    }

    /**
     * Delivered on the main thread, because it changes the adapter and the RecyclerView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(event: TopicAction) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperation2Event $event")
        when (event.operation) {
            // Both LIKE and UN_LIKE go through busLike, which applies the event's topic state to
            // the matching item.
            TopicOperation.LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.ADD_COMMENT,
            TopicOperation.UPDATE_COMMENT,
            TopicOperation.DELETE_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopic(event.topic, Topic::busRemark)
            TopicOperation.DELETE, TopicOperation.UN_FAVORITE -> adapter.deleteTopic(event.topic) {
                // Posted so that item decorations are recomputed after the removal has been
                // applied to the list.
                recyclerView.post {
                    recyclerView.invalidateItemDecorations()
                }
            }
            else -> {
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Sets the loading flag before reloading, as the refresh path does not.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        loadFavorites()
    }

    private fun loadFavorites() {}
}
