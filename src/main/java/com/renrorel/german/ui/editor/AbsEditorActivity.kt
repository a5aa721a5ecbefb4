package com.renrorel.german.ui.editor

import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.german.ui.media.audio.AudioDialog
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.LoadingProgressDialog
import com.werb.library.MoreAdapter
import com.werb.library.a.a_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Base editor screen that implements every rich editor callback interface itself, so the editor
 * view can report item, action, state, content, media and save events straight to the activity.
 */
abstract class AbsEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorActionCallback,
    KoalaRichEditorView.Callbacks.EditorStateCallback,
    KoalaRichEditorView.Callbacks.EditorContentCallback,
    KoalaRichEditorView.Callbacks.EditorMediaCallback,
    KoalaRichEditorView.Callbacks.EditorSaveCallback,
    CoroutineScope {

    companion object {
        private var maxLabelCount = 5
        // Sizes in bytes
        private const val MAX_ATTACHMENT_SIZE = 20971520
        /**
         * Equals 50 MiB (50 × 1024 × 1024), with maxAudioSize the same, so both media limits are
         * larger than the 20 MiB attachment limit.
         */
        private var maxVideoSize = 52428800
        private var maxAudioSize = 52428800
        private var maxTextLength = 10000
        private var animDuration = 100L
        /**
         * Derived from animDuration when the companion is first initialized, so it reads 50 ms;
         * reassigning animDuration later does not change it.
         */
        private var animShortDuration = animDuration / 2
        /**
         * Upper-case hex alphabet indexed by nibble value 0 to 15, for example byte 0x3C maps to
         * '3' and 'C'.
         */
        private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
    }

    protected lateinit var askDialog: AskDialog
    // Parent job of the coroutines started by this screen
    private val coroutineScope = Job()
    /**
     * Each dialog is created lazily on first use, so a screen that never opens a given menu never
     * builds that dialog.
     */
    private val draftDialog: ListDialog by lazy { ListDialog() }
    private val menuDialog: ListDialog by lazy { ListDialog() }
    private var autoReplaceDialog: AskDialog? = null
    private val fileDialog: ListDialog by lazy { ListDialog() }
    private val linkDialog: ListDialog by lazy { ListDialog() }
    private val imageDialog: ListDialog by lazy { ListDialog() }
    private val videoDialog: ListDialog by lazy { ListDialog() }
    private val htmlVideoDialog: ListDialog by lazy { ListDialog() }
    private val videoFailedDialog: ListDialog by lazy { ListDialog() }
    private val audioDialog: ListDialog by lazy { ListDialog() }
    private var askDialog2: AskDialog? = null
    private val audioRecordDialog: AudioDialog by lazy { AudioDialog(this) }
    private val progressDialog: LoadingProgressDialog by lazy { LoadingProgressDialog(this) }
    private val labelAdapter: MoreAdapter by lazy { MoreAdapter() }
    private var editing = false
    private var captureFileName: String? = null
    private var draftLoaded = false
    private val needUploadFiles: MutableList<String> by lazy { mutableListOf<String>() }
    private val indexFiles: MutableList<Int> by lazy { mutableListOf<Int>() }
    /**
     * Built lazily because it takes the activity as an argument.
     */
    private val uploadListener: Companion.UPLoadLis by lazy { Companion.UPLoadLis(this) }
    private val coterie: Coterie by lazy { Coterie() }
    private val defaultLabel: Label by lazy { Label() }
    private var isDirty = false
    private var isUploading = false
    private val tempContentList: MutableList<String> by lazy { mutableListOf<String>() }
    private var pendingResult: Any? = null
    private var cursorPosition = 0
    private var lastCursorEnd = 0
    private var htmlVideoIndex = 0
    private var audioIndex = 0
    private var audioCount = 0
    private var linkIndex = 0
    /**
     * Null when there is no selection; otherwise holds the start and end offsets.
     */
    private var selectionRange: Pair<Int, Int>? = null
    private var editTextListener: KoalaEditTextView.Listeners.EditTextListener? = null
    /**
     * Obtained lazily, so the view model is looked up only on first access, which must happen
     * after the activity is attached to its lifecycle.
     */
    private val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }
    private val draftList: List<String>
    private val backClickListener: View.OnClickListener
    private val italicClickListener: View.OnClickListener
    private val strikeClickListener: View.OnClickListener
    private val alignLeftClickListener: View.OnClickListener
    private val alignCenterClickListener: View.OnClickListener
    private val alignRightClickListener: View.OnClickListener
    private val clearFormatClickListener: View.OnClickListener
    private val gravityListener: View.OnClickListener
    private val italicClickListener2: View.OnClickListener
    private val imageClickListener: View.OnClickListener
    private val insertLinkClickListener: View.OnClickListener
    private val audioClickListener: View.OnClickListener
    private val alignListener: View.OnClickListener
    private val moreMenuClickListener: View.OnClickListener
    private val undoClickListener: View.OnClickListener
    private val redoClickListener: View.OnClickListener
    private val addLabelClickListener: View.OnClickListener
    private val editorCallback: KoalaRichEditorView.Callbacks.EditorCallback
    private val editorStateCallback: KoalaRichEditorView.Callbacks.EditorStatusCallback
    private val imageAdapter: a_2
    private val addLabelAdapter: a_2
    private val labelViewModel: LabelViewModel by lazy {
        ViewModelProviders.of(this).get(LabelViewModel::class.java)
    }
    private val labelItemDecoration: RecyclerView.ItemDecoration
    private val bottomItemDecoration: RecyclerView.ItemDecoration

}
