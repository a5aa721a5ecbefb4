/*
 * Drives the shared parts of the rich-text editor screens: the block menus, the label row, the
 * intake of picked media, links and files, the attachment upload queue and the HTML body of a
 * post. Each block menu works in two steps: a show*Dialog callback stores the block index, and the
 * menu's click later reads that index back through a private getter. Picked media becomes a
 * size-checked FileData that is added to the editor and announced by a MediaViewAttachEvent.
 * startUpload builds the queue with collectFileData and uploads its head one item at a time, and
 * UploadCallback calls back until the empty queue reaches initLayout. buildHtmlContent refers to
 * attachments by their position in videoFiles, so collectFileData must run before it.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R as ViewIds
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import android.graphics.BitmapFactory
import android.graphics.Rect
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.german.ui.editor.main.KoalaLinkView
import com.renrorel.german.ui.media.audio.AudioRecordDialog
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.DSLEditDialog
import com.renrorel.german.widget.dialog.ProgressDialog
import android.os.Bundle
import android.util.Log
import com.renrorel.german.ui.media.audio.AudioHolder as AudioRecordFinishEvent
import com.renrorel.german.ui.media.audio.MediaViewAttachEvent
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.extension.getDisplayUrl as toSafeShortLinkText
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.ui.editor.main.EditorItem
import com.renrorel.german.widget.card.TextHolder
import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.common.photopicker.PhotoPicker
import com.renrorel.german.ui.common.photopicker.PhotoPicker2
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.werb.azure.Azure
import java.io.File
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.common.AtUserActivity
import com.renrorel.german.ui.editor.label.AddLabelViewHolder
import com.renrorel.german.ui.editor.label.LabelViewHolder
import com.renrorel.german.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.FlowLayoutManager
import com.renrorel.german.widget.LabelFrame
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.OSSUtils
import java.io.FileInputStream
import java.util.UUID
import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import com.renrorel.german.extension.getDisplayUrl as formatLinkTitle
import com.renrorel.german.extension.string as getStringCompat
import com.renrorel.german.extension.getDisplayUrl as linkTitleFromUrl
import com.renrorel.german.ui.editor.main.KoalaAudioView
import com.renrorel.german.ui.editor.main.KoalaCardView
import com.renrorel.german.ui.editor.main.KoalaFileView
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.editor.main.KoalaSliderView
import com.renrorel.german.ui.editor.main.KoalaVideoView
import com.renrorel.german.ui.editor.main.KoalaVoteView
import com.renrorel.german.ui.editor.main.UrlCardHelper
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.internalImgDir as getInternalImgDir
import com.renrorel.german.utils.getUriForFile
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.toggleSoftInput as toggleSoftInputFor
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import android.animation.Animator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import com.google.gson.JsonObject
import com.renrorel.german.ui.media.audio.AudioHolder
import java.lang.ref.SoftReference
import java.util.HashMap
import kotlinx.coroutines.launch
import com.werb.library.link.RegisterItem

// Base editor screen: holds the lazily created dialogs, data, click listeners,
// adapter listeners and item decorations shared by the concrete editors.
abstract class AbsEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorActionCallback,
    KoalaRichEditorView.Callbacks.EditorStateCallback,
    KoalaRichEditorView.Callbacks.EditorContentCallback,
    KoalaRichEditorView.Callbacks.EditorMediaCallback,
    KoalaRichEditorView.Callbacks.EditorSaveCallback,
    CoroutineScope {

    /**
     * Companion values are shared by every editor instance in the process, and most of them are
     * plain vars. A write from one screen, such as setAutoSaveInterval or a new maxLabelCount,
     * therefore changes what all editors read.
     */
    companion object {
        /**
         * Maximum number of labels that can be selected.
         */
        var maxLabelCount = 5
        // Sizes in bytes
        private const val MAX_ATTACHMENT_SIZE = 20971520
        /**
         * Video limit in bytes. onVideoSelected does not read it directly; it reads the copy
         * audioTestStatus, which is taken once when the companion is initialised.
         */
        private var maxVideoSize = 52428800
        /**
         * Exposed only through max_audio_upload_size.
         */
        private var maxAudioSize = 52428800
        /**
         * Character limit that checkTextLimit reads on every style update. Going over it only
         * shows a toast.
         */
        private var maxTextLength = 10000
        /**
         * Length in milliseconds of the font menu slide and of the icon rotation in hideFontMenu
         * and showFontMenu.
         */
        private var animDuration = 100L
        /**
         * Half of animDuration, so 50 ms for 100 ms. The icon's shrink-and-fade step and the
         * grow-and-fade-in step that follows it together last as long as the slide.
         */
        private var animShortDuration = animDuration / 2
        /**
         * Upper-case digit table that toHexString indexes by nibble value, from 0 to 15.
         */
        private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
        /**
         * Backing value of autoSaveInterval. It starts at 0 and changes only through
         * setAutoSaveInterval.
         */
        private var sessionCounter = 0
        private var requestCode = 1
        private var resultCode = 2
        private var pageCounter = 0
        private var startTime = 500L
        /**
         * Integer arithmetic: 500 / 3 is 166, and 166 × 2 gives 332, which MAX_FILE_SIZE returns.
         */
        private var endTime = 500L / 3 * 2
        private val hexDigits = "0123456789ABCDEF".toCharArray()

        /**
         * The last type passed to initLabel, which defaults to 5.
         */
        private var labelType: Int = 0
        // 视频大小上限（字节）
        private var audioTestStatus = maxVideoSize
        // 文件大小上限（字节）
        private var audioFailCount = MAX_ATTACHMENT_SIZE

        /**
         * A getter rather than a stored value, so each read sees the latest value given to
         * setAutoSaveInterval.
         */
        val autoSaveInterval : Int get() = getSessionCounter()

        fun setAutoSaveInterval(interval: Int) {
            sessionCounter = interval
        }

        /**
         * These getters return the private values above as they stand. MAX_RETRY_COUNT gives
         * pageCounter (0), RETRY_DELAY_MS gives resultCode (2), TIMEOUT_SECONDS gives requestCode
         * (1), BUFFER_SIZE gives startTime (500) and MAX_FILE_SIZE gives endTime (332).
         */
        val MAX_RETRY_COUNT: Int
            get() = getPageCounter()
        val RETRY_DELAY_MS: Int
            get() = getResultCode()
        val TIMEOUT_SECONDS: Int
            get() = getRequestCode()
        val BUFFER_SIZE: Long
            get() = getStartTime()
        val MAX_FILE_SIZE: Long
            get() = getEndTime()
        /**
         * Returns the hexDigits array itself, not a copy, so a caller that writes into it changes
         * the companion's array.
         */
        val ALLOWED_CHARS: CharArray get() = getDigitBuffer()

        // The getter forms the companion's values above are read through.
        private fun getSessionCounter() = sessionCounter
        private fun getPageCounter() = pageCounter
        private fun getResultCode() = resultCode
        private fun getRequestCode() = requestCode
        private fun getStartTime() = startTime
        private fun getEndTime() = endTime
        private fun getDigitBuffer() = hexDigits
        /**
         * All three read maxLabelCount on each call, so they follow any assignment to the public
         * var.
         */
        val MAX_LABEL_COUNT: Int get() = maxLabelCount
        val allowLabel: Int get() = maxLabelCount
        fun maxLabelCount(): Int = maxLabelCount
        /** The largest audio file (bytes) the record dialog takes. */
        val max_audio_upload_size: Int get() = maxAudioSize
        /** The largest file (bytes) the editors take as an attachment. */
        fun maxUploadFileSize(): Int = audioFailCount

        /**
         * Disables the given view while the animation runs and enables it again when the animation
         * ends, so the font menu toggle cannot be tapped mid-animation. An Animator's cancel also
         * delivers onAnimationEnd, so a cancelled run re-enables the view too.
         */
        class ViewEnableListener(view: View) : Animator.AnimatorListener {

            /**
             * A SoftReference lets the view be reclaimed under memory pressure. Once the reference
             * is cleared, the ?. calls below do nothing.
             */
            private val viewRef: SoftReference<View> = SoftReference(view)

            override fun onAnimationStart(animation: Animator?) {
                viewRef.get()?.isEnabled = false
            }

            override fun onAnimationEnd(animation: Animator?) {
                viewRef.get()?.isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }
        }

        /**
         * Replaces the icon's drawable when the fade-out it is attached to ends, so the new
         * drawable is already in place when the fade-in starts.
         */
        class DrawableSwapListener(image: ImageView, @DrawableRes res: Int) : Animator.AnimatorListener {

            private val resId: Int = res
            private val imageRef: SoftReference<ImageView> = SoftReference(image)

            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // Detaches itself first, so the swap happens once per animator even if the same
                // animator is started again.
                animation?.removeListener(this)
                imageRef.get()?.let {image ->
                    image.setImageDrawable(image.context.getSvgDrawable(resId))
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }
        }

        /**
         * Receives one upload's callbacks at a time. uploadNextFile sets the FileData currently
         * uploading, onResult copies the server's fields into it, and each success or failure is
         * handed back to the activity, which moves the queue on or stops it.
         */
        class UploadCallback(act: AbsEditorActivity) : OSSUtils.UploadListener {

            private val activityRef: SoftReference<AbsEditorActivity> = SoftReference(act)

            /**
             * This is the same FileData object that the editor block and collectFileData's lists
             * hold. Fields written here therefore show up in the block itself and in
             * buildHtmlContent.
             */
            private var uploadFile: FileData? = null
            private var uploadUrl = ""
            /**
             * total is the queue length at startUpload. progress is the number of finished or
             * skipped items. The activity sets both.
             */
            private var total = 0
            private var progress = 0

            fun getTotal(): Int = total

            fun setProgress(progress: Int) {
                this.progress = progress
            }

            fun setTotal(total: Int) {
                this.total = total
            }

            fun setUrl(url: String) {
                this.uploadUrl = url
            }

            fun setUploadFile(data: FileData) {
                this.uploadFile = data
            }

            /**
             * The response's type decides which fields are copied. 0 or 1 copy fileUrl; 2 copies
             * videoUrl into fileUrl plus the video id, width, height and cover; 3 copies fileUrl.
             * A missing key leaves its field as it was, and an unknown or absent type changes
             * nothing.
             */
            fun onResult(jsonObject: JsonObject) {
                if (jsonObject.has("type")) {
                    when (jsonObject.get("type").asInt) {
                        0, 1 -> {
                            if (jsonObject.has("fileUrl")) {
                                uploadFile?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                        2 -> {
                            if (jsonObject.has("videoUrl")) {
                                uploadFile?.fileUrl = jsonObject.get("videoUrl").asString
                            }
                            if (jsonObject.has("videoId")) {
                                uploadFile?.videoId = jsonObject.get("videoId").asString
                            }
                            if (jsonObject.has("videoWidth")) {
                                uploadFile?.width = jsonObject.get("videoWidth").asInt
                            }
                            if (jsonObject.has("videoHeight")) {
                                uploadFile?.height = jsonObject.get("videoHeight").asInt
                            }
                            if (jsonObject.has("coverUrl")) {
                                uploadFile?.cover_url = jsonObject.get("coverUrl").asString
                            }
                        }
                        3 -> {
                            if (jsonObject.has("fileUrl")) {
                                uploadFile?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                    }
                }
                // Reached on every path through onResult, so even a response without usable fields
                // counts as uploaded and the queue moves on.
                activityRef.get()?.onFileUploaded()
            }

            override fun onSuccess(json: JsonObject?) {
                // A null body becomes an empty object, which changes no field but still advances
                // the queue.
                onResult(json ?: JsonObject())
            }

            override fun onError(errorMessage: String) {
                // On failure the loading state is cleared and the upload error dialog is shown;
                // the upload file keeps whatever fields it had.
                activityRef.get()?.onUploadFailed()
            }

            /**
             * Reports progress only while the progress dialog is the one shown (draftLoaded is
             * true), and only when the total is non-zero and not yet reached. The zero check also
             * keeps the division below defined.
             */
            override fun onProgress(currentSize: Long, totalSize: Long) {
                val activity = activityRef.get() ?: return
                if (activity.isDraftLoaded().not()) { return }
                if (total == 0) { return }
                if (progress >= total) { return }
                // Finished share plus the current file's share. With total 4, progress 1 and 50 of
                // 100 bytes sent, p = 1/4 + 1/4 × 50/100 = 0.375.
                val p = progress.toFloat() / total + 1f / total * currentSize / totalSize
                // Posted to the main looper so the dialog is updated on the UI thread, whichever
                // thread reports the progress.
                Handler(Looper.getMainLooper()).post {
                    activityRef.get()?.progressDialog2?.setProgress(p)
                }
            }
        }
    }


    protected lateinit var askDialog: AskDialog
    // Parent job of the coroutines started by this screen
    private val coroutineScope = Job()
    /**
     * The bottom menus below are created on first use. initDialog fills each menu's rows and click
     * listener, and the show*Dialog callbacks display them.
     */
    private val draftDialog: ListDialog by lazy { ListDialog() }
    protected val menuDialog: ListDialog by lazy { ListDialog() }
    private val fileDialog: ListDialog by lazy { ListDialog() }
    private val linkDialog: ListDialog by lazy { ListDialog() }
    private val imageDialog: ListDialog by lazy { ListDialog() }
    private val videoDialog: ListDialog by lazy { ListDialog() }
    private val htmlVideoDialog: ListDialog by lazy { ListDialog() }
    private val videoFailedDialog: ListDialog by lazy { ListDialog() }
    private val audioDialog: ListDialog by lazy { ListDialog() }
    @set:JvmName("setIsDirty")
    protected var isDirty = false
    private var isUploading = false
    private var pendingResult: Any? = null
    /**
     * Video block index stored by showVideoDialog. The video menu and the failed-video menu delete
     * at this index through getSelectionEnd.
     */
    private var lastCursorEnd = 0
    /**
     * Html video block index stored by showHtmlVideoDialog. getLastCursorPos and
     * getCurrentHtmlVideoTag read it.
     */
    private var htmlVideoIndex = 0
    /**
     * Audio block index stored by showAudioDialog. getParagraphIndex and menuTarget read it.
     */
    private var audioIndex = 0
    /**
     * File block index stored by showFileDialog. The file menu's delete reads it through
     * getFileIndex.
     */
    private var audioCount = 0
    /**
     * Scoped to this activity through ViewModelProviders, so the same instance survives a
     * configuration change. deleteDraft works through it.
     */
    private val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }
    private val undoClickListener: View.OnClickListener? = null
    /**
     * addLabelEvent uses it to create a label whose name is not yet in the row.
     */
    private val labelViewModel: LabelViewModel by lazy {
        ViewModelProviders.of(this).get(LabelViewModel::class.java)
    }


    private var extraData: Any? = null


    private val audioRecordDialog by lazy {
        AudioRecordDialog(this)
    }

    private val progressDialog by lazy {
        ProgressDialog(this)
    }

    /**
     * Adapter for the label row. Its list mixes Label items with AddLabelModel entries. The code
     * below finds selected labels by isClicked and the add entry by its type.
     */
    protected val labelAdapter: MoreAdapter by lazy {
        MoreAdapter()
    }


    /**
     * The upload queue, exposed as imageFiles. It holds only attachments that still need
     * uploading, and its head is the item in progress.
     */
    private val needUploadFiles by lazy {
        ArrayList<FileData>()
    }

    /**
     * Every attachment that has a URL or path, exposed as videoFiles. An item's position in this
     * list is the id its attachment tag gets in buildHtmlContent.
     */
    private val indexFiles by lazy {
        ArrayList<FileData>()
    }


    /**
     * Coterie passed in the starting intent; null when the extra is absent. Coterie-dependent
     * steps then fall back to an empty identifier or are skipped.
     */
    protected val coterie: Coterie? by lazy {
        intent.getSerializableExtra(KeyConstants.ExtraKeys.coterieKey()) as Coterie?
    }

    /**
     * Label passed in the starting intent. loadPinnedLabels preselects the pinned label with the
     * same id.
     */
    private val defaultLabel by lazy {
        intent.getSerializableExtra(KeyConstants.ExtraKeys.defaultLabelKey()) as Label?
    }


    /**
     * Lines handed over by the editor's LinesCallback. insertContents adds one text block per
     * entry.
     */
    protected val tempContentList by lazy {
        ArrayList<String>()
    }

    /**
     * (-1, -1) means no saved selection. insertLinkClickListener saves the range of a linked
     * selection, and onActivityResult restores it and resets it to (-1, -1).
     */
    private var selectionRange: Pair<Int, Int> = Pair(-1, -1)


    /**
     * Build.MANUFACTURER is lower-cased and looked up in this list. Only makers on the list get
     * the microphone probe in canRecordAudio.
     */
    private val draftList = mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    private val backClickListener = View.OnClickListener {
        onBackPressed()
    }

    /**
     * The formatting listeners below look the editor up by id at click time, and each forwards a
     * single call to it.
     */
    private val italicClickListener : View.OnClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleItalic()
    }

    private val boldClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleBold()
    }

    /**
     * Strike-through is applied here, on the text's spans, by onStrikeClick rather than by the
     * editor.
     */
    private val strikeClickListener = View.OnClickListener {
        onStrikeClick()
    }

    private val alignLeftClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignLeft()
    }

    private val alignCenterClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignCenter()
    }

    private val alignRightClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignRight()
    }

    private val clearFormatClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).clearFormat()
    }

    private val gravityClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleGravity()
    }

    private val italicClickListener2: View.OnClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleItalic()
    }

    /**
     * Opens the camera-or-album menu that initDialog fills.
     */
    private val imageClickListener = View.OnClickListener {
        getPhotoDialog().show(supportFragmentManager, "photoDialog")
    }

    /**
     * Collects the link to prefill, then opens the link screen. Its answer comes back in
     * onActivityResult under REQUEST_CODE_LINK.
     */
    private val insertLinkClickListener = View.OnClickListener {
        var linkTitle: String? = null
        var linkUrl: String? = null
        // A KoalaLinkView comes from the link menu's edit row and prefills from its card. Any
        // other view is the toolbar case, so the focused text block's selected link is used. With
        // a null view nothing is prefilled and scrollPosition is left as it is.
        it?.let { view ->
            when(view) {
                is KoalaLinkView -> {
                    linkTitle = view.linkData?.linkTitle
                    linkUrl = view.linkData?.linkUrl
                }
                else -> {
                    val oldView = findViewById<KoalaRichEditorView>(ViewIds.id.editor).currentFocusView
                    if (oldView is KoalaEditTextView) {
                        linkTitle = oldView.selectionLinkData?.linkTitle
                        linkUrl = oldView.selectionLinkData?.linkUrl
                        // The range is remembered only when the selection carries a link title.
                        // onActivityResult can then select the same text again and replace its
                        // link.
                        if (!linkTitle.isNullOrEmpty()) {
                            val selectionStart = oldView.selectionStart
                            val selectionEnd = oldView.selectionEnd
                            selectionRange = Pair(selectionStart, selectionEnd)
                        }
                    }
                    scrollPosition = -1
                }
            }
        }
        // Without a coterie identifier no screen opens. An empty title picks the insert-link
        // title; any other title picks the edit-link title.
        coterie?.identifier?.let { identifier ->
            AddLinkUrlActivity.start(this, identifier, if (linkTitle.isNullOrEmpty()) string(this@AbsEditorActivity, R.string.insert_link) else string(this@AbsEditorActivity, R.string.editor_link), linkUrl ?: "", linkTitle ?: "")
        }
    }

    /**
     * Opens the video link screen. An html video block prefills its URL and title (a null title
     * becomes empty); any other view opens the screen empty. The html video menu's edit row calls
     * this with the block.
     */
    private val audioClickListener = View.OnClickListener {
        var htmlUrl = ""
        var htmlTitle = ""
        if (it is KoalaHtmlVideoView) {
            htmlUrl = it.linkData.linkUrl
            htmlTitle = it.linkData.linkTitle ?: ""
        }
        AddVideoUrlActivity.start(this, coterie?.identifier ?: "",
                htmlUrl, htmlTitle)
    }

    private val alignListener = View.OnClickListener {
        it.clearFocus()
    }

    /**
     * Toggles the extra toolbar row. On close, the icon returns to its plain form, the row hides
     * and the editor receives a click. On open, the icon turns green, the row shows and
     * updateWindowFlags adjusts the keyboard.
     */
    private val moreMenuClickListener = View.OnClickListener {
        val moreVisibility = findViewById<RecyclerView>(ViewIds.id.recycleMore).isShown()
        if (moreVisibility) {
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setBackground(this@AbsEditorActivity.getSvgDrawable(R.drawable.svg_editor_more))
            findViewById<RecyclerView>(ViewIds.id.recycleMore).setVisibility(View.GONE)
            findViewById<KoalaRichEditorView>(ViewIds.id.editor).performClick()
        } else {
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setBackground(this@AbsEditorActivity.getSvgDrawable(R.drawable.svg_editor_more_color_green))
            findViewById<RecyclerView>(ViewIds.id.recycleMore).setVisibility(View.VISIBLE)
            this.updateWindowFlags()
        }
    }

    private val redoClickListener = View.OnClickListener {
    }
    /**
     * Slides the font menu in or out through toggleFontMenu.
     */
    private val addLabelClickListener = View.OnClickListener {
        this.toggleFontMenu()
    }

    /**
     * Toolbar callbacks from the editor. A style change retints the font menu, the at-button opens
     * the user picker, and a link tapped inside text opens the link screen.
     */
    private val editorCallback = object : KoalaRichEditorView.Callbacks.ToolbarCallback {
        override fun onStyleChanged(position: Int) {
            this@AbsEditorActivity.updateFontStyleIcons(position)
        }

        override fun onAtClick() {
            this@AbsEditorActivity.openAtUserPage()
        }

        // Stored so that onActivityResult applies the returned link to this span, rather than to a
        // card or a new selection.
        override fun onLinkClick(span: KoalaEditTextView.EditTextStyle.DragMenuItem) {
            editTextListener = span
            AddLinkUrlActivity.start(this@AbsEditorActivity, coterie?.identifier ?: "", string(this@AbsEditorActivity, R.string.editor_link), span.linkData.linkUrl, span.linkData.linkTitle ?: "")
        }
    }

    /**
     * The editor passes the lines it wants inserted. They replace tempContentList and are added as
     * they are, keeping empty lines.
     */
    private val editorStateCallback = object : KoalaRichEditorView.Callbacks.LinesCallback {
        override fun onListChanged(list: List<String>) {
            this@AbsEditorActivity.tempContentList.clear()
            this@AbsEditorActivity.tempContentList.addAll(list)
            insertContents(false)
        }
    }

    /**
     * Handles taps on a label chip. It toggles the chip's selection, enforces maxLabelCount,
     * refreshes the count shown on the add entry and lets the screen update its publish button.
     */
    private val imageAdapter = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            when (view.id) {
                R.id.labelContain -> {
                    labelAdapter.list[position].let { it as? Label }?.apply {
                        isClicked = !isClicked
                        val result = labelAdapter.list.filter { (it as? Label)?.isClicked == true }
                        // With maxLabelCount 5 and five chips already selected, tapping a sixth
                        // gives 6 selected, so the toggle is reversed and the toast shows.
                        // Deselecting a chip never trips this check.
                        if (result.size > maxLabelCount) {
                            // Over the limit: undo the toggle and tell the user
                            isClicked = !isClicked
                            ToastUtils.show(this@AbsEditorActivity, String.format(string(this@AbsEditorActivity, R.string.labels_max_size), maxLabelCount.toString()))
                        } else {
                            // The last "add label" item shows how many labels are selected
                            labelAdapter.list.run {
                                // Scans from the end, so the last AddLabelModel in the list
                                // receives the new count. If there is none, the ?. skips the
                                // update.
                                for (index in indices.reversed()) {
                                    if (get(index) is AddLabelModel) {
                                        return@run get(index) as? AddLabelModel
                                    }
                                }
                                null
                            }?.updateSelectedCount(result.size)
                            labelAdapter.notifyDataSetChanged()
                        }
                        // Runs after both outcomes, including a reverted toggle.
                        updatePublishButton()
                    }
                }
            }
        }
    }

    /**
     * Taps on the add entry open the new-label dialog only while fewer than maxLabelCount labels
     * are selected. At the limit, the same toast as for chips is shown instead.
     */
    private val addLabelAdapter = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            if (labelAdapter.list.filter { (it as? Label)?.isClicked == true }.size < maxLabelCount)
                DSLEditDialog.create().apply {
                    setTitle(string(this@AbsEditorActivity, R.string.add_label_title))
                    textColor = coterie?.theme_color?.color() ?: this@AbsEditorActivity.color(R.color.colorAccent)
                    // The typed text goes to LabelInputHandler, and then the dialog closes.
                    setSureAction(onClick = {
                        LabelInputHandler(this).invoke(it); dismiss()
                    })
                }.show(supportFragmentManager, DSLEditDialog::class.java.simpleName)
            else ToastUtils.show(this@AbsEditorActivity, String.format(string(this@AbsEditorActivity, R.string.labels_max_size), maxLabelCount.toString()))
        }
    }


    // Wider outer margins for the first and last label
    private val labelItemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Without an adapter, the offsets stay as super set them.
            parent.adapter.let {
                if (it == null) return@let
                val index = parent.getChildAdapterPosition(view)
                // A position of -1 (NO_POSITION) falls to the else branch. With a single label,
                // position 0 also equals itemCount − 1, but the first branch wins, so it gets 10
                // dp on the left and 5 dp on the right.
                when (index) {
                    0 -> outRect.set(dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f))
                    it.itemCount - 1 -> outRect.set(dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f))
                    else -> outRect.set(dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f))
                }
            }
        }
    }

    private val bottomItemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Sets horizontal offsets only: 30 dp on the left, and on the right 30 dp when there
            // is exactly one item and 15 dp otherwise. A null adapter also gets 15 dp.
            outRect.set(dp2px(parent.context, 30f), 0, parent.adapter?.itemCount.let { if (it == 1) dp2px(parent.context, 30f) else dp2px(parent.context, 15f) }, 0)
        }
    }


    /**
     * In startUpload, true picks the progress dialog and false the plain loading state; it also
     * gates onProgress. Only this class can set it.
     */
    protected var draftLoaded = false
        private set
    /**
     * Pending link target from onLinkClick. It is cleared once onActivityResult has applied it.
     */
    private var editTextListener: KoalaEditTextView.EditTextStyle.DragMenuItem? = null
    /**
     * True while order mode is on, from enterOrderMode until exitOrderMode. Media button updates
     * are skipped meanwhile.
     */
    protected var editing = false
        private set
    /**
     * Raised by onAttachmentAdded whenever a block is added.
     */
    protected var dirty = false

    /**
     * Parent of every coroutine launched through this scope. onDestroy cancels it, which also
     * cancels deleteDraft's work if it is still running.
     */
    private val job = Job()
    /**
     * Uses the main dispatcher by default. A launch may swap the dispatcher, as deleteDraft does
     * with IO, and still stays a child of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    protected var uploadUrl: String? = null
        private set


    /**
     * When true, updateWindowFlags toggles the soft keyboard; when false, it hides it.
     */
    protected var isLoading = false

    /**
     * Image block index stored by showImageDialog. The image menu's delete reads it through
     * getSelectionStart.
     */
    protected var cursorPosition = 0
        private set
    protected var lastCursorPos = 0
        private set
    protected var linePosition = 0
    protected var lineIndex = 0
        private set
    protected var scrollPosition = 0
        private set
    /**
     * Link block index stored by showLinkDialog. The link menu and onActivityResult read it.
     */
    protected var linkIndex = 0


    private val fileList = mutableListOf<String>()

    /**
     * Opens the video link screen with nothing prefilled. labelClickListener flips the label row
     * between its two layouts.
     */
    private val videoClickListener = View.OnClickListener { openAddVideoUrl() }
    private val labelClickListener = View.OnClickListener { updateLabelLayout() }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The transition is set after finish, so the screen slides down as it closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Teardown runs in this order: the loading state ends, the camera temp file is deleted,
     * ImageManager is cleared, dialogs are dismissed and the editor is destroyed, and only then is
     * the layout swapped for an empty one. job is cancelled before super.onDestroy, so pending
     * coroutines stop with the screen.
     */
    override fun onDestroy() {
        showLoading(false)
        deleteCaptureFile()
        ImageManager.clear()
        dismissAllDialogs()
        editor?.destroy()
        setContentView(R.layout.layout_null)
        job.cancel()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread. A screen can take the recording itself by returning true from
     * onAudioEvent; otherwise the recording is added as an audio block.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", this.javaClass.name + " AudioRecordFinishEvent " + event)
        if(!onAudioEvent(event)) {
            event.getAttachment().let { addAudio(it) }
        }
    }

    /**
     * Refreshes the media buttons on each MediaViewAttachEvent. The limits are 50 images, 1 audio
     * and 10 videos, so at 10 videos the video button shows its disabled drawable. Nothing changes
     * while order mode is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", this.javaClass.name + " MediaViewAttachEvent " + event)
        if(!editing) {
            // Grey out each media button once the editor holds the maximum of that kind
            if(editor.getImageCount() >= 50) {
                image.background = getSvgDrawable(this, R.drawable.svg_font_image_disable)
            } else {
                image.background = getSvgDrawable(this, R.drawable.svg_font_image)
            }
            if(editor.getAudioCount() >= 1) {
                audio.background = getSvgDrawable(this, R.drawable.svg_font_audio_disable)
            } else {
                audio.background = getSvgDrawable(this, R.drawable.svg_font_audio)
            }
            if(editor.getVideoCount() >= 10) {
                video.background = getSvgDrawable(this, R.drawable.svg_font_video_disable)
            } else {
                video.background = getSvgDrawable(this, R.drawable.svg_font_video)
            }
        }
    }

    protected lateinit var dropChangesDialog: AskDialog
    private lateinit var autoReplaceDialog: AskDialog
    private lateinit var askDialog2: AskDialog


    /**
     * Fills each bottom menu. The action rows come first, then a Division is inserted at size − 2,
     * which puts it before the separator Line and the cancel row. The photo menu [take, album,
     * Line, cancel] becomes [take, album, Division, Line, cancel]. In the listeners below,
     * positions past the action rows match no branch.
     */
    open fun initDialog() {
        val photoMenus = mutableListOf<Any>(
                string(R.string.take_photo),
                string(R.string.album),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        val photoClickListener = ImageSourceClickListener(this)
        // removeAllData before loadData means a second initDialog replaces the rows rather than
        // doubling them.
        getPhotoDialog().adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, photoClickListener))
            removeAllData()
            // divider placed above the separator line and the cancel entry
            photoMenus.add(photoMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(photoMenus)
        }

        val fileMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.delete_file),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Each block menu listener dismisses its menu first, then acts on the index its
        // show*Dialog callback stored.
        val fileClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                getFileDialog().dismissAllowingStateLoss()
                // Position 0 enters order mode. The editor chrome is hidden, the keyboard is
                // updated, and the publish button is relabelled with the confirm text in the
                // level-1 title colour. The link, html video, image, video and audio menus repeat
                // this branch.
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    // Shows the chrome again and removes the file block at the index
                    // showFileDialog stored.
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFileAt(getFileIndex())
                    }
                }
            }
        }
        getFileDialog().adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, fileClickListener))
            removeAllData()
            fileMenus.add(fileMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(fileMenus)
        }

        val linkMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.modify_link_change_text),
                string(R.string.edit),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        val linkClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                linkDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    // Turns a link card into an inline link. The card is removed and an anchor is
                    // inserted at the same index; its text is the card's text or, without one,
                    // what toSafeShortLinkText gives for the URL.
                    1 -> {
                        val headerStyle: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getScrollPosition())
                        if (headerStyle is KoalaLinkView) {
                            // replace the link card with an inline html link
                            findViewById<KoalaRichEditorView>(R.id.editor).removeItemAt(getScrollPosition())
                            findViewById<KoalaRichEditorView>(R.id.editor).insertHtmlAt("<a href=\"${headerStyle.linkData.url}\">${headerStyle.linkData.text
                                    ?: headerStyle.linkData.url.toSafeShortLinkText()}</a>", getScrollPosition())
                        }
                    }
                    // Edit reuses the insert-link listener with the block, so the link screen
                    // opens prefilled. An item that is not a View passes null, and the screen
                    // opens empty under the insert title.
                    2 -> {
                        val headerStyle: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getScrollPosition())
                        if (headerStyle != null) {
                            onInsertLinkClickListener.onClick(headerStyle as? View)
                        }
                    }
                    // Delete shows the chrome again and removes the card at the stored index.
                    3 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeItemAt(getScrollPosition())
                    }
                }
            }
        }
        linkDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, linkClickListener))
            removeAllData()
            linkMenus.add(linkMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(linkMenus)
        }

        val htmlVideoMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.edit_link),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Html video menu. Position 0 is order mode, 1 reopens the video link screen through
        // audioClickListener prefilled from the block, and 2 removes the block at the stored
        // index.
        val htmlVideoClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                htmlVideoDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        val item: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getLastCursorPos())
                        if (item != null) {
                            audioClickListener.onClick(item as? View)
                        }
                    }
                    2 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeAtCursor(getLastCursorPos())
                    }
                }
            }
        }
        htmlVideoDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, htmlVideoClickListener))
            removeAllData()
            htmlVideoMenus.add(htmlVideoMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(htmlVideoMenus)
        }

        val imageMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Image menu: order mode, or delete from the index showImageDialog stored.
        val imageClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                imageDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFromSelectionStart(getSelectionStart())
                    }
                }
            }
        }
        imageDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, imageClickListener))
            removeAllData()
            imageMenus.add(imageMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(imageMenus)
        }

        val videoMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Video menu: order mode, or delete at the index showVideoDialog stored.
        val videoClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                videoDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeToSelectionEnd(getSelectionEnd())
                    }
                }
            }
        }
        videoDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, videoClickListener))
            removeAllData()
            videoMenus.add(videoMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(videoMenus)
        }

        val videoFailedMenus = mutableListOf<Any>(
                string(R.string.new_upload),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Menu for a failed video: retry, or delete at the video menu's stored index.
        val videoFailedClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                videoFailedDialog.dismissAllowingStateLoss()
                when (position) {
                    // Restarts the whole upload. collectFileData rebuilds the queue, and
                    // attachments that already have an http URL or a video id are not sent again.
                    0 -> startUpload()
                    1 -> findViewById<KoalaRichEditorView>(R.id.editor).removeToSelectionEnd(getSelectionEnd())
                }
            }
        }
        videoFailedDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, videoFailedClickListener))
            removeAllData()
            videoFailedMenus.add(videoFailedMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(videoFailedMenus)
        }

        val audioMenus = mutableListOf<Any>(
                string(R.string.modify_order),
                string(R.string.delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Audio menu: order mode, or remove at the index showAudioDialog stored.
        val audioClickListener2 = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                audioDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeParagraph(getParagraphIndex())
                    }
                }
            }
        }
        audioDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, audioClickListener2))
            removeAllData()
            audioMenus.add(audioMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(audioMenus)
        }

        // Confirming updates the keyboard and closes the screen without saving anything.
        dropChangesDialog = AskDialog.instance().apply {
            title = string(R.string.drop_changes)
            sureClick {
                updateWindowFlags()
                finish()
            }
        }

        val draftMenus = mutableListOf<Any>(
                string(R.string.draft_save),
                string(R.string.draft_delete),
                Line(1, dp2px(3f)),
                string(R.string.cancel)
        )
        // Draft menu. Position 0 runs the onPrepare hook, which does nothing here; position 1
        // deletes the draft and closes the screen.
        val draftClickListener = object : MoreClickListener() { // listen text item click
            override fun onItemClick(view: View, position: Int) {
                // onPageStarted() returns the draft menu, so this call dismisses that menu.
                onPageStarted().dismissAllowingStateLoss()
                when (position) {
                    0 -> onPrepare()
                    1 -> deleteDraftAndFinish()
                }
            }
        }
        onPageStarted().adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, draftClickListener))
            removeAllData()
            draftMenus.add(draftMenus.size - 2, Division(0, MyApp.instance.dp2px(10f)))
            loadData(draftMenus)
        }

        // Asks whether to drop empty lines from the pending content. Either button inserts
        // tempContentList, passing true or false.
        autoReplaceDialog = AskDialog.instance().apply {
            title = string(R.string.need_auto_replace_empty_line)
            sureClick(string(R.string.need)) {
                insertContents(true)
            }
            cancelClick(string(R.string.no_need)) {
                insertContents(false)
            }
        }
        // Single-button error dialog, shown by onUploadFailed.
        askDialog2 = AskDialog.instance().apply {
            title = string(R.string.upload_error)
            singleButton = true
        }
    }

    protected lateinit var dropDraftDialog: AskDialog
    private lateinit var autoRemoveEmptyDialog: AskDialog
    private lateinit var uploadErrorDialog: AskDialog

    private val underlineClickListener: View.OnClickListener? = null
    private val linkClickListener: View.OnClickListener? = null
    private val clearStyleClickListener: View.OnClickListener? = null


    /**
     * Shows or hides the menu bar and the label row together. The title strip is only ever hidden
     * here, so passing VISIBLE leaves it as it was.
     */
    protected fun setEditorChromeVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.menu).visibility = visibility
        findViewById<RecyclerView>(R.id.recycle_labels).visibility = visibility
        if (visibility == View.GONE)
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = visibility
    }

    /**
     * Dismisses only dialogs that are currently added. pageFinishedDialog and floatAudioDialog are
     * the draft menu and the file menu. The allow-state-loss form still works after the activity's
     * state has been saved, which can be the case by onDestroy.
     */
    private fun dismissAllDialogs() {
        if (pageFinishedDialog.isAdded)
            pageFinishedDialog.dismissAllowingStateLoss()
        if (imageDialog.isAdded)
            imageDialog.dismissAllowingStateLoss()
        if (floatAudioDialog.isAdded)
            floatAudioDialog.dismissAllowingStateLoss()
        if (videoDialog.isAdded)
            videoDialog.dismissAllowingStateLoss()
        if (audioDialog.isAdded)
            audioDialog.dismissAllowingStateLoss()
        // ProgressDialog is checked with isShowing and closed with dismiss, not handled as a
        // fragment.
        if (progressDialog.isShowing)
            progressDialog.dismiss()
        // These three are lateinit and may never have been assigned. The isInitialized checks
        // guard access that would otherwise throw.
        if (::dropDraftDialog.isInitialized) {
            dropDraftDialog.apply {
                if (isAdded)
                    dismissAllowingStateLoss()
            }
        }
        if (::autoRemoveEmptyDialog.isInitialized) {
            autoRemoveEmptyDialog.apply {
                if (isAdded)
                    dismissAllowingStateLoss()
            }
        }
        if (::uploadErrorDialog.isInitialized) {
            uploadErrorDialog.apply {
                if (isAdded)
                    dismiss()
            }
        }
    }

    /**
     * The protected listener properties give screens the private listeners to bind to their
     * toolbar views. Each returns exactly the listener named in its getter.
     */
    protected val boldListener: View.OnClickListener
        get() = backClickListener

    protected val italicListener: View.OnClickListener
        get() = italicClickListener

    protected val underlineListener: View.OnClickListener?
        get() = underlineClickListener

    protected val strikeListener: View.OnClickListener
        get() = strikeClickListener

    /**
     * Asks for storage, camera and microphone access. On grant, 10 or more videos show a toast and
     * keep the picker closed; otherwise the picker opens with a maximum of 9, size 50, 3 columns
     * and the current image count marked as already selected. A denial does nothing.
     */
    @SuppressLint("CheckResult")
    private fun openGallary() {
        Azure(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
            .subscribe { granted ->
                if (granted) {
                    val richEditor = findViewById<KoalaRichEditorView>(R.id.editor)
                    if (richEditor.videoCount >= 10) {
                        ToastUtils.show(this, getResString(R.string.limit_video_upload_count))
                        return@subscribe
                    }

                    PhotoPicker2.PhotoPickerBuilder(this, coterie?.identifier ?: "")
                        .setMaxCount(9)
                        .setMaxSize(50)
                        .setSelectedCount(richEditor.imageCount)
                        .setColumnCount(3)
                        .build()
                }
            }
            .request()
    }

    private fun openAddVideoUrl() {
        AddVideoUrlActivity.start(this, coterie?.identifier ?: "")
    }

    protected val headingListener: View.OnClickListener
        get() = alignLeftClickListener

    // On the listed manufacturers, probe the microphone with a short test recording
    fun canRecordAudio(): Boolean {
        // For makers not on the list, this returns true at once.
        if (draftList.contains(android.os.Build.MANUFACTURER.toLowerCase())) {
            try {
                var testFile: File? = null
                var duration: Long = 0
                val suc: Boolean
                val instance = AudioRecorder.getInstance()
                // Any exception while preparing, recording or stopping counts as allowed (true),
                // as does one reaching the outer catch.
                try {
                    testFile = File(FileStore.cacheDir(), "audio_permission_test" + ".m4a")
                    instance.prepareRecord(MediaRecorder.AudioSource.MIC,
                        android.media.MediaRecorder.OutputFormat.MPEG_4,
                        android.media.MediaRecorder.AudioEncoder.AAC,
                        testFile)
                    // startRecord's result is kept. stopRecord runs right after it, so the test
                    // file holds at most a moment of audio.
                    suc = instance.startRecord()
                    instance.stopRecord()
                    try {
                        // The file's byte length stands in for the recorded duration, and the test
                        // file is deleted afterwards. A failure here leaves duration at 0.
                        if (testFile != null && testFile.exists()) {
                            duration = testFile.length()
                            testFile.delete()
                        }
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                    return true
                }
                // Returns false when starting failed or the file was empty. For example,
                // startRecord returning true with a 0-byte file still gives false.
                return if (!suc || duration <= 0) {
                    false
                } else {
                    true
                }
            } catch (e: Exception) {
                return true
            }

        }
        return true
    }

    protected val quoteListener: View.OnClickListener
        get() = alignCenterClickListener

    protected val paragraphListener: View.OnClickListener
        get() = alignRightClickListener

    protected val listListener: View.OnClickListener
        get() = clearFormatClickListener

    protected val gravityListener: View.OnClickListener
        get() = this@AbsEditorActivity.gravityClickListener

    protected val linkListener: View.OnClickListener?
        get() = linkClickListener

    protected val imageListener: View.OnClickListener
        get() = this@AbsEditorActivity.imageClickListener

    protected val videoListener: View.OnClickListener
        get() = this@AbsEditorActivity.insertLinkClickListener

    protected val undoListener: View.OnClickListener
        get() = this@AbsEditorActivity.moreMenuClickListener

    protected val redoListener: View.OnClickListener
        get() = this@AbsEditorActivity.redoClickListener

    protected val clearFormatListener: View.OnClickListener?
        get() = clearStyleClickListener

    protected val richEditorCallback: KoalaRichEditorView.Callbacks.ToolbarCallback
        get() = editorCallback

    protected val richEditorListener: KoalaRichEditorView.Callbacks.LinesCallback
        get() = editorStateCallback

    /**
     * A translationX of 0 after truncation to Int (so 0.6 counts as 0) calls showFontMenu; any
     * other value calls hideFontMenu, which slides the menu back to 0. ViewEnableListener disables
     * the toggle container during the 100 ms rotation.
     */
    protected fun toggleFontMenu() {
        val fontMenu = findViewById<LinearLayout>(R.id.font_menu)
        if (fontMenu.translationX.toInt() == 0) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    /**
     * Plays the slide back to 0 and the icon rotation to 360° together with the icon's 50 ms
     * shrink to 0.1 and fade-out. When the fade ends, DrawableSwapListener swaps in the close
     * drawable. The grow and fade-in steps then run, finishing with the 100 ms slide.
     */
    protected fun hideFontMenu() {
        val fontText = findViewById<AppCompatTextView>(R.id.font_text)
        val fontMenu = findViewById<LinearLayout>(R.id.font_menu)
        val fontIcon = findViewById<AppCompatImageView>(R.id.font_icon)
        val fontIconContainer = findViewById<LinearLayout>(R.id.font_icon_container)
        fontText.visibility = View.GONE
        val closeAnim = ObjectAnimator.ofFloat(fontMenu, "translationX", fontMenu.translationX, 0f).setDuration(animDuration)
        val arrowAnim = ObjectAnimator.ofFloat(fontIcon, "rotation", fontIcon.rotation, 360f).setDuration(animDuration)
        arrowAnim.addListener(ViewEnableListener(fontIconContainer))
        val arrowAnim0 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.1F).setDuration(animShortDuration)
        val arrowAnim1 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.1F).setDuration(animShortDuration)
        val arrowAnim2 = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0F).setDuration(animShortDuration)
        arrowAnim2.addListener(DrawableSwapListener(fontIcon, R.drawable.svg_font_menu_close))
        val arrowAnim3 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim4 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim5 = ObjectAnimator.ofFloat(fontIcon, "alpha", 0F, 1f).setDuration(animShortDuration)
        val animatorSet = AnimatorSet()
        // with() starts these five animations together. after() chains each restore step to the
        // end of the step it reverses.
        animatorSet.play(closeAnim).with(arrowAnim).with(arrowAnim0).with(arrowAnim1).with(arrowAnim2)
        animatorSet.play(arrowAnim3).after(arrowAnim0)
        animatorSet.play(arrowAnim4).after(arrowAnim1)
        animatorSet.play(arrowAnim5).after(arrowAnim2)
        animatorSet.start()
    }

    /**
     * Uses the same choreography as hideFontMenu, but the menu slides away instead. The target is
     * the screen width minus the divider's width, so on a 1080 px screen with a 120 px divider it
     * moves to 960 px.
     */
    protected fun showFontMenu() {
        val fontText = findViewById<AppCompatTextView>(R.id.font_text)
        val fontMenu = findViewById<LinearLayout>(R.id.font_menu)
        val divider = findViewById<View>(R.id.divider)
        val fontIcon = findViewById<AppCompatImageView>(R.id.font_icon)
        val fontIconContainer = findViewById<LinearLayout>(R.id.font_icon_container)
        fontText.visibility = View.VISIBLE
        val from = fontMenu.translationX
        val to = (getScreenWidth(this) - divider.width).toFloat()
        val closeAnim = ObjectAnimator.ofFloat(fontMenu, "translationX", from, to).setDuration(animDuration)
        val arrowAnim = ObjectAnimator.ofFloat(fontIcon, "rotation", fontIcon.rotation, 0f).setDuration(animDuration)
        arrowAnim.addListener(ViewEnableListener(fontIconContainer))
        val arrowAnim0 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.5F).setDuration(animShortDuration)
        val arrowAnim1 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.5F).setDuration(animShortDuration)
        val arrowAnim2 = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0F).setDuration(animShortDuration)
        arrowAnim2.addListener(DrawableSwapListener(fontIcon, R.drawable.svg_font_menu))
        val arrowAnim3 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim4 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim5 = ObjectAnimator.ofFloat(fontIcon, "alpha", 0F, 1f).setDuration(animShortDuration)
        val animatorSet = AnimatorSet()
        animatorSet.play(closeAnim).with(arrowAnim).with(arrowAnim0).with(arrowAnim1).with(arrowAnim2)
        animatorSet.play(arrowAnim3).after(arrowAnim0)
        animatorSet.play(arrowAnim4).after(arrowAnim1)
        animatorSet.play(arrowAnim5).after(arrowAnim2)
        animatorSet.start()
    }

    // state holds one bit per active style, indexed as in the branches below
    protected fun updateFontStyleIcons(state: Int) {
        // The text limit is checked and updatePublishButton runs on every style update, before any icon is
        // tinted.
        checkTextLimit()
        updatePublishButton()
        val h1 = findViewById<AppCompatImageView>(R.id.h1)
        val h2 = findViewById<AppCompatImageView>(R.id.h2)
        val bold = findViewById<AppCompatImageView>(R.id.bold)
        val blockQuote = findViewById<AppCompatImageView>(R.id.block_quote)
        val paragraph = findViewById<AppCompatImageView>(R.id.paragraph)
        val gravityContainer = findViewById<LinearLayout>(R.id.gravity_container)
        val gravity = findViewById<AppCompatImageView>(R.id.gravity)
        var enableHeading = false
        var enableParagraphNum = false
        var enableParagraphDot = false
        var enableGravity = false
        // Reads bits 0 to 6 of state; bit 7 has no branch. Bits 0 and 1 tint h1 and h2, 2 is
        // gravity, 3 is bold, 4 is block quote, and 5 and 6 are numbered and dotted paragraphs.
        // For state 41 (bits 0, 3 and 5), h1 and bold are selected, h2 and quote are unselected,
        // the paragraph icon shows numbers and gravity ends disabled.
        for (i in 0..7) {
            when (i) {
                0//heading 1
                -> tintIcon(h1, if (state ushr i and 1 == 1) R.color.font_menu_selected
                else R.color.font_menu_unselected)
                1//heading 2
                -> tintIcon(h2, if (state ushr i and 1 == 1) R.color.font_menu_selected
                else R.color.font_menu_unselected)
                2//gravity
                -> enableGravity = state ushr i and 1 == 1
                3//bold
                -> tintIcon(bold, if (state ushr i and 1 == 1) R.color.font_menu_selected
                else R.color.font_menu_unselected)
                4//quoteEntry
                -> {
                    enableHeading = state ushr i and 1 == 1
                    if (enableHeading)
                        tintIcon(blockQuote, R.color.font_menu_selected)
                    else
                        tintIcon(blockQuote, R.color.font_menu_unselected)
                }
                // The paragraph icon is set here only when bit 5 is on. Bit 6's branch handles the
                // reset, so bit 5 must be read before bit 6.
                5//paragraphNum
                -> {
                    enableParagraphNum = state ushr i and 1 == 1
                    if (enableParagraphNum)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_num))
                }
                6//paragraphDot
                -> {
                    enableParagraphDot = state ushr i and 1 == 1
                    // Resets to the plain icon only when neither bit 5 nor bit 6 is set.
                    if (enableParagraphDot)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_dot))
                    else if (!enableParagraphNum)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_normal))
                }
            }
        }
        // Gravity can be chosen only for plain text. Any of quote, numbered or dotted disables its
        // container and greys its icon.
        if (!enableHeading && !enableParagraphNum && !enableParagraphDot) {
            gravityContainer.isEnabled = true
            if (enableGravity) {
                tintIcon(gravity, R.color.font_menu_selected)
            } else {
                tintIcon(gravity, R.color.font_menu_unselected)
            }
        } else {
            gravityContainer.isEnabled = false
            tintIcon(gravity, R.color.font_menu_disabled)
        }
    }


    /**
     * The comparison is strict: with a limit of 10000, 10000 characters pass and 10001 show the
     * toast. The text is not cut.
     */
    protected fun checkTextLimit() {
        // Compares against the shared limit in the companion object.
        if (findViewById<KoalaRichEditorView>(R.id.editor).charactersCount > maxTextLength) {
            val tip = String.format(
                this.string(R.string.editor_max_text_limit),
                maxTextLength.toString()
            )
            ToastUtils.showToast(this, tip)
        }
    }

    /**
     * color is a colour resource id, resolved here before the view's current drawable is tinted.
     */
    protected fun tintIcon(imageView: ImageView, color: Int) {
        DrawableCompat.setTint(imageView.drawable, ActivityCompat.getColor(this, color))
    }

    /**
     * Opens the user picker for this coterie, with the request and result codes from RequestCodes.
     */
    protected fun openAtUserPage() {
        AtUserActivity.Launcher.start(
            this,
            RequestCodes.atUserRequestCode(),
            getCoterie(),
            RequestCodes.atUserResultCode()
        )
    }


    /**
     * Every post uses the same delay of 0, so the inserts run in list order on the editor's queue
     * and loading(false) runs after the last of them. An empty list just switches loading on and
     * off.
     */
    protected fun insertContents(b: Boolean) {
        loading(true)
        var delay = 0L
        tags.forEach {
            findViewById<KoalaRichEditorView>(R.id.editor).postDelayed({
                insertContent(it, b, delay)
            }, delay)
        }
        findViewById<KoalaRichEditorView>(R.id.editor).postDelayed({
            loading(false)
        }, delay)
    }

    /**
     * Each show*Dialog callback stores the block index before showing its menu, because the menu's
     * click runs later and reads the index back. updateWindowFlags is applied first to handle the
     * keyboard.
     */
    override fun showImageDialog(selectionEnd: Int) {
        // 图片
        this.cursorPosition = selectionEnd
        updateWindowFlags()
        imageDialog.show(supportFragmentManager, "imageDialog")
    }

    override fun showVideoDialog(selectionEnd: Int) {
        this.lastCursorEnd = selectionEnd
        updateWindowFlags()
        videoDialog.show(supportFragmentManager, "videoDialog")
    }

    override fun showHtmlVideoDialog(selectionEnd: Int) {
        this.htmlVideoIndex = selectionEnd
        updateWindowFlags()
        htmlVideoDialog.show(supportFragmentManager, "html_videoDialog")
    }

    override fun showAudioDialog(selectionEnd: Int) {
        audioIndex = selectionEnd
        updateWindowFlags()
        audioDialog.show(supportFragmentManager, "audioDialog")
    }

    /**
     * clearFloatAudio() returns the file menu.
     */
    override fun showFileDialog(selectionEnd: Int) {
        audioCount = selectionEnd
        updateWindowFlags()
        clearFloatAudio().show(supportFragmentManager, "file")
    }

    override fun showLinkDialog(selectionEnd: Int) {
        linkIndex = selectionEnd
        updateWindowFlags()
        linkDialog.show(supportFragmentManager, "linkDialog")
    }

    /**
     * Order matters here. The layout is set before the adapter attaches, the add entry is loaded
     * at the end, and pinned labels are inserted at position 0 afterwards, so the add entry stays
     * last. If the row has no LinearLayoutManager at this point, this first call sets up the
     * horizontal row.
     */
    protected fun initLabel(type: Int = 5) {
        labelType = type
        updateLabelLayout()

        with(getListAdapter()) {
            register(
                LabelViewHolder::class.java,
                imageAdapter,
                mapOf("identifier" to (getCoterie()?.identifier ?: "")
                )
            )
            register(
                AddLabelViewHolder::class.java,
                addLabelAdapter
            )
            attachTo(findViewById<RecyclerView>(R.id.recycle_labels))
            // The add entry exists only when the coterie allows custom labels. It starts with the
            // adapter's itemCount at that moment.
            if (getCoterie()?.allow_custom_label == true) {
                loadData(AddLabelModel(itemCount))
            }
        }

        loadPinnedLabels()
        // Tapping the arrow area flips between the one-line row and the flow layout through
        // triggerP.
        findViewById<RelativeLayout>(R.id.labelUpLayout).setOnClickListener {
            triggerP(this)
        }
    }

    /**
     * A horizontal LinearLayoutManager is replaced by the flow layout: up to 5.5 lines, 10 dp
     * gaps, 13 dp right padding and the arrow at 0°. Any other layout manager is replaced by the
     * horizontal row, with 37 dp right padding and the arrow at 180°.
     */
    private fun updateLabelLayout() {
        val isHorizontalLabel = findViewById<RecyclerView>(R.id.recycle_labels)
            .layoutManager is LinearLayoutManager
        if (isHorizontalLabel) {
            findViewById<LabelFrame>(R.id.recycleLabelLayout).setPadding(
                0, 0, dp2px(this, 13f).toInt(), 0
            )
            findViewById<AppCompatImageView>(R.id.ivDropDown).animate()
                .rotation(0F).setDuration(100).start()
            findViewById<RecyclerView>(R.id.recycle_labels).apply {
                layoutManager =
                    FlowLayoutManager().apply {
                        maxLines(5.5f)
                        setHorizontalSpacing(dp2px(this@AbsEditorActivity, 10f))
                        setVerticalSpacing(dp2px(this@AbsEditorActivity, 10f))
                    }
            }
            // The other layout's decoration is removed before this one is added, so offsets never
            // stack.
            findViewById<RecyclerView>(R.id.recycle_labels).removeItemDecoration(
                labelItemDecoration
            )
            findViewById<RecyclerView>(R.id.recycle_labels).addItemDecoration(
                bottomItemDecoration
            )
        } else {
            findViewById<LabelFrame>(R.id.recycleLabelLayout).setPadding(
                0, 0, dp2px(this@AbsEditorActivity, 37F).toInt(), 0
            )
            findViewById<AppCompatImageView>(R.id.ivDropDown).animate()
                .rotation(180F).setDuration(100).start()
            findViewById<RecyclerView>(R.id.recycle_labels).apply {
                layoutManager =
                    LinearLayoutManager(this@AbsEditorActivity, LinearLayoutManager.HORIZONTAL, false)
            }
            findViewById<RecyclerView>(R.id.recycle_labels).removeItemDecoration(
                bottomItemDecoration
            )
            findViewById<RecyclerView>(R.id.recycle_labels).addItemDecoration(
                labelItemDecoration
            )
        }
    }

    /**
     * Puts the given labels at the front as selected. Labels with matching ids are removed first
     * so none appears twice, then only normal-type labels the member may edit are inserted. A null
     * list changes nothing and returns right after the notify.
     */
    fun setSelectedLabels(labels: List<Label>?) {
        // Removing through the iterator avoids changing the list while it is being walked.
        with(getListAdapter().list.iterator()) {
            forEach {
                if (it is Label && labels?.filter { mode ->
                        mode.id == it.id
                    }?.isNotEmpty() == true) {
                    remove()
                }
            }
        }

        getListAdapter().notifyDataSetChanged()
        // Every given label is marked selected, including those the filter below leaves out.
        labels?.forEach {
            it.isClicked = true
        }
        // 添加
        getListAdapter().loadData(
            0,
            labels?.filter { label ->
                run {
                    label.type_name == LabelType.normal.name
                            && LabelPermissions.canEditLabel(
                        label,
                        SingleCoterieCache.instance?.getCoterie(getCoterie()?.identifier ?: "")?.me
                    )
                }
            } ?: return
        )

        // For instance, two labels set here plus one selected pinned label give a count of 3 on
        // the add entry.
        val labelClickedCount =
            getListAdapter().list.count { (it as? Label)?.isClicked == true }

        var index = getListAdapter().list.indexOfLast { it is AddLabelModel }
        // The count is updated only when the add entry exists and is not at position 0.
        if (index > 0) {
            val l = getListAdapter().list[index] as? AddLabelModel
            l?.labelCount = labelClickedCount
            getListAdapter().notifyItemChanged(index, labelClickedCount)
        }

        findViewById<RecyclerView>(R.id.recycle_labels).scrollToPosition(0)

        updateLabelUpVisibility()
    }

    /**
     * Waits for a layout pass in which the label row has a height, then removes itself. In the
     * horizontal row, the expand arrow is hidden when the last item is fully visible and shown
     * otherwise. In the flow layout, the arrow's visibility is left alone.
     */
    private fun updateLabelUpVisibility() {
        // 监听RecyclerView加载数据完毕事件
        findViewById<RecyclerView>(R.id.recycle_labels).viewTreeObserver.addOnGlobalLayoutListener(
            object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // 确保RecyclerView已加载数据
                    if (findViewById<RecyclerView>(R.id.recycle_labels).measuredHeight > 0) {
                        // 移除监听器，防止重复调用
                        findViewById<RecyclerView>(R.id.recycle_labels).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )

                        // 横向排列时，最后一项完全可见则隐藏展开按钮
                        val layoutManager =
                            findViewById<RecyclerView>(R.id.recycle_labels).layoutManager
                        if (layoutManager is LinearLayoutManager &&
                            layoutManager.orientation == LinearLayoutManager.HORIZONTAL
                        ) {
                            // With no items, findLastCompletelyVisibleItemPosition gives -1 and
                            // itemCount − 1 is also -1, so the arrow hides.
                            findViewById<RelativeLayout>(R.id.labelUpLayout).visibility =
                                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                                    View.GONE
                                } else {
                                    View.VISIBLE
                                }
                        }
                    }
                }
            }
        )
    }

    /**
     * Inserts the coterie's pinned labels at the front, keeping only editable normal-type ones.
     * Each is marked pinned, and is selected only when its id matches the intent's default label.
     */
    private fun loadPinnedLabels() {
        // Without a coterie identifier, the return below leaves loadPinnedLabels itself and skips
        // updateLabelUpVisibility. A null cache or an unknown coterie only skips the insert.
        SingleCoterieCache.instance?.let { cache ->
            val coterieId = getCoterie()?.identifier ?: return
            cache.getCoterie(coterieId)?.let { coterie ->
                getListAdapter().loadData(
                    0,
                    coterie.pinned_labels?.filter { label ->
                        run {
                            LabelPermissions.canEditLabel(
                                label,
                                coterie.me
                            ) && label.type_name == LabelType.normal.name
                        }
                    }?.onEach { label ->
                        label.isClicked = label.id == getLabel()?.id
                        label.isPinned = true
                    } ?: emptyList<Label>()
                )
            }
        }

        updateLabelUpVisibility()
    }

    /**
     * A name that matches existing labels moves those labels to the front as selected. A new name
     * is created through the label view model, and the result is inserted selected at the front
     * once the call returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        Log.d("MyEventBus", this@AbsEditorActivity.javaClass.name + " AddLabelEvent " + event)

        val labels = getListAdapter().list.filter {
            (it as? Label)?.name == event.name
        }
        if (!labels.isNullOrEmpty()) {
            labels.forEach { getListAdapter().removeData(it) }
            // removeData followed by loadData at 0 keeps labels with the same name together at the
            // front, all marked selected.
            getListAdapter().loadData(0, labels.onEach { (it as? Label)?.isClicked = true })
        } else {
            getCoterie()?.identifier?.let { identifier ->
                getNetworkViewModel().createLabel(identifier, event.name) { label ->
                    // add label
                    getListAdapter().loadData(0, label.apply { isClicked = true })
                    // For example, a new label plus two already selected ones gives 3.
                    val labelClickedCount =
                        getListAdapter().list.filter { (it as? Label)?.isClicked == true }.size

                    val index = getListAdapter().list.indexOfLast { it is AddLabelModel }
                    if (index > 0) {
                        (getListAdapter().list[index] as? AddLabelModel)?.labelCount = labelClickedCount
                        getListAdapter().notifyDataSetChanged()
                    }
                    triggerQ(this)
                }
            }
        }
        // These steps run right away, before any createLabel callback arrives.
        findViewById<RecyclerView>(R.id.recycle_labels).scrollToPosition(0)
        updatePublishButton()
        findViewById<KoalaRichEditorView>(R.id.editor).performClick()
    }

    /**
     * One callback object serves the activity's whole life, so total and progress carry across the
     * queue between uploadNextFile calls.
     */
    private val uploadListener by lazy { UploadCallback(this) }


    /**
     * Add a file from a file path
     * 从文件路径添加文件
     * @param selectedFilePath
     * @param isOnlyDesc
     */
    protected fun addFileFromPath(selectedFilePath: String, isOnlyDesc: Boolean) {

        // At 10 or more file blocks, the file is refused with a toast.
        if (findViewById<KoalaRichEditorView>(R.id.editor).getFileCount() >= 10) {
            ToastUtils.showToast(this, getResString(this, R.string.max_file_size))
            return
        }

        val fileData = FileData()
        // A missing path is refused before any size is read.
        val file = File(selectedFilePath)

        // 检查文件是否存在
        if (!file.exists()) {
            ToastUtils.showToast(this, getResString(this, R.string.file_not_found))
            return
        }

        // 使用Channel获取文件大小
        var fileSize = 0L
        // The size decides the limit check. The channel size is used first, and the file's length
        // if opening fails; the stream is closed in finally on both paths.
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }
        // The comparison is strict: a file exactly at the limit is accepted, and one byte more is
        // refused.
        if (fileSize > audioFailCount) {
            ToastUtils.showToast(this, getResString(this, R.string.limit_file_upload_size))
            return
        }

        // 设置为文件类型 1为文件
        fileData.type = 1
        fileData.filePath = selectedFilePath
        fileData.fileSize = fileSize

        // 获取文件名
        val fileName = EditorFileUtils.getFileNameWithoutExtension(selectedFilePath)
        // The title is the file name without its extension, for display. fileName is a random
        // UUID, so two picks of the same path get distinct names.
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        // desc is the formatted size. The extension is derived from the MIME type, with the path
        // passed along.
        fileData.desc = EditorFileUtils.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(selectedFilePath)
        fileData.fileExtension = "." + EditorFileUtils.getExtensionForContentType(
            fileData.contentType,
            selectedFilePath
        )
        // Passes false, false and isOnlyDesc to addFile. onAttachmentAdded then marks the draft
        // changed and refreshes the media buttons.
        findViewById<KoalaRichEditorView>(R.id.editor).addFile(
            fileData,
            false,
            false,
            isOnlyDesc
        )
        onAttachmentAdded()
    }

    /**
     * Add a link
     * 添加链接
     * @param linkUrl
     * @param linkTitle
     */
    protected fun onLinkSelected(linkUrl: String, linkTitle: String?, isImportant: Boolean = true) {
        // Wraps the URL and optional title in LinkData and adds a link card. isImportant is passed
        // through unchanged.
        val linkData = LinkData()
        linkData.linkUrl = linkUrl
        linkData.linkTitle = linkTitle

        findViewById<KoalaRichEditorView>(R.id.editor).addLink(
            linkData,
            false,
            false,
            isImportant
        )

        onAttachmentAdded()
    }

    protected fun addParsedVideo(bean: ParseHtmlVideoResponse, isImportant: Boolean) {

        // The card takes the response's save URL, title and cover image.
        val linkData = LinkData()
        linkData.linkUrl = bean.getSaveUrl()
        linkData.linkTitle = bean.getTitle()
        linkData.linkImageUrl = bean.cover

        val editor = findViewById<KoalaRichEditorView>(R.id.editor)
        // 添加链接项
        editor.addVideoLink(linkData, false, false, isImportant)
        onAttachmentAdded()
    }

    /**
     * Add an image
     * 添加图片
     * @param selectedImagePath 选择的图片路径
     */
    protected fun onImageSelected(
        selectedImagePath: String,
        isShowOriginal: Boolean = false,
        isImportant: Boolean = true
    ) {

        // 检查文件类型是否支持
        if (!EditorFileUtils.hasKnownExtension(selectedImagePath)) {
            ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
            return
        }

        // The type is checked before the 50-image limit, so an unsupported file gets the type
        // toast even at the limit.
        if (findViewById<KoalaRichEditorView>(R.id.editor).getImageCount() >= 50) {
            ToastUtils.showToast(this, getResString(this, R.string.max_image_size))
            return
        }

        // Images have no byte limit here. The size only fills desc and fileSize.
        val file = File(selectedImagePath)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }

        val fileData = FileData()

        // 设置为文件类型 0为图片
        fileData.type = 0
        fileData.filePath = selectedImagePath

        // 获取文件名
        val fileName = EditorFileUtils.getFileNameWithoutExtension(selectedImagePath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.contentType = EditorFileUtils.getMimeType(selectedImagePath)
        var type = EditorFileUtils.getExtensionForContentType(fileData.contentType)
        // An extension the content type cannot name falls back to jpg, so "unKnow" gives ".jpg".
        if (type == "unKnow") {
            type = "jpg"
        }
        fileData.fileExtension = "." + type
        fileData.desc = EditorFileUtils.formatFileSize(fileSize)
        fileData.fileSize = fileSize
        // original_pic carries "1" when the original was requested and "0" otherwise.
        fileData.original_pic = if (isShowOriginal) "1" else "0"

        findViewById<KoalaRichEditorView>(R.id.editor).addImage(
            fileData,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add images
     * 添加图片
     * @param selectedImagePaths 选择的图片路径
     */
    protected fun onImagesSelected(
        selectedImagePaths: ArrayList<String>,
        isShowOriginal: Boolean = false,
        isImportant: Boolean = true
    ) {
        // Items are collected first and added in one addImages call. A path that fails the type or
        // count check is skipped with a toast while the rest continue.
        val fileDatas = ArrayList<FileData>()
        for (selectedImagePath in selectedImagePaths) {

            // 检查文件类型是否支持
            if (!EditorFileUtils.hasKnownExtension(selectedImagePath)) {
                ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
                continue
            }

            if (findViewById<KoalaRichEditorView>(R.id.editor).getImageCount() >= 50) {
                ToastUtils.showToast(this, getResString(this, R.string.max_image_size))
                continue
            }

            val file = File(selectedImagePath)
            // 使用Channel获取文件大小
            var fileSize = 0L
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(file)
                val channel = inputStream.channel
                fileSize = channel.size() // 获取文件大小（字节）
            } catch (e: Exception) {
                // 失败时使用默认方法
                fileSize = file.length()
            } finally {
                // 确保关闭流
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                }
            }

            val fileData = FileData()

            // 设置为文件类型 0为图片
            fileData.type = 0
            fileData.filePath = selectedImagePath

            // 获取文件名
            val fileName = EditorFileUtils.getFileNameWithoutExtension(selectedImagePath)
            fileData.title = fileName

            // 生成UUID
            fileData.fileName = UUID.randomUUID().toString()

            fileData.contentType = EditorFileUtils.getMimeType(selectedImagePath)
            var type = EditorFileUtils.getExtensionForContentType(fileData.contentType)
            if (type == "unKnow") {
                type = "jpg"
            }
            fileData.fileExtension = "." + type
            fileData.desc = EditorFileUtils.formatFileSize(fileSize)
            fileData.fileSize = fileSize
            fileData.original_pic = if (isShowOriginal) "1" else "0"
            // The picture's size (bounds only), which the post's image attachment carries
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
            // filled. A file that cannot be decoded leaves them at -1.
            BitmapFactory.decodeFile(selectedImagePath, bounds)
            fileData.width = bounds.outWidth
            fileData.height = bounds.outHeight
            fileDatas.add(fileData)
        }

        findViewById<KoalaRichEditorView>(R.id.editor).addImages(
            fileDatas,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add videos
     * 添加视频
     * @param videoBean 选择的视频
     */
    protected fun onVideoSelected(
        videoBean: VideoBean,
        isImportant: Boolean = true
    ) {
        // This method has no count check. openGallary refuses to open the picker at 10 videos.
        val file = File(videoBean.path)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }
        // Compared with audioTestStatus, the companion's copy of the video limit.
        if (fileSize > audioTestStatus) {
            ToastUtils.showToast(this, getResString(this, R.string.limit_video_upload_size))
            return
        }

        val videoPath = videoBean.path
        val fileData = FileData()

        // 设置为文件类型 2为视频
        fileData.type = 2
        fileData.filePath = videoPath

        // 获取文件名
        val fileName = EditorFileUtils.getFileNameWithoutExtension(videoPath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.desc = EditorFileUtils.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(videoPath)
        fileData.fileExtension =
            "." + EditorFileUtils.getExtensionForContentType(fileData.contentType)
        fileData.fileSize = fileSize
        // duration is converted to Double. Width and height come from the picker's bean, not from
        // the file.
        fileData.duration = videoBean.duration.toDouble()
        fileData.width = videoBean.width
        fileData.height = videoBean.height
        findViewById<KoalaRichEditorView>(R.id.editor).addVideo(
            fileData,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add audio
     * 添加语音文件
     * @param audioBean 选择的语音
     */
    protected fun onAudioSelected(
        audioBean: AttachmentAudio,
        needHide: Boolean = false,
        isImportant: Boolean = true
    ) {
        // 检查文件类型是否支持
        if (!EditorFileUtils.hasKnownExtension(audioBean.url)) {
            ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
            return
        }

        val file = File(audioBean.url)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }

        val audioPath = audioBean.url
        val fileData = FileData()

        // 设置为文件类型 3为音频
        fileData.type = 3
        fileData.filePath = audioPath

        // 获取文件名
        val fileName = EditorFileUtils.getFileNameWithoutExtension(audioPath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        // desc is built from the size measured on disk, while fileSize takes the bean's own
        // filesize.
        fileData.desc = EditorFileUtils.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(audioPath)
        fileData.fileExtension =
            "." + EditorFileUtils.getExtensionForContentType(fileData.contentType)
        fileData.fileSize = audioBean.filesize
        fileData.duration = audioBean.duration
        // needHide is handed to the editor as the third argument.
        findViewById<KoalaRichEditorView>(R.id.editor).addAudio(
            fileData,
            false,
            needHide,
            isImportant
        )
        onAttachmentAdded()
    }

    // ── handles uploading images and videos to OSSUtils ──────────────────────────────────

    /**
     * 依次上传已添加的附件
     */
    protected fun startUpload() {
        // Runs in this order: the keyboard is handled, the progress UI is chosen by draftLoaded,
        // the queue is rebuilt, the total is fixed to the queue length, and the first upload
        // starts.
        updateWindowFlags();
        if (draftLoaded) {
            getProgressDialog().show();
        } else {
            loading(true, false);
        }
        this.collectFileData()
        // Items the loop later skips as already remote still count in this total, so progress
        // reaches total only once every item has been passed.
        val finalImageFilesCount = this.imageFiles.size

        this.uploadListener.setTotal(finalImageFilesCount)
        this.uploadNextFile()
    }

    /**
     * Takes the head of the queue. A remote URL is skipped at once; any other path is uploaded,
     * and the head stays in place until onFileUploaded removes it.
     */
    private fun uploadNextFile() {
        if (this.imageFiles.size > 0) {
            val file: FileData = this.imageFiles[0]
            // fileUrl wins over filePath when it is set.
            var filePath = file.fileUrl
            if (filePath == null || filePath.isEmpty()) {
                filePath = file.filePath
            }

            // collectFileData queues only items that have a URL or path, so this assertion holds
            // for its queue.
            if (filePath!!.startsWith("http")) {
                // 已上传的附件直接跳过
                this.imageFiles.remove(file)
                // Progress is the number of items already passed: total 3 with 2 left gives 1.
                this.uploadListener.setProgress(this.uploadListener.getTotal() - this.imageFiles.size)
                this.uploadNextFile()
            } else {
                this.uploadListener.setUrl(filePath)
                this.uploadListener.setUploadFile(file)

                // The video route needs both a video path and type 2. Every other item, including
                // a video-like file of another type, uses the plain file upload.
                if (EditorFileUtils.isVideoFile(filePath) && file.type == 2) {
                    OSSUtils.uploadVideoAsync(
                        file,
                        this.uploadListener,
                        this.coterie?.identifier ?: ""
                    )
                } else {
                    OSSUtils.uploadFileAsync(
                        filePath,
                        true,
                        this.uploadListener,
                        this.coterie?.identifier ?: ""
                    )
                }
            }
        } else {
            // An empty queue ends the upload, including one that was empty from the start.
            onUploadsFinished()
        }
    }

    /**
     * Synchronized and rechecks emptiness, so the finishing steps run only for an empty queue.
     */
    @Synchronized
    private fun onUploadsFinished() {
        if (this.imageFiles.isEmpty()) {
            this.getProgressDialog().dismiss()

            // After the progress dialog closes, a loaded draft switches to the loading state
            // before initLayout runs.
            if (this.draftLoaded) {
                loading(true, false)
            }
            initLayout()
        }
    }


    /**
     * Name of the last camera picture. It stays empty until startCameraCapture sets it.
     */
    private var captureFileName: String = ""

    /* Gathers every attachment that has a URL or path, and separately those that still need uploading */
    protected fun collectFileData() {
        // Both lists are cleared first, so calling this again does not duplicate entries.
        getImageFiles().clear()
        getVideoFiles().clear()

        val editor = findViewCached(ViewIds.id.editor) as KoalaRichEditorView
        // Walks the editor's blocks in order, so each attachment's index in videoFiles follows its
        // position in the body.
        editor.allViews.forEach {
            if (it is KoalaImageView) {
                // For images, audio and files, the value checked is fileUrl when set, else
                // filePath. An image with an empty fileUrl and a local filePath is both listed and
                // queued; one whose fileUrl starts with http is only listed.
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    /*Skip items that have neither a URL nor a local path*/
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                /*Files that are already remote (http) are not uploaded again*/
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaVideoView) {
                // Videos check videoId the same way, and are queued only while videoId is empty,
                // whatever their fileUrl.
                if (it.fileData.videoId.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.videoId }.isNullOrEmpty()) {
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                /*Videos that already have an id are not uploaded again*/
                if (it.fileData.videoId.isNullOrEmpty()) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaAudioView) {
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            } else if (it is KoalaFileView) {
                if (it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }.isNullOrEmpty()) {
                    /*Skip items that have neither a URL nor a local path*/
                    return@forEach
                }
                getVideoFiles().add(it.fileData)
                if (!it.fileData.fileUrl.isNullOrEmpty().let { empty -> if (empty) it.fileData.filePath else it.fileData.fileUrl }!!.startsWith("http")) {
                    getImageFiles().add(it.fileData)
                }
            }

        }

    }

	/**
	 * Writes the editor's blocks in order as HTML. olType tracks an open ordered list (1) or
	 * unordered list (2), and any non-list block closes it first. Text blocks "numbered a,
	 * numbered b, plain c" give an ordered list with two items followed by a left-aligned
	 * paragraph. Attachment ids are positions in videoFiles, so collectFileData must already have
	 * run; an attachment not in that list gets -1.
	 */
	protected fun buildHtmlContent(): String {
		// Collect HTML part
		val allViews = (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).allViews
		val sb = StringBuilder()

		/**
		 * 1、link Card -> a[href] div
		 * 2、blockquote mark
		 * 3、ol li
		 */
		var olType = 0 // 0,default;1,ol;2,ul
		allViews.forEachIndexed { index, koalaView ->
			when (koalaView) {
				is KoalaCardView -> {
					when (olType) {
						1 -> sb.append("</ol>")
						2 -> sb.append("</ul>")
					}
					olType = 0
					appendCardHtml(koalaView, sb)
				}
				is KoalaEditTextView -> {
					// Each paragraph of a text block takes the block's own style, so all its
					// paragraphs become quotes, headings or list items alike.
					koalaView.splitParagraphs().forEach {
						if (koalaView.isQuote()) {
							when (olType) {
								1 -> sb.append("</ol>")
								2 -> sb.append("</ul>")
							}
							olType = 0
							sb.append("<blockquote>")
							// Quote paragraphs lose their newlines.
							sb.append(it.replace("\n", ""))
							sb.append("</blockquote>")
						} else {
							if (koalaView.headingLevel() == 1) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								// Only CENTER gives center-text; every other gravity writes
								// left-text.
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<h1 class=\"center-text\">")
								} else {
									sb.append("<h1 class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</h1>")
							} else if (koalaView.headingLevel() == 2) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<h2 class=\"center-text\">")
								} else {
									sb.append("<h2 class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</h2>")
							} else if (koalaView.listType() == 1) {
								// A list of the same kind stays open. Switching between numbered
								// and dotted closes one list and opens the other.
								when (olType) {
									0 -> sb.append("<ol>")
									2 -> {
										sb.append("</ul>")
										sb.append("<ol>")
									}
								}
								olType = 1
								sb.append("<li>")
								sb.append(it)
								sb.append("</li>")
							} else if (koalaView.listType() == 2) {
								when (olType) {
									0 -> sb.append("<ul>")
									1 -> {
										sb.append("</ol>")
										sb.append("<ul>")
									}
								}
								olType = 2
								sb.append("<li>")
								sb.append(it)
								sb.append("</li>")
							} else {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
								if (koalaView.gravity == Gravity.CENTER) {
									sb.append("<p class=\"center-text\">")
								} else {
									sb.append("<p class=\"left-text\">")
								}
								sb.append(it)
								sb.append("</p>")
							}
							// When the last block is a text block, its open list is closed after
							// its paragraphs.
							if (index == allViews.size - 1) {
								when (olType) {
									1 -> sb.append("</ol>")
									2 -> sb.append("</ul>")
								}
								olType = 0
							}
						}
					}

				}
				is KoalaImageView -> {
					/*Skip images without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						// indexOf matches the FileData object and gives its position in
						// videoFiles.
						sb.append("type=\"image\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaVideoView -> {
					/*Skip videos without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"video\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaAudioView -> {
					/*Skip audio without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"audio\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaSliderView -> {
					/*Sliders add nothing to the body*/
				}
				is KoalaFileView -> {
					/*Skip files without file data*/
					if (koalaView.fileData != null) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<attachment ")
						sb.append("type=\"file\" id=\"${getVideoFiles().indexOf(koalaView.fileData)}\"")
						sb.append("/>")
					}
				}
				is KoalaLinkView -> {
					/*Skip links without link data*/
					if (koalaView.hasLinkData()) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<linkcard ")
						// data-index is the block's position among all blocks. href, image and
						// desc are escaped, and a null image or desc becomes empty.
						sb.append(
								"href=\"${escapeHtml(koalaView.linkData.url)}\" " +
										"data-index=\"$index\" " +
										"data-image=\"${escapeHtml(koalaView.linkData.image
												?: "")}\" " +
										"data-desc=\"${escapeHtml(koalaView.linkData.desc
												?: "")}\" "
						)

						sb.append(">")
						// The link text is the escaped title passed through formatLinkTitle, or,
						// without a title, linkTitleFromUrl of the URL.
						sb.append(escapeHtml(koalaView.linkData.title
								?.let { it1 -> it1.formatLinkTitle() }
								?: koalaView.linkData.url.linkTitleFromUrl()))
						sb.append("</linkcard>")
					}
				}
				is KoalaHtmlVideoView -> {
					if (koalaView.hasLinkData()) {
						when (olType) {
							1 -> sb.append("</ol>")
							2 -> sb.append("</ul>")
						}
						olType = 0
						sb.append("<linkcard ")
						// Built the same way as a link card, with data-type set to video.
						sb.append(
								"href=\"${escapeHtml(koalaView.linkData.url)}\" " +
										"data-index=\"$index\" " +
										"data-image=\"${escapeHtml(koalaView.linkData.image
												?: "")}\" " +
										"data-desc=\"${escapeHtml(koalaView.linkData.desc
												?: "")}\" " +
										"data-type=\"video\""
						)

						sb.append(">")
						sb.append(escapeHtml(koalaView.linkData.title
								?.let { it1 -> it1.formatLinkTitle() }
								?: koalaView.linkData.url.linkTitleFromUrl()))
						sb.append("</linkcard>")
					}
				}
				is KoalaVoteView -> {
					when (olType) {
						1 -> sb.append("</ol>")
						2 -> sb.append("</ul>")
					}
					olType = 0
					// data-index is the block's position, and the vote title is escaped.
					sb.append("<vote data-index=\"$index\">${escapeHtml(koalaView.mData.title)}</vote>")
				}
			}
		}
		// The whole body is written to the error log before it is returned.
		sb.toString().logErrorDefaultTag()

		return sb.toString()
	}

    /**
     * Appends an anchor wrapping a card div with title, intro, site name, an optional icon and a
     * thumbnail; a card without data leaves sb unchanged. Article, link and page types share the
     * link-card class with unknown types, while music and video get their own classes.
     */
    private fun appendCardHtml(koalaCardView: KoalaCardView, sb: StringBuilder): StringBuilder {
        val cardData = koalaCardView.getData() ?: return sb
        sb.append(" <a href=\"").append(escapeHtml(cardData.url)).append("\"").append(">")
        when (UrlCardHelper.parseType(cardData.type)) {
            EditorItem.TYPE_ARTICLE, EditorItem.TYPE_LINK, EditorItem.TYPE_PAGE -> {
                sb.append(" <div  class=\"msp-card link-card\" ")
            }
            EditorItem.TYPE_MUSIC -> {
                sb.append(" <div  class=\"msp-card music-card\" ")
            }
            EditorItem.TYPE_VIDEO -> {
                sb.append(" <div  class=\"msp-card video-card\" ")
            }
            else -> {
                sb.append(" <div  class=\"msp-card link-card\" ")
            }
        }
        sb.append("src=\" ").append(escapeHtml(cardData.url)).append("\"").append(">")
        sb.append(
                "<div class=\"card-main\"><div class=\"card-title\">" + escapeHtml(cardData.title) + "</div>")
        sb.append("<div class=\"card-intro\">" + escapeHtml(cardData.shortDesc) + "</div>")
        sb.append("<div class=\"card-extra-info\">")
        // The icon from iconUrl of the local path is added only when it is non-empty.
        if (!UrlCardHelper.iconUrl(cardData.localPath).isNullOrEmpty()) {
            sb.append("<img src=\"").append(UrlCardHelper.iconUrl(cardData.localPath)).append("\"/>")
        }
        sb.append("<span >").append(escapeHtml(cardData.sitename)).append("</span>")
        sb.append("</div></div>")
        sb.append("<div class=\"card-thumbnail\"><img src=\"")
        // A missing thumbnail falls back to iconUrl("default").
        if (!cardData.thumbnail.isNullOrEmpty()) {
            sb.append(escapeHtml(cardData.thumbnail))
        } else {
            sb.append(escapeHtml(UrlCardHelper.iconUrl("default")))
        }
        sb.append("\"></div>")
        sb.append("</div>")
        sb.append("</a>")
        return sb
    }

    /**
     * A null value becomes the text null, because Any?.toString() returns that. Call sites pass an
     * empty string through elvis for optional fields.
     */
    private fun escapeHtml(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    /**
     * Accepts any openable type. The picked file comes back in onActivityResult under
     * RequestCodes.PICK_FILE.
     */
    private fun openFilePicker() {
        updateWindowFlags()

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        startActivityForResult(intent, RequestCodes.PICK_FILE)
    }

    /**
     * Copies in 1 KB chunks. Any exception ends the copy quietly with whatever was already
     * written. Both streams are closed separately, so one failing close does not skip the other.
     */
    protected fun copyFile(fromFile: File, toFile: File) {
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null

        try {
            fis = FileInputStream(fromFile)
            fos = FileOutputStream(toFile)

            val buffer = ByteArray(1024)

            var size: Int
            size = fis.read(buffer)
            // read returns -1 at the end of the input.
            while (size != -1) {
                fos.write(buffer, 0, size)
                size = fis.read(buffer)
            }
        } catch (e: Exception) {
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
            }

            try {
                fos?.close()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Deletes the folder together with everything in it.
     */
    protected fun deleteFolder(folder: File) {
        // Works depth first, removing children before their folder. When listFiles gives null, for
        // example for a plain file, it returns without deleting anything. A folder that does not
        // exist just gets a delete call with nothing to remove.
        if (folder.exists()) {
            val files = folder.listFiles()
            if ( files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        deleteFolder(file)
                    } else {
                        file.delete()
                    }
                }
            } else {
                return
            }
        }
        folder.delete()
    }

    /**
     * The draft folder under the internal image directory.
     */
    protected fun getDraftDir(): String {
        return "${MyApp.instance.getInternalImgDir()}/draft"
    }

    /**
     * Returns the first 8 hex characters of the MD5 of the string's UTF-8 bytes, or "unknown" when
     * the digest cannot be computed.
     */
    protected fun md5Prefix(str: String): String {
        var digest: ByteArray? = null
        try {
            val md = MessageDigest.getInstance("MD5")
            digest = md.digest(str.toByteArray(Charset.forName("utf-8")))
            return toHexString(digest)
        } catch (e: Exception) {
        }

        return "unknown"
    }

    private fun toHexString(bytes: ByteArray): String {

        val result = StringBuilder(2 * bytes.size)

        for (i in bytes.indices) {
            // Writes the high nibble, then the low nibble. Masking with 0x0f handles negative
            // bytes: -89 (0xA7) gives A, then 7.
            result.append(HEX_DIGITS[bytes[i].toInt() shr 4 and 0x0f]).append(
                    HEX_DIGITS[(bytes[i]
                            .toInt() and 0x0f)])
        }

        // MD5 yields 16 bytes, which is 32 characters, cut here to the first 8.
        return if (result.length > 8) {
            result.substring(0, 8)
        } else {
            result.toString()
        }
    }

    /**
     * The timestamped name starts with capture_ and ends with .jpg, which deleteCaptureFile
     * requires. The camera writes to the given URI and answers under RequestCodes.TAKE_PHOTO.
     */
    fun startCameraCapture() {
        captureFileName = "capture_${System.currentTimeMillis()}.jpg"
        val captureFile = File(getExternalImgDir(this), captureFileName)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(captureFile))

        startActivityForResult(intent, RequestCodes.TAKE_PHOTO)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Sets editing, retitles the screen, turns on the editor's order mode and shows the menu
     * cover. exitOrderMode undoes each of these steps.
     */
    protected fun enterOrderMode() {
        editing = true
        val titleView = findViewCached(ViewIds.id.editor_title) as AppCompatTextView
        titleView.text = this.getStringCompat(R.string.modify_order)
        (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setOrderMode(true)
        findViewCached(ViewIds.id.menu_cover).visibility = View.VISIBLE
    }

    protected fun exitOrderMode() {
        val titleView = findViewCached(ViewIds.id.editor_title) as AppCompatTextView
        titleView.text = this.getStringCompat(R.string.edit_post)
        editing = false
        (findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setOrderMode(false)
        findViewCached(ViewIds.id.menu_cover).visibility = View.GONE
    }

    /**
     * While loading, the keyboard is toggled; otherwise it is hidden.
     */
    protected fun updateWindowFlags() {
        if (isLoading) {
            this.toggleSoftInputFor()
        } else {
            this.hideSoftInput()
        }
    }

    /**
     * Deletes only a regular file named like the ones startCameraCapture creates, so no other file
     * in the folder is removed.
     */
    private fun deleteCaptureFile() {
        if (captureFileName.isNotEmpty()) {
            val captureFile = File(getExternalImgDir(this), captureFileName)
            if (captureFile.exists() && captureFile.isFile && captureFileName.startsWith("capture_") && captureFileName.endsWith(".jpg")) {
                captureFile.delete()
            }
        }
    }


    /**
     * Lookup cache for findViewCached, created on first use and kept for the activity's whole
     * life.
     */
    private var viewCache31: HashMap<Int, View>? = null


    /**
     * Both lists hold attachments of every kind: imageFiles is the upload queue and videoFiles the
     * full attachment list.
     */
    protected val imageFiles: MutableList<FileData> get() = needUploadFiles
    protected val videoFiles: MutableList<FileData> get() = indexFiles

    /**
     * Hooks for the screens. onPrepare runs from the draft menu's first row, initLayout after
     * uploads finish, and updatePublishButton after label and style changes. The open ones do
     * nothing here.
     */
    protected open fun onPrepare() {}

    protected abstract fun initLayout()

    open fun shouldSaveDraft(): Boolean = false

    open fun updatePublishButton() {}

    override fun onKeyboardHidden() {

    }

    override fun onKeyboardShown(height: Int) {

    }

    /**
     * The first lookup for an id calls findViewById and stores the view; later calls return the
     * stored view.
     */
    override fun findViewCached(id: Int): View {
        val views = viewCache31 ?: HashMap<Int, View>().also { viewCache31 =it }
        return views[id] ?: findViewById<View>(id).let { views[id] = it;it }
    }

    /**
     * Return true to take an AudioHolder event without the default audio block being added.
     */
    open fun onAudioEvent(event: AudioHolder): Boolean {
        return false
    }

    protected val coterie3: Coterie? get() = coterie

    protected val label: Label? get() = defaultLabel

    /**
     * Returns tempContentList itself, not a copy.
     */
    protected val tags: List<String> get() = tempContentList


    /**
     * When non-null, deleteDraft removes it through the topic view model before closing.
     */
    protected var draft: Any? = null

    protected val draftDialog2: ListDialog get() = draftDialog

    protected val menuDialog2: ListDialog get() = menuDialog

    protected val topicViewModel: TopicEditorViewModel get() = topicModel

    protected val fileDialog2: ListDialog get() = fileDialog

    protected val linkDialog2: ListDialog get() = linkDialog

    protected val imageDialog2: ListDialog get() = imageDialog

    protected val videoDialog2: ListDialog get() = videoDialog

    protected val htmlVideoDialog2: ListDialog get() = htmlVideoDialog

    protected val audioController: AudioRecordDialog get() = audioRecordDialog

    /** The toolbar's video button: the video picker, whose result each editor adds. */
    protected val videoPickerListener = View.OnClickListener { PhotoPicker.PhotoPickerBuilder(this, coterie?.identifier ?: "").setMaxCount(1).start() }

    /** The toolbar's audio button: the recorder, once the microphone is granted. */
    protected val audioRecorderListener = View.OnClickListener { Azure(this).permissions(Manifest.permission.RECORD_AUDIO).subscribe { if (it) audioController.show() }.request() }

    protected val videoFailedDialog2: ListDialog get() = videoFailedDialog

    protected val audioDialog2: ListDialog get() = audioDialog

    protected val progressDialog2: ProgressDialog get() = progressDialog

    protected val listAdapter: MoreAdapter get() = labelAdapter

    /**
     * With no draft, the screen closes at once. Otherwise loading shows, the delete runs on the IO
     * dispatcher, and the screen closes back on the UI thread.
     */
    protected fun deleteDraft() {
        draft?.also { draftData ->
            loading(true)
            launch(Dispatchers.IO) {
                topicViewModel.deleteDraft(draftData)
                runOnUiThread { finish() }
            }
        } ?: finish()
    }

    /**
     * Only RESULT_OK results are handled; audio results go to the record dialog. A link is placed
     * by priority: a pending text menu item, then the link card at linkIndex, then the focused
     * text's saved selection, and only when no text block has focus, a new link card.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.REQUEST_CODE_AUDIO) {
                audioController.handleResult(data)
            } else if (requestCode == RequestCodes.REQUEST_CODE_LINK) {
                val url = data?.getStringExtra("link_url")
                val desc = data?.getStringExtra("link_desc")
                // A link picked from the text menu is applied to that menu item first
                editTextListener?.let { item ->
                    ((findViewCached(R.id.editor) as KoalaRichEditorView).currentFocusView as? KoalaEditTextView)
                        ?.applyLink(item, url ?: "", desc ?: "")
                    editTextListener = null
                } ?: run {
                    // An empty URL places nothing. It only restores the saved selection and clears
                    // it.
                    if (!url.isNullOrEmpty()) {
                        ((findViewCached(R.id.editor) as KoalaRichEditorView).getItemAt(linkIndex) as? KoalaLinkView)
                            ?.setLink(url, desc)
                            ?: run {
                                ((findViewCached(R.id.editor) as KoalaRichEditorView).currentFocusView as? KoalaEditTextView)?.let {
                                    // Selects the range saved when the link screen opened, then
                                    // links it and clears the saved range.
                                    it.selectRange(selectionRange.first, selectionRange.second)
                                    it.setSelectionUrlSpan(LinkData(url = url, desc = desc))
                                    selectionRange = -1 to -1
                                } ?: addLink(url, desc)
                            }
                    } else {
                        ((findViewCached(R.id.editor) as KoalaRichEditorView).currentFocusView as? KoalaEditTextView)
                            ?.selectRange(selectionRange.first, selectionRange.second)
                        selectionRange = -1 to -1
                    }
                }
            }
        }
    }


    private val networkViewModel : LabelViewModel get() = labelViewModel

    // ---- The names the code above reaches its members by ----

    /** One attachment finished uploading: it leaves the queue and the next one starts. */
    internal fun onFileUploaded() {
        // Runs on the UI thread whichever thread reports success. It drops the finished head, sets
        // progress and starts the next upload; with total 3 and one item left, progress becomes 2.
        runOnUiThread {
            if (imageFiles.isNotEmpty()) imageFiles.removeAt(0)
            uploadListener.setProgress(uploadListener.getTotal() - imageFiles.size)
            uploadNextFile()
        }
    }

    fun isDraftLoaded(): Boolean = draftLoaded

    /** An attachment upload failed: loading ends and the upload error dialog is shown. */
    private fun onUploadFailed() {
        // The queue is left as it was, so a later startUpload rebuilds it and retries. The error
        // dialog exists only after initDialog has run, and it is not shown twice.
        runOnUiThread {
            loading(false)
            getProgressDialog().dismiss()
            if (::askDialog2.isInitialized && !askDialog2.isAdded) askDialog2.show(supportFragmentManager, "uploadError")
        }
    }

    /** Strikes through the selected text of the focused text block, or removes the strike. */
    private fun onStrikeClick() {
        // Needs a focused text block with a forward selection. A bare caret or no selection does
        // nothing.
        val textBlock = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView as? KoalaEditTextView ?: return
        val edit = textBlock.findViewById<android.widget.EditText>(R.id.edit_text) ?: return
        val text = edit.text ?: return
        val start = edit.selectionStart
        val end = edit.selectionEnd
        if (start < 0 || end <= start) return
        // getSpans finds every strike span that overlaps the selection. Each is removed whole,
        // including any part outside the selection.
        val spans = text.getSpans(start, end, android.text.style.StrikethroughSpan::class.java)
        if (spans.isNotEmpty()) {
            spans.forEach { text.removeSpan(it) }
        } else {
            // EXCLUSIVE_INCLUSIVE lets text typed right after the selection extend the strike.
            text.setSpan(android.text.style.StrikethroughSpan(), start, end, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Several names point at the same dialogs. The photo menu is menuDialog; the file menu answers
     * to getFileDialog, clearFloatAudio and floatAudioDialog; the draft menu answers to
     * onPageStarted and pageFinishedDialog.
     */
    private fun getPhotoDialog(): ListDialog = menuDialog
    /** The photo source menu (camera or album); ImageSourceClickListener closes it. */
    fun onPageFinished(): ListDialog = menuDialog
    @JvmName("fileDialogOf")
    private fun getFileDialog(): ListDialog = fileDialog
    private fun clearFloatAudio(): ListDialog = fileDialog
    private fun onPageStarted(): ListDialog = draftDialog
    private val pageFinishedDialog: ListDialog get() = draftDialog
    private val floatAudioDialog: ListDialog get() = fileDialog
    @JvmName("progressDialogForUpload") private fun getProgressDialog(): ProgressDialog = progressDialog

    // The item index each menu acts on, as its show*Dialog callback stored it.
    private fun getFileIndex(): Int = audioCount
    @JvmName("linkMenuIndex") private fun getScrollPosition(): Int = linkIndex
    @JvmName("htmlVideoMenuIndex") private fun getLastCursorPos(): Int = htmlVideoIndex
    private fun getSelectionStart(): Int = cursorPosition
    private fun getSelectionEnd(): Int = lastCursorEnd
    private fun getParagraphIndex(): Int = audioIndex

    private fun deleteDraftAndFinish() = deleteDraft()

    private val onInsertLinkClickListener: View.OnClickListener get() = insertLinkClickListener

    @JvmName("labelListAdapter") protected fun getListAdapter(): MoreAdapter = listAdapter
    @JvmName("defaultLabelOfEditor") protected fun getLabel(): Label? = label
    @JvmName("labelViewModelOfEditor") private fun getNetworkViewModel(): LabelViewModel = networkViewModel
    @JvmName("uploadQueue") protected fun getImageFiles(): MutableList<FileData> = imageFiles
    @JvmName("attachmentIndexList") protected fun getVideoFiles(): MutableList<FileData> = videoFiles

    /** The label row switches between one line and the open flow (the arrow at its end). */
    private fun triggerP(activity: AbsEditorActivity) = activity.updateLabelLayout()

    /** A label was added: the arrow shows again when the row no longer fits. */
    private fun triggerQ(activity: AbsEditorActivity) = activity.updateLabelUpVisibility()

    /** A recorded or picked audio from the record dialog. */
    protected fun addAudio(audio: AttachmentAudio, needHide: Boolean = false, isImportant: Boolean = true) =
        onAudioSelected(audio, needHide, isImportant)

    /** A link from the link screen with no text block to put it in becomes a link card. */
    private fun addLink(url: String, desc: String?) = onLinkSelected(url, desc)

    /**
     * Inserts one piece of the pasted content as a text block; with [replaceEmptyLines] its empty
     * lines are dropped.
     */
    private fun insertContent(content: String, replaceEmptyLines: Boolean, delay: Long) {
        // With replaceEmptyLines, blank lines are dropped: "a\n\n b\n" becomes "a\n b". The text
        // is then added as one block with disableAutoFocus set.
        val text = if (replaceEmptyLines) content.lines().filter { it.isNotBlank() }.joinToString("\n") else content
        findViewById<KoalaRichEditorView>(R.id.editor).addText(text, disableAutoFocus = true)
    }

    /** An attachment was added: the draft changed and the media buttons follow the new counts. */
    private fun onAttachmentAdded() {
        // The event goes through EventBus's default bus to each registered subscriber, such as
        // mediaViewAttachEvent here, which refreshes the media buttons.
        dirty = true
        org.greenrobot.eventbus.EventBus.getDefault().post(MediaViewAttachEvent())
    }

    // ---- The names the editor screens (EditorPThemeActivity, EditorPNScoreActivity) use ----

    @JvmName("coterieOfScreen") fun getCoterie(): Coterie? = coterie
    @JvmName("labelRowAdapter") protected fun getLabelAdapter(): MoreAdapter = labelAdapter

    /** Builds the bottom menus (the screens call it by this name). */
    open fun showMenuDialogs() = initDialog()

    /** Shows the audio blocks' state after an audio was added or restored; true when handled. */
    open fun updateAudioState(): Boolean = false

    /** The publish step after the attachments are uploaded (initLayout runs it). */
    protected open fun onPublish() {}

    /**
     * The isEditing property and isEditing() both read editing. The JvmName annotations keep their
     * JVM names apart.
     */
    @get:JvmName("isEditingOrder") protected val isEditing: Boolean get() = editing
    @JvmName("isInOrderMode") protected fun isEditing(): Boolean = editing
    @JvmName("dropChangesDialogForBack") protected fun getDropDraftDialog(): AskDialog = dropChangesDialog
    @JvmName("attachmentList") protected fun getFileList(): MutableList<FileData> = videoFiles
    /**
     * For correct attachment ids, collectFileData must run before buildHtml.
     */
    protected fun buildHtml(): String = buildHtmlContent()
    /**
     * All three return the camera picture name, which is empty before the first capture.
     */
    protected fun getCameraFileName(): String = captureFileName
    protected fun getPhotoFileName(): String? = captureFileName
    /** The camera picture of the last capture (startCameraCapture), in the external image folder. */
    protected val draftPath: String get() = captureFileName
    protected fun getMediaPlayer(): AudioPlaybackManager = AudioPlaybackManager
    protected var isKeyboardActive = false

    /** The block the last block menu was opened on (the score note's audio). */
    protected val menuTarget: View? get() = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(audioIndex) as? View

    /** The tag of the html video block the last menu was opened on (given one when it has none). */
    protected fun getCurrentHtmlVideoTag(): Any? =
        (findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(htmlVideoIndex) as? KoalaHtmlVideoView)?.let { view ->
            view.tag ?: Any().also { view.tag = it }
        }

    protected fun addHtmlVideo(response: ParseHtmlVideoResponse, isImportant: Boolean) = addParsedVideo(response, isImportant)
    /**
     * isImportant keeps its default of true on both image paths.
     */
    protected fun addImages(paths: ArrayList<String>, original: Boolean) = onImagesSelected(paths, original)
    protected fun addImage(path: String) = onImageSelected(path)
    protected fun addVideo(bean: VideoBean) = onVideoSelected(bean)
    protected fun addFile(path: String) = addFileFromPath(path, false)
    /**
     * Both this overload and addFile pass isOnlyDesc as false.
     */
    protected fun addFileFromPath(path: String) = addFileFromPath(path, false)

    /**
     * Records the keyboard state and calls the matching hook, passing 0 as the height.
     */
    protected fun onKeyboardChanged(shown: Boolean) {
        isKeyboardActive = shown
        if (shown) onKeyboardShown(0) else onKeyboardHidden()
    }

    protected fun hideKeyboard() = hideSoftInput()

    /** Recording needs a working microphone (probed on some makers' phones). */
    protected fun hasEditorPermissionCheck(): Boolean = canRecordAudio()

    /** The keyboard goes away before the record dialog opens. */
    protected fun audioClickPrepare() = updateWindowFlags()

    protected fun onPermissionDenied() = showPermissionDialog()

    /**
     * blockQuoteListener resolves through quoteListener to alignCenterClickListener, and
     * paragraphStyleListener resolves through paragraphListener to alignRightClickListener.
     */
    protected val boldStyleListener: View.OnClickListener get() = boldClickListener
    protected val blockQuoteListener: View.OnClickListener get() = quoteListener
    protected val paragraphStyleListener: View.OnClickListener get() = paragraphListener
}
