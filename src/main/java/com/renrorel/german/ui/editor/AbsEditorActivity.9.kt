package com.renrorel.german.ui.editor

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.extension.getSvgDrawable
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LinkData
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaLinkView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.german.ui.media.audio.AudioHolder
import com.renrorel.german.ui.media.audio.AudioRecordDialog
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.ProgressDialog
import java.lang.ref.SoftReference
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class AbsEditorActivity : AbsKeyBoardActivity(), CoroutineScope, KoalaRichEditorView.Callbacks.EditorItemListener, KoalaRichEditorView.Callbacks.EditorActionCallback, KoalaRichEditorView.Callbacks.EditorStateCallback, KoalaRichEditorView.Callbacks.EditorContentCallback, KoalaRichEditorView.Callbacks.EditorMediaCallback, KoalaRichEditorView.Callbacks.EditorSaveCallback {

    private var viewCache31: HashMap<Int, View>? = null

    private var editTextListener: KoalaEditTextView.EditTextStyle.DragMenuItem? = null

    private var dirty = false

    private var cursorPosition = 0

    private lateinit var audioRecordDialog : Lazy<AudioRecordDialog>
    private lateinit var progressDialog : Lazy<ProgressDialog>
    private lateinit var labelAdapter : Lazy<com.werb.library.a_2>
    private lateinit var needUploadFiles : Lazy<List<FileData>>
    private lateinit var indexFiles : Lazy<List<FileData>>
    private lateinit var coterie2 : Lazy<Coterie>
    private lateinit var defaultLabel : Lazy<Label>
    private lateinit var tempContentList : Lazy<List<String>>
    private lateinit var topicModel : Lazy<TopicEditorViewModel>
    private lateinit var labelViewModel : Lazy<LabelViewModel>
    private var askDialog2 : AskDialog? = null

    private val draftDialog: ListDialog by lazy { ListDialog() }
    private val menuDialog: ListDialog by lazy { ListDialog() }
    private val fileDialog: ListDialog by lazy { ListDialog() }
    private val linkDialog : ListDialog by lazy { ListDialog() }
    private val imageDialog : ListDialog by lazy { ListDialog() }
    private val videoDialog : ListDialog by lazy { ListDialog() }
    private val htmlVideoDialog : ListDialog by lazy { ListDialog() }
    private val videoFailedDialog : ListDialog by lazy { ListDialog() }
    private val audioDialog : ListDialog by lazy { ListDialog() }

    protected val imageFiles: List<FileData> get() = needUploadFiles.value
    protected val videoFiles: List<FileData> get() = indexFiles.value

    protected open fun onPrepare() {}

    protected abstract fun initLayout()

    open fun shouldSaveDraft(): Boolean = false

    open fun onResume2() {}

    override fun onKeyboardHidden() {

    }

    override fun onKeyboardShown(height: Int) {

    }

    override fun findViewCached(id: Int): View? {
        // The cache map is created on first lookup.
        val views = viewCache31 ?: HashMap<Int, View>().also { viewCache31 =it }
        // A view is looked up once and then served from the map; the map also stores what
        // findViewById returns for an id, so a missing view is looked up again each time.
        return views[id] ?: findViewById<View>(id).let { views[id] = it;it }
    }

    open fun onAudioEvent(event: AudioHolder): Boolean {
        return false
    }

    protected val coterie3: Coterie get() = coterie2.value

    protected val label: Label get() = defaultLabel.value

    protected val tags: List<String> get() = tempContentList.value

    private var selectionRange: Pair<Int, Int> = -1 to -1

    private var linkIndex: Int = 0

    private var audioIndex: Int = 0

    private var draft: Any? = null

    protected val draftDialog2: ListDialog get() = draftDialog

    protected val menuDialog2: ListDialog get() = menuDialog

    protected val topicViewModel: TopicEditorViewModel get() = topicModel.value

    protected val fileDialog2: ListDialog get() = fileDialog

    protected val linkDialog2: ListDialog get() = linkDialog

    protected val imageDialog2: ListDialog get() = imageDialog

    protected val videoDialog2: ListDialog get() = videoDialog

    protected val htmlVideoDialog2: ListDialog get() = htmlVideoDialog

    protected val audioController: AudioRecordDialog get() = audioRecordDialog.value

    protected val videoFailedDialog2: ListDialog get() = videoFailedDialog

    protected val audioDialog2: ListDialog get() = audioDialog

    protected val progressDialog2: ProgressDialog get() = progressDialog.value

    protected val listAdapter: com.werb.library.a_2 get() = labelAdapter.value

    /**
     * With no draft the activity closes at once; otherwise it waits for the delete to finish and
     * then closes on the UI thread.
     */
    protected fun deleteDraft() {
        draft?.also { draftData ->
            loading(show = true)
            launch(Dispatchers.c()) {
                topicViewModel.deleteDraft(draftData)
                runOnUiThread { finish() }
            }
        } ?: finish()
    }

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
                    // A non-empty url first goes to the link view at linkIndex; if that item is
                    // not a link view it becomes a span on the saved selection in the focused text
                    // field, and a new link is added only when no text field has focus.
                    if (!url.isNullOrEmpty()) {
                        ((findViewCached(R.id.editor) as KoalaRichEditorView).getItemAt(linkIndex) as? KoalaLinkView)
                            ?.setLink(url, desc)
                            ?: run {
                                ((findViewCached(R.id.editor) as KoalaRichEditorView).currentFocusView as? KoalaEditTextView)?.let {
                                    it.selectRange(selectionRange.first, selectionRange.second)
                                    it.setSelectionUrlSpan(LinkData(url = url, desc = desc))
                                    // Resetting to -1 to -1 marks the saved selection as used.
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

    companion object {

        /**
         * Held in the companion object, so the value is shared by every editor activity.
         */
        private var audioTestStatus = 0

        val autoSaveInterval : Int get() = getSessionCounter()

        fun setAutoSaveInterval(interval: Int) {
            setSessionCounter(interval)
        }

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
        val ALLOWED_CHARS: CharArray get() = getDigitBuffer()

        class ViewEnableListener(view: View) : Animator.AnimatorListener {

            // A soft reference lets the view be collected while the animation still holds this
            // listener.
            private val viewRef: SoftReference<View> = SoftReference(view)

            // The view is disabled for the whole run and enabled again only on end; a cancel
            // leaves it as is.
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

        class DrawableSwapListener(image: ImageView, @DrawableRes res: Int) : Animator.AnimatorListener {

            private val resId: Int = res
            private val imageRef: SoftReference<ImageView> = SoftReference(image)

            override fun onAnimationStart(animation: Animator?) {

            }

            /**
             * The listener removes itself on end, so a reused animator swaps the drawable only
             * once.
             */
            override fun onAnimationEnd(animation: Animator?) {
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

        class UploadCallback(act: AbsEditorActivity) : OSSUtils.UploadListener {

            /**
             * A soft reference keeps a pending upload from holding the activity alive after it
             * finishes.
             */
            private val activityRef: SoftReference<AbsEditorActivity> = SoftReference(act)

            private var uploadFile: FileData? = null
            private var uploadUrl = ""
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
             * The "type" field picks which keys hold the result: types 0, 1 and 3 give only
             * "fileUrl", type 2 also gives video id, size and cover. A missing key leaves that
             * field as it was.
             */
            override fun onResult(jsonObject: JsonObject) {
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
                // Runs even when "type" is absent or unknown, so the activity always hears that
                // the upload ended.
                activityRef.get()?.onFileUploaded()
            }

            override fun onError(errorMessage: String) {
                // On failure only the loading state is cleared; the upload file keeps whatever
                // fields it had.
                activityRef.get()?.loading(show = false)
            }

            override fun onProgress(currentSize: Long, totalSize: Long) {
                val activity = activityRef.get() ?: return
                // No progress is shown until the activity reports its draft as loaded.
                if (activity.isDraftLoaded().not()) { return }
                // With no total set the division below would be by zero, so nothing is shown.
                if (total == 0) { return }
                // Once progress reaches total every file is counted, so later callbacks would push
                // the bar past the end.
                if (progress >= total) { return }
                // Fraction of the whole batch done: finished files plus this file's share.
                // Example: progress 1, total 4, half of the current file sent gives 1/4 + 1/4 *
                // 0.5 = 0.375.
                val p = progress.toFloat() / total + 1f / total * currentSize / totalSize
                // Upload callbacks may arrive off the main thread; the dialog is only touched on
                // the main looper.
                Handler(Looper.getMainLooper()).post {
                    // The activity is read again here because it may have been released between
                    // posting and running.
                    activityRef.get()?.progressDialog2?.setProgress(p)
                }
            }
        }
    }

    /**
     * Created on first use, so one callback instance collects progress for the whole upload batch.
     */
    private val uploadListener : Lazy<UploadCallback> = lazy { UploadCallback(this) }

    private val editorCallback: UploadCallback get() = uploadListener.value

    private val networkViewModel : LabelViewModel get() = labelViewModel.value
}
