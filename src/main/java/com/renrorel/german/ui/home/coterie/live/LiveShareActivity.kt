/*
 * Base for live screens that fetches a live session's share data and hands it to the share target
 * the user picks. shareLive asks liveViewModel for a ShareLiveResponse, adds a share marker to its
 * link, stores it in shareInfo and shows the target dialog with this activity as its listener.
 * onShareSelected then reads shareInfo and builds a different payload for each ShareTo target.
 * Because of this, shareInfo must be set by a completed fetch before any selection is handled. The
 * handling runs in the view model's scope, and work that waits on image loading is moved into
 * GlobalScope coroutines.
 */
package com.renrorel.german.ui.home.coterie.live

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string as stringOf
import com.renrorel.german.im.presentation.model.LiveMessage
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.share.ShareCommon
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.home.coterie.live.dispatchWith as dispatch
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.live.data.ShareLiveResponse
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.utils.qq.QQShareLink
import com.renrorel.german.utils.qq.QQShareType
import com.renrorel.german.utils.wx.ShareLink
import com.renrorel.german.utils.wx.WXShareType
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.ShareTopicDialog.ShareGroupFilter.ShareItem
import com.renrorel.german.widget.ShareTopicDialog.ShareGroupFilter.ShareItemClickListener
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.german.widget.share.ShareToXActivity
import com.werb.azure.Azure
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class LiveShareActivity : AppBaseActivity(), ShareItemClickListener {
    /**
     * Scoped to this activity; its viewModelScope also hosts the coroutine that handles each
     * selected share target.
     */
    internal val liveViewModel by lazy {
        ViewModelProvider(this).get(LiveViewModel2::class.java)
    }
    /**
     * Created once on first use and reused by every later shareLive call, so the same dialog is
     * shown again each time.
     */
    private val shareLiveDialog by lazy {
        ShareTopicDialog(this, ShareDispatcher().getPosterShareTargets(), false)
    }

    /**
     * Null when the launching intent has no "identifier" extra; it is passed as the room id of the
     * IM share message.
     */
    internal val identifier by lazy {
        intent.getStringExtra("identifier")
    }
    /**
     * Assigned only inside the fetchShareLiveInfo callback and replaced on each fetch;
     * onShareSelected reads it.
     */
    private lateinit var shareInfo: ShareLiveResponse
    lateinit var liveId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so liveId is initialised once onCreate has run.
        liveId = intent.getStringExtra("liveId") ?: ""
    }

    val onClickListener = View.OnClickListener {
        shareLive()
    }
    /**
     * Returns the same onClickListener instance on every read.
     */
    val shareLiveListener get() = onClickListener

    fun shareLive() {
        liveViewModel.fetchShareLiveInfo(liveId) {
            shareInfo = it
            // A link ending in "?id=7" becomes "?id=7&share=uvwshare". A link that already
            // contains the marker is left as it is, so the marker is never doubled.
            val shareUrlBuilder = StringBuilder(shareInfo.link)
            // Mark the link as shared, unless it already carries the marker
            if (!shareUrlBuilder.toString().contains("share=uvwshare")) {
                shareUrlBuilder.append("&share=uvwshare")
            }
            shareInfo.link = shareUrlBuilder.toString()
            shareLiveDialog.show()
            // The listener is registered on every fetch, so selections on the reused dialog always
            // reach this activity.
            shareLiveDialog.setListener(this@LiveShareActivity)
        }
    }

    override fun onShareSelected(data: ShareItem) {
        liveViewModel.viewModelScope.launch {
            // The dialog is closed before any target work starts.
            shareLiveDialog.dismiss()

            val shareTo = data.shareTo
            when (shareTo) {
                ShareTo.WECHAT.name -> {
                    // loadIconBytes blocks while the Glide future completes, so the WeChat payload
                    // is built inside a GlobalScope coroutine rather than in this one.
                    GlobalScope.launch {
                        ShareCommon(data.shareTo).dispatch() {
                            wxShareLink = (
                                ShareLink(
                                    shareInfo.link,
                                    shareInfo.title,
                                    shareInfo.desc,
                                    loadIconBytes(shareInfo.imageUrl),
                                    WXShareType.WXSceneSession
                                )
                            )
                        }
                    }
                }
                ShareTo.WECHAT_MOMENT.name -> {
                    // The loading state is turned off in the saveBitmap callback, after the poster
                    // file is written.
                    loading(true)
                    // A random UUID name in the cache directory keeps successive poster shares
                    // from overwriting each other's file.
                    val filePath = FileStore.cachePath() + "/" + UUID.randomUUID() + ".jpg"
                    GlobalScope.launch {
                        delay(0L)
                        // Blocks on the poster download. When getOrNull yields null, the bundled
                        // icon_new image is saved instead, so a file is still written.
                        val bmp = GlideApp.with(MyApp.instance)
                            .asBitmap()
                            .load(shareInfo.saveImageUrl)
                            .submit()
                            .getOrNull()
                            ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)

                        AudioFileSaver.saveBitmap(bmp, filePath) {
                            loading(false)
                            // The WeChat Moments share is dispatched on the main dispatcher and
                            // points at the local file path, not a URL.
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(0L)
                                ShareCommon(data.shareTo).dispatch() {
                                    shareImgUrl = filePath
                                }
                            }
                        }
                    }
                }
                ShareTo.QQ.name -> {
                    ShareCommon(data.shareTo).dispatch() {
                        // A weak reference lets the share path reach this activity without keeping
                        // it alive.
                        weakReference = WeakReference(this@LiveShareActivity)
                        // A missing title or image becomes an empty string, and the app name is
                        // passed as the first argument.
                        qqShareLink = (
                            QQShareLink(
                                MyApp.instance.stringOf(R.string.app_name),
                                shareInfo.link,
                                shareInfo.title.orEmpty(),
                                shareInfo.imageUrl.orEmpty(),
                                "",
                                QQShareType.DEFAULT,
                                null
                            )
                        )
                    }
                }
                ShareTo.WEIBO.name -> {
                    ShareCommon(data.shareTo).dispatch() {
                        weakReference = WeakReference(this@LiveShareActivity)
                        // Weibo receives plain text: the title, a space, then the marked link.
                        wbShareText = "${shareInfo.title} ${shareInfo.link}"
                    }
                }
                ShareTo.IM.name -> {
                    val title = shareInfo.title.orEmpty()
                    val url = shareInfo.imageUrl.orEmpty()
                    val roomId = identifier
                    val topicId = liveId
                    // The title, the image URL, the identifier extra as room id and liveId as
                    // topic id go into the message passed to ShareToXActivity.
                    val liveMessage = LiveMessage(title, url, roomId, topicId)
                    ShareToXActivity.launch(
                        this@LiveShareActivity,
                        true,
                        shareLive = liveMessage
                    )
                }
                ShareTo.BUILD_POSTER.name -> {
                    // Both storage permissions are requested. The poster image is downloaded only
                    // when the subscribe callback reports true, and otherwise nothing happens.
                    Azure(this@LiveShareActivity)
                        .permissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .subscribe {
                            if (it) {
                                AudioFileSaver.downloadImage(shareInfo.saveImageUrl)
                            }
                        }.request()
                }
                ShareTo.COPY_URL.name -> {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The copied text is the link that already carries the share marker.
                    cm.setText(shareInfo.link)
                    ToastUtils.showShort(this@LiveShareActivity, getString(R.string.copy_success))
                }
            }
        }
    }

    /**
     * Blocks until Glide finishes, so it must be called off the main thread. The URL is given an
     * OSS resize parameter of 32dp converted to pixels. A null URL or a load that yields null
     * falls back to the bundled icon_new bitmap.
     */
    fun loadIconBytes(iconUrl: String?): ByteArray {
        var sharePosterBitmap: Bitmap? = null
        if (iconUrl != null) {
            sharePosterBitmap = GlideApp.with(MyApp.instance)
                .asBitmap()
                .load(
                    ImageUrlUtils.appendOssResize(
                        iconUrl,
                        32.0f.dp2px()
                    )
                )
                .submit()
                .getOrNull() ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
        } else {
            sharePosterBitmap = BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
        }
        // PNG is lossless, so the quality value of 100 has no effect; the result is the encoded
        // image bytes used as the WeChat thumbnail.
        val baos = ByteArrayOutputStream()
        sharePosterBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bytes = baos.toByteArray()
        return bytes
    }
}
