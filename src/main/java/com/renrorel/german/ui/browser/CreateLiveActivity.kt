/*
 * Hosts a web page for setting up or editing a live inside a WebView, loading the URL passed in
 * the launching intent. onCreate binds a WebViewController, which reports page start, error and
 * finish back through the BrowserCallback overrides. It also registers a BrowserJsBridge as
 * "webViewApp", whose callbacks recolor the toolbar, show or hide the right-hand label and trigger
 * sharing. Results from screens the page opens (album, crop, guest info, editors, file chooser)
 * come back through onActivityResult and are passed to the page as javascript calls. A cropped
 * cover is compressed and uploaded off the main thread, and the upload listener hands the stored
 * filename to the page.
 */
package com.renrorel.german.ui.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.setProgressDrawable as applyThemeColor
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.loadJs as runJavascript
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Empty
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.home.coterie.live.LiveShareActivity
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.SingleCoterieCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Acts as the BrowserCallback for its own WebViewController and inherits identifier, liveId and
 * shareLive from LiveShareActivity.
 */
class CreateLiveActivity : LiveShareActivity(), BrowserCallback {
    /**
     * Assigned in onCreate before the page is loaded, so the callbacks that use it only run after
     * it exists.
     */
    private lateinit var mWebViewConfig: WebViewController
    private var loading = false
    /**
     * Set by onPageError and cleared by onPageStarted, so onPageFinished shows the error view only
     * for errors seen since the last page start.
     */
    private var hasError = false
    /**
     * The WebView's pending file request; each one is answered exactly once, with URIs or null,
     * and then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Stays empty until readUrlFromIntent finds the browser URL extra.
     */
    private var url = ""

    /**
     * Called from the page through the bridge; applies one theme color as a gradient to both the
     * app bar container and the toolbar.
     */
    private val toolbarColorListener: (ThemeColor) -> Unit = { themeColor: ThemeColor ->
        findViewById<FrameLayout>(R.id.appbar).background = themeColor.covert().createGradientBackground()
        findViewById<Toolbar>(R.id.toolbar).background = themeColor.covert().createGradientBackground()
    }

    /**
     * Visibility always follows the page's request, but the label is replaced only when text is
     * non-null, so a null text keeps the previous label.
     */
    private val rightButtonListener: (RightButton) -> Unit = {
        (findViewById<EmojiAppCompatTextView>(R.id.midDesc)).setVisible(it.isVisible)
        if (it.text != null) {
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).text = it.text
        }
    }

    /**
     * Stores the id in the inherited liveId before calling shareLive, so the share uses the live
     * the page just named.
     */
    private val liveShareListener: (String) -> Unit = {
        liveId = it
        shareLive()
    }

    /**
     * Receives results from OSSUtils.uploadFileAsync started in updateBackground; progress is
     * ignored.
     */
    private val uploadCallback = object : OSSUtils.UploadListener {
        override fun onProgress(currentSize: Long, totalSize: Long) {
        }

        override fun onError(errorMessage: String) {
            // Posted to the main looper so the toast is shown on the UI thread, whichever thread
            // reports the error.
            Handler(mainLooper).post {
                ToastUtils.show(this@CreateLiveActivity,
                    getResString(this@CreateLiveActivity, R.string.comment_upload_error))
            }
        }

        // Acts only on type 0 or 1 with a fileUrl, and passes only the last path segment:
        // "a/b/c.jpg" gives "c.jpg", and a URL with no slash gives the whole string, because
        // lastIndexOf returns -1 and adding 1 makes 0.
        override fun onSuccess(jsonObject: JsonObject?) {
            jsonObject ?: return
            if ((!jsonObject.has("type"))) return
            when (jsonObject.get("type").asInt) {
                0,1 -> {
                    if (!jsonObject.has("fileUrl")) return
                    val imageUrl = jsonObject.get("fileUrl").asString
                    val filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
                    findViewById<WebView>(R.id.mWebView).runJavascript(
                        "javascript:postCover('$filename');")
                }
            }
        }
    }

    /**
     * A null intent leaves url unchanged; a missing extra sets it to the empty string.
     */
    private fun readUrlFromIntent(intent: Intent?) {
        intent?.apply {
            url = getStringExtra(AppConfig.CoterieUtils.browserUrlKey()) ?: ""
        }
    }

    /**
     * Any earlier pending request is answered with null first, so the WebView is never left
     * waiting on a replaced callback. If no activity can handle the chooser intent, the callback
     * is dropped and false is returned, so the page's request ends without a stored callback.
     */
    override fun showFileChooser(callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?): Boolean {
        filePathCallback?.run {
            onReceiveValue(null)
            filePathCallback = null
        }
        filePathCallback = callback

        // 创建Intent
        val intent = params?.createIntent()

        try {
            startActivityForResult(intent, RequestCodes.Codes.fileChooserCode())
            return true
        } catch (e: ActivityNotFoundException) {
            filePathCallback = null
            ToastUtils.showText("无法打开文件选择器")
            return false
        }
    }

    override fun onPageError() {
        hasError = true
    }

    override fun onPageStarted() {
        loading = true
        hasError = false
    }

    /**
     * On error, the container is cleared before the empty-network view is inflated, so repeated
     * failures do not stack several copies.
     */
    override fun onPageFinished(): Boolean {
        loading = false
        if (hasError) {
            findViewById<FrameLayout>(R.id.errorView).apply {
                removeAllViews()
                val emptyView = layoutInflater.inflate(R.layout.widget_view_empty, null)
                val emptyHolder = EmptyViewHolder(emptyView)
                emptyHolder.bindData(Empty(R.drawable.icon_empty_network,
                    getResString(this@CreateLiveActivity, R.string.empty_network))
                )
                addView(emptyView)
            }
            (findViewById<FrameLayout>(R.id.errorView)).setVisible(true)
        }
        return true
    }

    /**
     * The title bar takes the page title only when forceUpdate is false; a forced update leaves
     * the current title in place.
     */
    override fun updateTitle(title: String, forceUpdate: Boolean) {
        if (!forceUpdate) {
            findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = title
        }
    }

    /**
     * Only replaces the stored url; this method does not reload the WebView.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        readUrlFromIntent(intent)
    }

    /**
     * Reads the URL first, then assigns every bridge callback before addJavascriptInterface and
     * loadUrl, so the page can call them from its first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_live)
        readUrlFromIntent(intent)

        mWebViewConfig = WebViewController(
            this,
            findViewById<ProgressBar>(R.id.progressBar),
            this)
        mWebViewConfig.bindWebView(findViewById<WebView>(R.id.mWebView))

        val bridge = BrowserJsBridge(this, identifier,
            findViewById<WebView>(R.id.mWebView))
        bridge.themeColorCallback = toolbarColorListener
        bridge.rightButtonCallback = rightButtonListener
        bridge.liveShareCallback = liveShareListener

        findViewById<WebView>(R.id.mWebView).addJavascriptInterface(bridge, "webViewApp")
        clearFloatAudio()
        findViewById<WebView>(R.id.mWebView).loadUrl(url)
    }

    /**
     * Wires the toolbar: the back icon goes through onBackPressed so the page is asked first,
     * tapping the middle label calls the page's titleTrigger, and the progress bar takes the
     * cached space theme color when one exists.
     */
    private fun clearFloatAudio() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = this@CreateLiveActivity.getSvgDrawable(R.drawable.svg_back_dark)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<EmojiAppCompatTextView>(R.id.midDesc).setOnClickListener {
            findViewById<WebView>(R.id.mWebView).runJavascript("javascript:titleTrigger();")
        }

        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.let {
            findViewById<ProgressBar>(R.id.progressBar).applyThemeColor(it)
        }
    }

    /**
     * Gives the page the first chance to handle back. If the script's result contains
     * "uvwJsCallback", the page handled it and nothing else happens. Otherwise the WebView steps
     * back in its history, or the activity closes when there is none.
     */
    override fun onBackPressed() {
        findViewById<WebView>(R.id.mWebView).runJavascript("javascript:backTriggerJS();",
            ValueCallback<String> {
                if (it.contains("uvwJsCallback")) return@ValueCallback
                if (findViewById<WebView>(R.id.mWebView).canGoBack()) {
                    findViewById<WebView>(R.id.mWebView).goBack()
                } else {
                    super.onBackPressed()
                }
            })
    }

    /**
     * Plays the reverse of the slide animations set in start when the screen closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    /**
     * Forwards the activity lifecycle to the WebView so page processing pauses and resumes with
     * the screen.
     */
    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.mWebView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.mWebView).onPause()
    }

    /**
     * Child views are removed before destroy, once the activity itself is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(R.id.mWebView).removeAllViews()
        findViewById<WebView>(R.id.mWebView).destroy()
    }


    /**
     * Non-OK results return early; among them only a cancelled file chooser is acted on, answering
     * the pending callback with null so the page can ask again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                when (requestCode) {
                    RequestCodes.Codes.fileChooserCode() -> {
                        filePathCallback?.run {
                            onReceiveValue(null)
                            filePathCallback = null
                        }
                    }
                }
            }
            return
        }

        when (requestCode) {
            // A picked album photo is resolved to a file path and sent to the crop screen; its
            // result returns here under cropBackgroundCode.
            RequestCodes.Codes.albumCode() -> {
                if (data == null) {
                    return
                }
                val uri = data.data
                val path = this.getAlbumPhotoPath(uri)
                if (TextUtils.isEmpty(path)) {
                    return
                }

                CropImageActivity.startCrop(this, path,
                    RequestCodes.Codes.cropBackgroundCode(), "crop_bg.png",
                    CropImageActivity.getBgCropShape())
            }

            // The returned UserInfo is serialized to JSON and passed to the page's postGuestInfo.
            RequestCodes.Codes.guestInfoCode() -> {
                data?.apply {
                    val userInfo = getSerializableExtra(AppConfig.CoterieUtils.userInfoKey()) as UserInfo
                    findViewById<WebView>(R.id.mWebView).runJavascript(
                        "javascript:postGuestInfo('" +
                                AppConfig.CoterieUtils.jsonSerializer().toJson(userInfo) + "');")
                }
            }
            // The cropped file path continues to updateBackground for compression and upload.
            RequestCodes.Codes.cropBackgroundCode() -> {
                if (data == null) {
                    return
                }
                val filePath = data.getStringExtra(KeyConstants.ExtraKeys.filePathKey())
                if (TextUtils.isEmpty(filePath)) {
                    return
                }

                updateBackground(filePath!!)
            }

            // Backslashes are escaped before quotes so the quote escapes are not doubled; for
            // example, it's becomes it\'s and a line break becomes \n.
            RequestCodes.Codes.editContentCode() -> {
                if (data == null) {
                    return
                }
                // escaped so the text stays inside the single-quoted JS string
                val content = data.getStringExtra("editor_result")
                    ?.replace("\\", "\\\\")?.replace("'", "\\'")
                    ?.replace("\n", "\\n")?.replace("\r", "\\r")
                findViewById<WebView>(R.id.mWebView).runJavascript(
                    "javascript:postContent('$content');")
            }

            // Same escaping as edited content, but delivered to the page's postGuestDes.
            RequestCodes.Codes.editGuestDescCode() -> {
                if (data == null) {
                    return
                }
                // escaped so the text stays inside the single-quoted JS string
                val content = data.getStringExtra("editor_result")
                    ?.replace("\\", "\\\\")?.replace("'", "\\'")
                    ?.replace("\n", "\\n")?.replace("\r", "\\r")
                findViewById<WebView>(R.id.mWebView).runJavascript(
                    "javascript:postGuestDes('$content');")
            }

            RequestCodes.Codes.fileChooserCode() -> {
                handleFileChooserResult(data)
            }
        }
    }

    /**
     * Runs on Dispatchers.Default so compression and the upload start stay off the main thread. A
     * random UUID name keeps earlier covers from being overwritten, and the result arrives in
     * uploadCallback under the "live/cover" target for this identifier.
     */
    private fun updateBackground(path: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            val dstPath = MyApp.instance.getExternalImgDir() + "/" +
                    UUID.randomUUID().toString() + ".jpg"
            EditorFileUtils.compressImage(path, dstPath)
            OSSUtils.uploadFileAsync(dstPath, false,
                uploadCallback, identifier,"live/cover")
        }
    }

    /**
     * With non-null data, every clipData URI (multiple selection) and then the dataString URI
     * (single selection) are collected, handed to the pending callback and the callback cleared;
     * for example, two picked files yield an array of two URIs.
     */
    private fun handleFileChooserResult(data: Intent?) {
        filePathCallback?.let {
            val results: ArrayList<Uri> = ArrayList()
            data?.run {
                val dataString = dataString
                val clipData = clipData
                if (clipData != null) {
                    for (idx in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(idx)
                        results.add(item.uri)
                    }
                }
                if (dataString != null) {
                    results.add(Uri.parse(dataString))
                }
                it.onReceiveValue(results.toTypedArray())
                filePathCallback = null
                return
            }
        }
    }

    companion object {
        val launcher: Companion get() = this
        /**
         * Opens the setup page only when the cached space has a theme color; the format is filled
         * with the identifier and the begin and end colors. Otherwise nothing happens.
         */
        fun openLive(context: Activity, identifier: String) {
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.let {
                val targetUrl = String.format(AppUrlConfig.setUpLiveUrlFormat,
                    identifier, it.begin_color, it.end_color)
                start(context, identifier, targetUrl)
            }
        }

        /**
         * A member (me non-null) gets the live info page. A non-member runs function when one is
         * given, or else sees the join-space dialog. Nothing happens when the space is not cached.
         */
        fun openLiveEditor(context: Activity, identifier: String,
                           liveId: String, function: (() -> Unit)? = null) {
            SingleCoterieCache.instance.getCoterie(identifier)?.apply {
                me?.apply {
                    val targetUrl = String.format(AppUrlConfig.liveInfoUrlFormat,
                        liveId)
                    start(context, identifier, targetUrl)
                } ?: run {
                    function?.invoke()
                    function?:run {
                        (context as AppCompatActivity).showJoinSpaceDialog(identifier)
                    }
                }
            }
        }

        /**
         * Builds the same setup URL as openLive and appends update markers; liveId 42 adds
         * "&from=update&liveId=42".
         */
        fun openLiveUpdate(context: Activity, identifier: String, liveId: String) {
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.let {
                var targetUrl = String.format(AppUrlConfig.setUpLiveUrlFormat,
                    identifier, it.begin_color, it.end_color)
                    .plus("&from=update")
                    .plus("&liveId=" + liveId)
                start(context as AppCompatActivity, identifier, targetUrl)
            }
        }

        /**
         * Puts the identifier and URL in the extras read by onCreate, and starts the activity for
         * a result under createLiveCode so the caller can react when it closes.
         */
        fun start(activity: Activity?, identifier: String, browserUrl: String) {
            val intent = Intent(activity, CreateLiveActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
            intent.putExtra(AppConfig.CoterieUtils.browserUrlKey(), browserUrl)
            activity?.startActivityForResult(intent, RequestCodes.Codes.createLiveCode())
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }
}
