package com.renrorel.german.ui.editor

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getResString
import com.renrorel.german.extension.getSvgDrawable
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.common.photopicker.PhotoPicker
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getScreenWidth
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.azure.Azure
import kotlinx.coroutines.CoroutineScope
import java.io.File

open abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Callbacks.EditorItemListener, KoalaRichEditorView.Callbacks.EditorActionCallback, KoalaRichEditorView.Callbacks.EditorStateCallback, KoalaRichEditorView.Callbacks.EditorContentCallback, KoalaRichEditorView.Callbacks.EditorMediaCallback, KoalaRichEditorView.Callbacks.EditorSaveCallback, CoroutineScope {

    protected lateinit var dropDraftDialog: AskDialog
    private lateinit var autoRemoveEmptyDialog: AskDialog
    private lateinit var uploadErrorDialog: AskDialog

    private val draftList: List<String>
    private val backClickListener: View.OnClickListener
    private val italicClickListener: View.OnClickListener
    private val underlineClickListener: View.OnClickListener
    private val strikeClickListener: View.OnClickListener
    private val alignLeftClickListener: View.OnClickListener
    private val alignCenterClickListener: View.OnClickListener
    private val alignRightClickListener: View.OnClickListener
    private val clearFormatClickListener: View.OnClickListener
    private val gravityClickListener: View.OnClickListener
    private val linkClickListener: View.OnClickListener
    private val imageClickListener: View.OnClickListener
    private val insertLinkClickListener: View.OnClickListener
    private val moreMenuClickListener: View.OnClickListener
    private val redoClickListener: View.OnClickListener
    private val clearStyleClickListener: View.OnClickListener
    private val editorCallback: KoalaRichEditorView.Callbacks.ToolbarCallback
    private val editorStateCallback: KoalaRichEditorView.Callbacks.LinesCallback

    companion object {

        /**
         * These companion values are shared by every editor instance, not kept per activity.
         */
        private var labelType: Int = 0

        /**
         * A zero duration makes the font menu animations jump straight to their end values.
         */
        private var animDuration: Long = 0L

        private var animShortDuration: Long = 0L

        private var audioTestStatus = 0

        private var audioFailCount = 0

        /**
         * 20 MiB, which is 20 * 1024 * 1024 = 20971520 bytes.
         */
        private val MAX_ATTACHMENT_SIZE = 20 * 1024 * 1024
    }

    protected fun setEditorChromeVisibility(visibility: Int) {
        findViewById<RelativeLayout>(ViewIds.Id.menu).visibility = visibility
        findViewById<RecyclerView>(ViewIds.Id.recycle_labels).visibility = visibility
        // Making the chrome visible again never touches editorTitlePunch; only hiding it also
        // hides that view.
        if (visibility == View.GONE)
            findViewById<RelativeLayout>(ViewIds.Id.editorTitlePunch).visibility = visibility
    }

    /**
     * Each dialog is dismissed only if currently added or showing, and the lateinit dialogs are
     * checked first because they may never have been created.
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
        if (progressDialog.isShowing)
            progressDialog.dismiss()
        // dismissAllowingStateLoss lets this run after onSaveInstanceState without throwing.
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
                    // Plain dismiss, unlike the others, can throw if state has already been saved.
                    dismiss()
            }
        }
    }

    /**
     * The listener names don't line up with their backing fields: bold uses backClickListener,
     * heading uses alignLeftClickListener, undo uses moreMenuClickListener and so on, so changing
     * one field changes a different toolbar button.
     */
    protected val boldListener: View.OnClickListener
        get() = backClickListener

    protected val italicListener: View.OnClickListener
        get() = italicClickListener

    protected val underlineListener: View.OnClickListener
        get() = underlineClickListener

    protected val strikeListener: View.OnClickListener
        get() = strikeClickListener

    @SuppressLint("CheckResult")
    private fun openGallary() {
        Azure(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
            .subscribe { granted ->
                if (granted) {
                    val richEditor = findViewById<KoalaRichEditorView>(ViewIds.Id.editor)
                    // At 10 or more videos in the editor the picker is not opened at all, even for
                    // images.
                    if (richEditor.videoCount >= 10) {
                        ToastUtils.show(this, getResString(R.string.limit_video_upload_count))
                        return@subscribe
                    }

                    // An absent coterie passes an empty identifier to the picker.
                    PhotoPicker.Builder(this, coterie?.identifier ?: "")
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
        // Like the gallery, a missing coterie becomes an empty identifier.
        AddVideoUrlActivity.start(this, coterie?.identifier ?: "")
    }

    protected val headingListener: View.OnClickListener
        get() = alignLeftClickListener

    // On the listed manufacturers, probe the microphone with a short test recording
    fun canRecordAudio(): Boolean {
        // Only manufacturers in draftList are probed; every other device returns true without
        // recording.
        if (draftList.contains(android.os.Build.MANUFACTURER.toLowerCase())) {
            try {
                var testFile: File? = null
                var duration: Long = 0
                val suc: Boolean
                val instance = AudioRecorder.getInstance()
                try {
                    testFile = File(FileStore.cacheDir(), "audio_permission_test" + ".m4a")
                    instance.prepareRecord(MediaRecorder.AudioSource.MIC,
                        android.media.MediaRecorder.OutputFormat.MPEG_4,
                        android.media.MediaRecorder.AudioEncoder.AAC,
                        testFile)
                    suc = instance.startRecord()
                    instance.stopRecord()
                    try {
                        // The test file is deleted after measuring so the probe leaves nothing in
                        // the cache directory.
                        if (testFile != null && testFile.exists()) {
                            // Duration here is the file size in bytes, not a time; any non-zero
                            // size counts as captured audio.
                            duration = testFile.length()
                            testFile.delete()
                        }
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                    // Any failure while preparing or stopping the probe is treated as permission
                    // granted, so recording is never blocked by an error in the probe itself.
                    return true
                }
                // A failed start or an empty file (0 bytes) means the microphone is blocked, so
                // the probe reports false; only this outcome returns false.
                return if (!suc || duration <= 0) {
                    false
                } else {
                    true
                }
            } catch (e: Exception) {
                // Errors outside the probe, such as getting the recorder instance, also fall back
                // to allowing recording.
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

    protected val linkListener: View.OnClickListener
        get() = linkClickListener

    protected val imageListener: View.OnClickListener
        get() = this@AbsEditorActivity.imageClickListener

    protected val videoListener: View.OnClickListener
        get() = this@AbsEditorActivity.insertLinkClickListener

    protected val undoListener: View.OnClickListener
        get() = this@AbsEditorActivity.moreMenuClickListener

    protected val redoListener: View.OnClickListener
        get() = this@AbsEditorActivity.redoClickListener

    protected val clearFormatListener: View.OnClickListener
        get() = clearStyleClickListener

    protected val richEditorCallback: KoalaRichEditorView.Callbacks.ToolbarCallback
        get() = editorCallback

    protected val richEditorListener: KoalaRichEditorView.Callbacks.LinesCallback
        get() = editorStateCallback

    protected fun toggleFontMenu() {
        val fontMenu = findViewById<LinearLayout>(ViewIds.Id.font_menu)
        // A translationX of 0 means the menu is closed; values are truncated to Int, so a menu
        // stopped mid-animation below 1 pixel also counts as closed.
        if (fontMenu.translationX.toInt() == 0) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    protected fun hideFontMenu() {
        val fontText = findViewById<AppCompatTextView>(ViewIds.Id.font_text)
        val fontMenu = findViewById<LinearLayout>(ViewIds.Id.font_menu)
        val fontIcon = findViewById<AppCompatImageView>(ViewIds.Id.font_icon)
        val fontIconContainer = findViewById<LinearLayout>(ViewIds.Id.font_icon_container)
        fontText.visibility = View.GONE
        // Animating from the current translationX rather than a fixed value lets a close start
        // smoothly from any partial position.
        val closeAnim = ObjectAnimator.ofFloat(fontMenu, "translationX", fontMenu.translationX, 0f).setDuration(animDuration)
        val arrowAnim = ObjectAnimator.ofFloat(fontIcon, "rotation", fontIcon.rotation, 360f).setDuration(animDuration)
        // ViewEnableListener is tied to the rotation, which lasts animDuration, so the toggle
        // container stays in its animating state for the full slide.
        arrowAnim.addListener(ViewEnableListener(fontIconContainer))
        val arrowAnim0 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.1F).setDuration(animShortDuration)
        val arrowAnim1 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.1F).setDuration(animShortDuration)
        val arrowAnim2 = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0F).setDuration(animShortDuration)
        arrowAnim2.addListener(DrawableSwapListener(fontIcon, R.drawable.svg_font_menu_close))
        val arrowAnim3 = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim4 = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1F, 1f).setDuration(animShortDuration)
        val arrowAnim5 = ObjectAnimator.ofFloat(fontIcon, "alpha", 0F, 1f).setDuration(animShortDuration)
        val animatorSet = AnimatorSet()
        // The slide, rotation and first shrink-and-fade run together; each grow-and-fade-in step
        // starts after its matching shrink, so the icon swap in DrawableSwapListener happens while
        // the icon is invisible.
        animatorSet.play(closeAnim).with(arrowAnim).with(arrowAnim0).with(arrowAnim1).with(arrowAnim2)
        animatorSet.play(arrowAnim3).after(arrowAnim0)
        animatorSet.play(arrowAnim4).after(arrowAnim1)
        animatorSet.play(arrowAnim5).after(arrowAnim2)
        animatorSet.start()
    }

    protected fun showFontMenu() {
        val fontText = findViewById<AppCompatTextView>(ViewIds.Id.font_text)
        val fontMenu = findViewById<LinearLayout>(ViewIds.Id.font_menu)
        val divider = findViewById<View>(ViewIds.Id.divider)
        val fontIcon = findViewById<AppCompatImageView>(ViewIds.Id.font_icon)
        val fontIconContainer = findViewById<LinearLayout>(ViewIds.Id.font_icon_container)
        fontText.visibility = View.VISIBLE
        val from = fontMenu.translationX
        // The menu slides right by screen width minus the divider width, leaving the divider
        // visible as the handle to close it again.
        val to = (getScreenWidth(this) - divider.width).toFloat()
        val closeAnim = ObjectAnimator.ofFloat(fontMenu, "translationX", from, to).setDuration(animDuration)
        val arrowAnim = ObjectAnimator.ofFloat(fontIcon, "rotation", fontIcon.rotation, 0f).setDuration(animDuration)
        arrowAnim.addListener(ViewEnableListener(fontIconContainer))
        // Opening shrinks to 0.5 but the regrow starts from 0.1, so the icon jumps in size at the
        // swap; closing uses 0.1 for both.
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
        // The text limit is checked and onResume2 runs on every style update, before any icon is
        // tinted.
        checkTextLimit()
        onResume2()
        val h1 = findViewById<AppCompatImageView>(ViewIds.Id.h1)
        val h2 = findViewById<AppCompatImageView>(ViewIds.Id.h2)
        val bold = findViewById<AppCompatImageView>(ViewIds.Id.bold)
        val blockQuote = findViewById<AppCompatImageView>(ViewIds.Id.block_quote)
        val paragraph = findViewById<AppCompatImageView>(ViewIds.Id.paragraph)
        val gravityContainer = findViewById<LinearLayout>(ViewIds.Id.gravity_container)
        val gravity = findViewById<AppCompatImageView>(ViewIds.Id.gravity)
        var enableHeading = false
        var enableParagraphNum = false
        var enableParagraphDot = false
        var enableGravity = false
        // Bits 0..7 are read low to high; bit 7 has no branch and is ignored. For state 0b1001001
        // (73), heading 1, bold and paragraphDot are active.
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
                // Despite the variable name, this bit marks a block quote, and it feeds the
                // gravity disabling below.
                4//quoteEntry
                -> {
                    enableHeading = state ushr i and 1 == 1
                    if (enableHeading)
                        tintIcon(blockQuote, R.color.font_menu_selected)
                    else
                        tintIcon(blockQuote, R.color.font_menu_unselected)
                }
                5//paragraphNum
                -> {
                    enableParagraphNum = state ushr i and 1 == 1
                    if (enableParagraphNum)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_num))
                }
                // Runs after bit 5, so the normal paragraph icon is set only when neither numbered
                // nor dotted is active; dotted wins when both bits are set.
                6//paragraphDot
                -> {
                    enableParagraphDot = state ushr i and 1 == 1
                    if (enableParagraphDot)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_dot))
                    else if (!enableParagraphNum)
                        paragraph.setImageDrawable(getSvgDrawable(this, R.drawable.svg_font_paragraph_normal))
                }
            }
        }
        // Gravity is only adjustable for plain text; a quote or either list style disables the
        // gravity control and greys its icon.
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

}
