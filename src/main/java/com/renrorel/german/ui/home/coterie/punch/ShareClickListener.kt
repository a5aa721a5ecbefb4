/*
 * On click, builds a share image for the current topic's space and shares it to WeChat as a
 * mini-program card. Glide loads the image from a URL template filled with the theme element color
 * and the title, then hands the bitmap to a handler. The handler compresses the bitmap on the IO
 * dispatcher. It then returns to the activity's lifecycle scope context to build the invitation
 * path and card title and pass ShareData to ShareDispatcher. Nothing happens when the topic or its
 * space is null.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.escapeHtml
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isDarkMode
import com.renrorel.german.extension.toHexColor
import com.renrorel.german.extension.truncate
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.SharePunch
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.compressBitmapToBytes
import com.bumptech.glide.Glide as GlideApp
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 打卡分享：按标题生成分享图片，再以微信小程序卡片分享至微信
 */
internal class ShareClickListener(private val activity: PunchNoteShareActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        getTopic(activity)?.space?.let {
            // Dark mode picks element_color_dark; a missing theme color gives an empty string in
            // either mode.
            val elementColor = if (activity.isDarkMode()) {
                it.theme_color?.element_color_dark ?: ""
            } else {
                it.theme_color?.element_color ?: ""
            }
            //主题
            val title = getSpaceActivity(activity)?.subject?.subjectTitle.run {
                this ?: (getSpaceActivity(activity)?.title ?: "")
            }
            val activityId = getSpaceActivity(activity)?.id

            val bitmapHandler: (Bitmap) -> Unit = { bitmap ->
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // Compression runs on the IO dispatcher rather than the main thread.
                    val thumb = bitmap.compressBitmapToBytes(120)

                    // 回到页面的协程上下文中发起分享
                    withContext(activity.lifecycleScope.coroutineContext) {
                        val url = String.format(
                            AppUrlConfig.wxMiniCirclePath, it.identifier +
                                    "&invitation_activity_id=" + activityId +
                                    "&check_in_inviter_id=" + SessionStore.user?.id +
                                    "&check_in_invitation_date=" + TimeFormatUtils.formatYmdDash(
                                System.currentTimeMillis()
                            ) +
                                    if (SingleCoterieCache.getCoterie(it.identifier)?.isOpenArea() == true){
                                        // partition_id is appended only when the coterie is an
                                        // open area and the topic's partition id is non-empty;
                                        // otherwise nothing is added.
                                        if (getTopic(activity)?.partition_id.isNullOrEmpty()) "" else "&partition_id=" + getTopic(activity)?.partition_id
                                    }else ""
                        )

                        // Shadows the outer title: this one is the card caption with the user's
                        // nickname truncated to 10, while the outer one went into the image.
                        val title =
                            String.format(
                                string(activity, R.string.reminder_you_punch),
                                SingleCoterieCache.getCoterie(it.identifier)?.me?.nickname?.truncate(10)
                            )
                        val sharePunch = SharePunch(title, thumb, url)
                        // Holds the activity weakly so the dispatcher does not keep it alive.
                        val dispatcher = ShareDispatcher(WeakReference<Activity>(activity))
                        val data = ShareData(
                            ShareTo.WECHAT.name,
                            ShareType.MINI_PROGRAM.name,
                            sharePunch = sharePunch
                        )

                        data.identifier = it.identifier
                        dispatcher.share(data)
                    }
                }
            }

            val target = object : SimpleTarget<Bitmap>() {
                // Only the ready callback is overridden, so sharing starts only after a bitmap
                // loads.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    bitmapHandler(resource)
                }
            }

            // Titles over 10 characters are split across two placeholders: a 14-character title
            // gives text1 its first 10 characters and text2 the last 4, with text2 passed through
            // truncate(9).
            if (title.length > 10) {
                val text1 = title.substring(0, 10)
                val text2 = title.substring(10)
                val url = AppUrlConfig.noticeOtherPunchUrl
                    .replace("1-red", elementColor.toHexColor())
                    .replace("text1", text1.escapeHtml())
                    .replace("text2", text2.truncate(9).escapeHtml())

                GlideApp.with(activity)
                    .asBitmap()
                    .load(url)
                    .skipMemoryCache(true)
                    .into(target)

            } else {
                val text1 = title
                // Titles of 10 characters or fewer use the single-text template.
                val url = AppUrlConfig.noticeOtherPunchUrl1
                    .replace("1-red", elementColor.toHexColor())
                    .replace("text1", text1.escapeHtml())

                GlideApp.with(activity)
                    .asBitmap()
                    .load(url)
                    .into(target)
            }
        }
    }

}
