package com.renrorel.german.ui.editor

import android.os.Bundle
import android.util.Log
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.getSvgDrawable
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.german.ui.media.audio.MediaViewAttachEvent
import com.renrorel.german.widget.dialog.AskDialog
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorActionCallback,
    KoalaRichEditorView.Callbacks.EditorStateCallback,
    KoalaRichEditorView.Callbacks.EditorContentCallback,
    KoalaRichEditorView.Callbacks.EditorMediaCallback,
    KoalaRichEditorView.Callbacks.EditorSaveCallback,
    CoroutineScope {

    protected var draftLoaded = false
        private set
    protected var coterie: Any? = null
    private var editTextListener: KoalaEditTextView.EditTextStyle.DragMenuItem? = null
    protected lateinit var dropDraftDialog: AskDialog
    private var askDialog: AskDialog? = null
    protected var editing = false
        private set
    protected var dirty = false

    private val job = Job()
    /**
     * Coroutines in this scope run on the main thread and share one job, so cancelling that job in
     * onDestroy ends all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val videoDialog by lazy { AskDialog() }

    protected var uploadUrl: String? = null
        private set

    private val topicModel: TopicModel by lazy { TopicModel() }

    protected var isLoading = false

    protected var cursorPosition = 0
        private set
    protected var lastCursorPos = 0
        private set
    protected var linePosition = 0
    protected var lineIndex = 0
        private set
    protected var scrollPosition = 0
        private set
    protected var linkIndex = 0

    private var selectionRange: Pair<Int, Int>? = null

    private val defaultLabel: NewLabel by lazy { NewLabel() }

    private val fileList = mutableListOf<String>()

    private val imageClickListener = View.OnClickListener { openGallery() }
    private val videoClickListener = View.OnClickListener { openAddVideoUrl() }
    private val audioClickListener = View.OnClickListener { openFilePicker() }
    private val labelClickListener = View.OnClickListener { updateLabelLayout() }

    companion object {
        private var sessionCounter = 0
        private var requestCode = 1
        private var resultCode = 2
        private var pageCounter = 0
        private var startTime = 500L
        /**
         * Integer arithmetic truncates first: 500 / 3 = 166, then 166 * 2 = 332.
         */
        private var endTime = 500L / 3 * 2
        private val hexDigits = "0123456789ABCDEF".toCharArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun finish() {
        super.finish()
        // The exit animation is set right after finish so this transition replaces the default
        // one.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    override fun onDestroy() {
        showLoading(false)
        deleteCaptureFile()
        ImageManager.clear()
        // Dialogs are dismissed before destruction because a dialog window still showing on a
        // destroyed activity is leaked.
        dismissAllDialogs()
        editor?.destroy()
        // Replacing the content view detaches the editor's views before the activity is torn down,
        // after the editor itself is destroyed.
        setContentView(R.layout.layout_null)
        // Cancelling the job stops every coroutine launched in this scope, so none resumes against
        // a destroyed activity.
        job.cancel()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread because the handlers add views or change view backgrounds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", this.javaClass.name + " AudioRecordFinishEvent " + event)
        // The attachment is added here only when onAudioEvent returns false; returning true means
        // the event was already handled.
        if(!onAudioEvent(event)) {
            event.attachment.let { addAudio(it) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", this.javaClass.name + " MediaViewAttachEvent " + event)
        // A button is disabled once its count reaches its limit, so the 50th image, the first
        // audio or the 10th video greys it out.
        if(!R()) {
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
}
