/*
 * Sizes a feed video card to a 16:9 box whose width depends on the hosting activity, then
 * configures the player in bindData and, for reviewed non-preview items, resolves a play URL.
 * loadPlayUrl keeps a JSON list of VideoURLCache entries in string storage under "videoURLCaches".
 * It reuses an unexpired entry for the video id, or else fetches a fresh address through the
 * activity's PlayAddressViewModel, stores it and hands it to setUpPlayer.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.VideoURLCache
import com.renrorel.german.network.viewmodel.PlayAddressViewModel as AttachmentViewModel
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.werb.library.MoreViewHolder
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NavigationHostWithSpinActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import kotlinx.android.synthetic.main.layout_feed_auto_video.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_feed_auto_video)
class AutoVideoHolder(containerView: View) : MoreViewHolder<AttachmentVideo>(containerView) {

    private val context = containerView.context
    /**
     * The cast assumes the holder lives in an AppCompatActivity. Because the ViewModel is scoped
     * to that activity, every holder on the screen shares one instance.
     */
    private val attachmentViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(AttachmentViewModel::class.java) }

    @MoreInject("identifier")
    private var identifier: String = ""

    /**
     * Width of the card for each host screen. Activities not listed keep a 40dp total margin, and
     * the listed full-width hosts get the whole screen width.
     */
    private val itemWidth: Int = when (context) {
        is NewCoteriePreviewActivity -> context.screenWidth() - context.dp2px(6f)
        is CoterieInfoDetailActivity, is MemberDetailActivity -> context.screenWidth() - context.dp2px(16f)
        is CoterieDetailActivity, is DailySubjectActivity, is NavigationHostActivity, is NavigationHostWithSpinActivity -> context.screenWidth()
        else -> context.screenWidth() - context.dp2px(40f)
    }

    /**
     * Applies the 16:9 size once at creation. bindData may override it later for detail items or
     * for some hosts.
     */
    init {
        containerView.layoutParams.apply {
            width = itemWidth
            // Integer division runs first, so the height is rounded down to a multiple of 9. For
            // example, a width of 1080 gives 1080/16 = 67, then 67*9 = 603 rather than 607.
            height = (width / 16 * 9)
        }
    }

    override fun bindData(data: AttachmentVideo, payloads: List<Any>) {
        logDebug(TAG, "identifier=$identifier")
        // Detail items get 20dp side padding and the window background. Only the width is reset
        // here, so the height keeps the value set in init.
        if (data.isDetail) {
            val lp = containerView.layoutParams
            containerView.setPadding(context.dp2px(20f), 0, context.dp2px(20f), 0)
            lp.width = itemWidth
            containerView.setBackgroundColor(MyApp.instance.color(R.color.colorWindowBg))
        } else {
            // In these two hosts a non-detail card is resized to screen width minus 40dp,
            // replacing the width chosen by itemWidth.
            when (context) {
                is DailySubjectActivity, is NewCoteriePreviewActivity -> {
                    containerView.layoutParams.apply {
                        width = context.screenWidth() - context.dp2px(40f)
                        height = (width / 16 * 9)
                    }
                }
            }
        }
        video_player.setProgressColor(identifier)
        video_player.bindAttachmentVideo(data)
        video_player.titleTextView.visibility = View.GONE
        video_player.backButton.visibility = View.GONE
        // The tag and feed position identify this player within the list, so playback can be tied
        // to this card's position.
        video_player.setPlayTag(TAG)
        video_player.setPlayPosition(data.feed_position)
        video_player.setReleaseWhenLossAudio(false)
        video_player.setAutoFullWithSize(false)
        video_player.setIsTouchWiget(false)
        // A null review flag counts as passed. Only an explicit false blocks loading.
        val reviewed = data.pass ?: true
        if (!data.isPreview && reviewed) loadPlayUrl(data)
    }

    /**
     * Resolves a playable URL for the video. A cached URL is used directly if its expiry lies in
     * the future. Otherwise the address is fetched, appended to the cache list, the whole list is
     * written back as JSON, and the player is set up from the callback.
     */
    private fun loadPlayUrl(video: AttachmentVideo) {
        var videoURLCaches: MutableList<VideoURLCache> = mutableListOf()
        val gson = Gson()
        // The cache is one JSON string shared across all cards. A missing or empty value leaves
        // the list empty.
        val videoUrlCachesStr = context.getString("videoURLCaches", "")
        if (!videoUrlCachesStr.isNullOrEmpty()) {
            videoURLCaches = gson.fromJson(videoUrlCachesStr, VideoURLCacheListType().type)
        }

        if (videoURLCaches.size == 0) {
            // local cache size = 0 then load video url by network and save to cache
            attachmentViewModel.getPlayAddress(video.video_id, {
                "size == 0 getVideoUrl success !!".logErrorDefaultTag()
                // authTimeout is scaled from seconds to milliseconds and added to the current
                // time. For example, 3600 makes the entry expire one hour from now.
                val timeOut = it.authTimeout * 1000 + System.currentTimeMillis()
                val playInfo = it.playInfoList?.playInfo
                if (!playInfo.isNullOrEmpty()) {
                    // Only the first play-info entry is used. A null URL leaves the player without
                    // a source.
                    val videoURL = playInfo[0].playURL
                    videoURL?.let { url ->
                        videoURLCaches.add(VideoURLCache(video.video_id, url, timeOut))
                        context.putString("videoURLCaches", gson.toJson(videoURLCaches))
                        setUpPlayer(videoURL)
                    }
                }
            })
        } else {
            // local cache size != 0 then check whether the local video url is out of time
            for (i in 0 until videoURLCaches.size) {
                // Scans for the entry matching this video id. Either outcome returns, so at most
                // one matching entry is handled.
                if (videoURLCaches[i].id == video.video_id) {
                    // A positive remaining time means the cached URL has not expired yet.
                    if (videoURLCaches[i].timeOut - System.currentTimeMillis() > 0) {
                        // no out of time
                        "has cache and getVideoUrl from local cache success !!".logErrorDefaultTag()
                        setUpPlayer(videoURLCaches[i].url)
                        return
                    } else {
                        // out of time
                        videoURLCaches.remove(videoURLCaches[i])
                        attachmentViewModel.getPlayAddress(video.video_id, {
                            "has cache and getVideoUrl from internet success !!".logErrorDefaultTag()
                            val timeOut = it.authTimeout * 1000 + System.currentTimeMillis()
                            val playInfo = it.playInfoList?.playInfo
                            if (!playInfo.isNullOrEmpty()) {
                                val videoURL = playInfo[0].playURL
                                videoURL?.let { url ->
                                    videoURLCaches.add(VideoURLCache(video.video_id, url, timeOut))
                                    context.putString("videoURLCaches", gson.toJson(videoURLCaches))
                                    setUpPlayer(videoURL)
                                }
                            }
                        })
                        // Returning here stops the loop right after the list was modified and
                        // skips the not-found fetch below.
                        return
                    }
                }
            }

            // The url was not found in the local store
            attachmentViewModel.getPlayAddress(video.video_id, {
                "no cache getVideoUrl from internet success !!".logErrorDefaultTag()
                // Same fetch-and-store steps as above, used when no entry matches this id.
                val timeOut = it.authTimeout * 1000 + System.currentTimeMillis()
                val playInfo = it.playInfoList?.playInfo
                if (!playInfo.isNullOrEmpty()) {
                    val videoURL = playInfo[0].playURL
                    videoURL?.let { url ->
                        videoURLCaches.add(VideoURLCache(video.video_id, url, timeOut))
                        context.putString("videoURLCaches", gson.toJson(videoURLCaches))
                        // Only this branch also stores the resolved URL on the video model.
                        video.url = url
                        setUpPlayer(videoURL)
                    }
                }
            })
        }
    }

    /**
     * Records the URL on the player, then prepares it for playback with no title and no extra
     * headers.
     */
    private fun setUpPlayer(videoURL: String) {
        video_player.setAttachmentUrl(videoURL)
        video_player.setUp(videoURL, true, null, null, "")
    }

    companion object {
        private const val TAG = "AutoVideoHolder"
    }
}
