/*
 * Shows one video attachment as a square, rounded thumbnail and opens it full screen when tapped.
 * The holder sizes itself once when built, and bindData chooses between the cover and a
 * placeholder and sets or clears the tap handler. A tap runs loadVideoUrl, which keeps a JSON list
 * of play URLs with expiry times under "videoURLCaches". It reuses a stored URL while enough time
 * remains; otherwise it asks the shared view model for a fresh address, saves it and launches
 * VideoFullActivity.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.VideoURLCache
import com.renrorel.german.network.viewmodel.PlayAddressViewModel as AttachmentViewModel
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.werb.glideman.RoundTransformation

class AttachmentVideoHolder(containerView: View) : MoreViewHolder<AttachmentVideo>(containerView) {
    private val context: Context = containerView.context
    @MoreInject("identifier")
    var identifier = ""
        private set

    /**
     * Created lazily on the first tap and scoped to the hosting activity, so holders on one screen
     * share an instance; the view's context must be an AppCompatActivity or the cast throws.
     */
    private val attachmentViewModel: AttachmentViewModel by lazy { ViewModelProvider(context as AppCompatActivity).get(AttachmentViewModel::class.java) }

    private val cardWidth = screenWidth(context) - dp2px(context, 40f)
    init {
        // Three cells and two 8dp gaps fill the card width of screen width less 40dp. At 3px per
        // dp on a 1080px screen, cardWidth is 960 and each side is (960 - 48) / 3 = 304px; equal
        // width and height make the cell square.
        val imageWidth = (cardWidth - 2 * dp2px(context, 8f)) / 3
        containerView.layoutParams.apply {
            width = imageWidth
            height = imageWidth
        }
    }


    override fun bindData(data: AttachmentVideo, payloads: List<Any>) {
        logDebug("CoterieFeedVideoHolder", "bindData identifier=" + identifier)
        val video = data
        // A missing pass flag counts as passed, so only an explicit false shows the placeholder.
        val pass = video.pass ?: true
        if (!pass) {
            containerView.findViewById<AppCompatImageView>(R.id.play).setVisible(false)
            GlideLoader.load(containerView.findViewById<AppCompatImageView>(R.id.image))
                    .load(AppUrlConfig.badVideoImgSmall)
                    .transform(*arrayOf(CenterCrop(), RoundTransformation(2.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(0.3f)
                    .dontAnimate()
                    .into(containerView.findViewById<AppCompatImageView>(R.id.image))
        } else {
            containerView.findViewById<AppCompatImageView>(R.id.play).setVisible(true)
            // The resize suffix comes from the cell width set in init and the video's own width
            // and height.
            GlideLoader.load(containerView.findViewById<AppCompatImageView>(R.id.image))
                    .load(data.cover_url + ImageUrlUtils.ossResizeSuffixCapped(containerView.layoutParams.width, data.width, data.height)).
                    transform(*arrayOf(CenterCrop(), RoundTransformation(2.0f)))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(0.3f)
                    .dontAnimate()
                    .into(containerView.findViewById<AppCompatImageView>(R.id.image))

        }

        val viewData = data
        // Recycled holders keep old listeners, so the else branch clears the handler; only passed,
        // non-preview items open the player.
        if (pass && !viewData.isPreview) {
            containerView.findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                loadVideoUrl(viewData)
            }
        } else {
            containerView.findViewById<AppCompatImageView>(R.id.image).setOnClickListener(null)
        }
    }

    /**
     * Carries the full List<VideoURLCache> type to Gson, which cannot see generic arguments at
     * runtime.
     */
    class VideoUrlListToken : TypeToken<List<VideoURLCache>>()

    /**
     * Each network path launches the player and updates the cache only if the response has a
     * non-empty playInfo list whose first entry has a non-null playURL; otherwise the tap has no
     * visible effect.
     */
    private fun loadVideoUrl(data: AttachmentVideo) {
        val videoData = data
        val gson = Gson()
        val videoUrlList = context.getString("videoURLCaches", "")
        val listVideoUrls = if (videoUrlList.isNullOrEmpty()) {
            arrayListOf<VideoURLCache>()
        } else {
            // Gson builds an ArrayList for a List type, so this cast lets the code below add and
            // remove entries.
            gson.fromJson(videoUrlList, VideoUrlListToken().type) as MutableList<VideoURLCache>
        }

        /**
         * With nothing cached, the scan is skipped; this branch does the same work as the
         * not-found path at the end.
         */
        if (listVideoUrls.size == 0) {
            // first loading
            attachmentViewModel.getPlayAddress(data.video_id) {
                "size == 0 getVideoUrl success !!".logErrorDefaultTag()
                // authTimeout is scaled by 1000 to match currentTimeMillis, so it is read as
                // seconds. For example, authTimeout 3600 at time T stores T + 3,600,000.
                val validDate = System.currentTimeMillis() + it.authTimeout * 1000
                it.playInfoList?.let { infoList ->
                    infoList.playInfo?.let { playInfo->
                        if (playInfo.isNotEmpty()){
                            val playUrl = playInfo[0].playURL
                            playUrl?.let { url ->
                                listVideoUrls.add(VideoURLCache(videoData.video_id, url, validDate))
                                // The whole list, new entry included, is rewritten under the same
                                // key before the launch.
                                val json = gson.toJson(listVideoUrls)
                                putString(context, "videoURLCaches", json)
                                VideoFullActivity.launcher.launch(context as Activity, identifier, url, VideoFullActivity.launcher.comeFrom(), data)
                            }
                        }
                    }
                }
            }
            return
        }

        /**
         * Entries are matched by video_id, and the first match decides the outcome and returns, so
         * later entries with the same id are never read.
         */
        for (i in 0 until listVideoUrls.size) {
            if (listVideoUrls[i].id == data.video_id) {
                // Cache exists
                val diffTime = listVideoUrls[i].timeOut - System.currentTimeMillis()
                // diffTime is the milliseconds left before the stored expiry; the stored URL is
                // reused only while more than 3,590,000 ms remain.
                if (diffTime > 3590000) {
                    // The time is not exceeded
                    "has cache and getVideoUrl from local cache success !!".logErrorDefaultTag()
                    VideoFullActivity.launcher.launch(context as Activity, identifier, listVideoUrls[i].url, VideoFullActivity.launcher.comeFrom(), data)
                    return
                } else {
                    // Time exceeded, rerequest and replace old cache
                    listVideoUrls.remove(listVideoUrls[i])
                    // The stale entry has already left the in-memory list, so the saved JSON holds
                    // only the fresh URL; returning right after stops the loop from indexing past
                    // the removal.
                    attachmentViewModel.getPlayAddress(data.video_id) {
                        "has cache and getVideoUrl from internet success !!".logErrorDefaultTag()
                        val validDate = System.currentTimeMillis() + it.authTimeout * 1000
                        it.playInfoList?.let { infoList ->
                            infoList.playInfo?.let { playInfo->
                                if (playInfo.isNotEmpty()){
                                    val playUrl = playInfo[0].playURL
                                    playUrl?.let {url ->
                                        listVideoUrls.add(VideoURLCache(videoData.video_id, url, validDate))
                                        val json = gson.toJson(listVideoUrls)
                                        putString(context, "videoURLCaches", json)
                                        VideoFullActivity.launcher.launch(context as Activity, identifier, url, VideoFullActivity.launcher.comeFrom(), data)
                                    }
                                }
                            }
                        }
                    }
                    return
                }
            }
        }

        // Cache not exists
        attachmentViewModel.getPlayAddress(data.video_id) {
            "no cache getVideoUrl from internet success !!".logErrorDefaultTag()
            // No entry for this video_id, so fetch, append and save as in the empty-cache case.
            val validDate = System.currentTimeMillis() + it.authTimeout * 1000
            it.playInfoList?.let { infoList ->
                infoList.playInfo?.let { playInfo->
                    if (playInfo.isNotEmpty()){
                        val playUrl = playInfo[0].playURL
                        playUrl?.let {url ->
                            listVideoUrls.add(VideoURLCache(videoData.video_id, url, validDate))
                            val json = gson.toJson(listVideoUrls)
                            putString(context, "videoURLCaches", json)
                            VideoFullActivity.launcher.launch(context as Activity, identifier, url, VideoFullActivity.launcher.comeFrom(), data)
                        }
                    }
                }
            }
        }

    }
}
