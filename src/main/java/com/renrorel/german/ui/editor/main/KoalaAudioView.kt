/*
 * Renders one audio attachment as a block inside the rich editor, where the user can place a text
 * cursor before or after it, type through it, drag it, or play its clip. The init block picks the
 * file path and inflates the layout. It also wires the tap, long-press, seek and touch handlers.
 * onAttachedToWindow adds the focus, key, layout and scroll listeners, and onDetachedFromWindow
 * removes them and pauses playback. Playback goes through the shared AudioPlaybackManager: a tap
 * on the control finds a cached file, a local file or a download, then starts play with an
 * AudioProgressHandler that turns playback messages into UI updates. The fields cursorMode and
 * dragging decide what the click, key and focus listeners do.
 */
package com.renrorel.german.ui.editor.main

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.TimeFormatUtils.formatMsFromSeconds
import com.renrorel.german.extension.isVisibility as setViewVisible
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.widget.InputConnRelativeLayout

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.renrorel.german.utils.showSoft as showSoftKeyboard

/**
 * 音频编辑器组件
 * 负责渲染音频编辑区，支持播放控制与进度展示
 */
class KoalaAudioView(context: Context, var fileData: FileData, private var editorCallback: KoalaRichEditorView.Callbacks.EditorItemListener?) : FrameLayout(context), EditorItem {
    /**
     * Set only by setDragMode. While it is true, side-area taps do nothing, keys are swallowed,
     * focus does not scroll, and updateTopMargin leaves the margin that setDragMode chose.
     */
    private var dragging = false

    /** Whether a delete key after the block removes it (a score note's audio cannot be removed so). */
    private var removableByBack = true

    /**
     * With this off, delete pressed at the right cursor clicks audio_right_area instead of calling
     * insertBlankAt, so the cursor just stays on the right side.
     */
    fun disableNoBack() {
        removableByBack = false
    }

    /** The block's menu (replace, delete) is not offered: a tap does not reach the screen. */
    fun disableWithBack() {
        // Every onItemClicked call uses a safe call, so after this the center tap, long presses
        // and seek-bar taps report nothing. The callback is private and set only here and in the
        // constructor, so this cannot be undone.
        editorCallback = null
    }
    /**
     * Recomputed on each intercepted event while the drag icon is visible. When true, onTouchEvent
     * declines the gesture so it is left to the ancestors.
     */
    private var dragTouched = false
    private var file: File
    /**
     * Holds the result of getScreenHeight(context). scrollListener uses it as the distance outside
     * the window beyond which the block's content is hidden.
     */
    private val screenWidth: Int = getScreenHeight(context)
    /**
     * Filled in by init from fileUrl when that is non-empty, otherwise from fileData.filePath,
     * falling back to "" when both are missing.
     */
    var filePath: String = ""

    // ===== 播放状态 =====
    private lateinit var audio: AttachmentAudio

    /**
     * onAttachedToWindow installs keyListener again, so a detach and reattach undoes this call.
     */
    fun clearKeyListener() {
        findViewById<InputConnRelativeLayout>(R.id.audio_container).setOnKeyListener(null)
    }

    /**
     * With both strips gone, a tap can no longer place the cursor before or after the block.
     */
    fun hideActionAreas() {
        findViewById<View>(R.id.audio_left_area).visibility = GONE
        findViewById<View>(R.id.audio_right_area).visibility = GONE
    }


    /**
     * Holds one of the CURSOR_MODE_* values. CENTER means the block is selected with no text
     * cursor, and keys are swallowed. LEFT and RIGHT show the matching cursor line and send typed
     * text to the item before or after the block.
     */
    private var cursorMode = 0

    /**
     * Hit-tests only while the drag icon is shown, which is in drag mode. Taking the gesture keeps
     * child areas from reading a drag on the icon as a tap or long press.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val dragIcon = findViewById<AppCompatImageView>(R.id.audio_icon_drag)
        if (dragIcon.visibility == View.VISIBLE) {
            dragTouched = isPointInsideView(ev, findViewById<AppCompatImageView>(R.id.audio_icon_drag))
            if (dragTouched) {
                return dragTouched
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dragTouched) {
            return false
        }
        return super.onTouchEvent(event)
    }

    /**
     * Inflates into this frame. Every long press selects the whole block, the same as a center
     * tap. The block starts in CENTER mode, which hides both cursor lines without asking for the
     * keyboard.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.item_editor_audio_view, this, true)
        val leftArea = findViewById<View>(R.id.audio_left_area)
        val rightArea = findViewById<View>(R.id.audio_right_area)
        leftArea.setOnClickListener(leftClickAreaListener)
        rightArea.setOnClickListener(rightClickAreaListener)

        findViewById<View>(R.id.audio_center_area).setOnClickListener(this.onActionAreaClicked)

        // Returning true from the long-press listener consumes it, so no click follows. Even the
        // side strips select the whole block on a long press instead of placing a cursor.
        findViewById<View>(R.id.audio_left_area).setOnLongClickListener(this.onActionAreaLongClicked)
        findViewById<View>(R.id.audio_right_area).setOnLongClickListener(this.onActionAreaLongClicked)
        findViewById<View>(R.id.audio_center_area).setOnLongClickListener(this.onActionAreaLongClicked)
        // 初始化播放 UI 与数据
        initAudio()
        cursorMode = CURSOR_MODE_CENTER
        updateCursors()
    }

    /**
     * Resets the controls to idle and builds the playback entity with id -1. The time label starts
     * at the clip's full duration.
     */
    private fun initAudio() {
        findViewById<View>(R.id.play).setViewVisible(true)
        findViewById<View>(R.id.pause).setViewVisible(false)
        findViewById<View>(R.id.loading).setViewVisible(false)
        findViewById<SeekBar>(R.id.progress).progress = 0

        // 基于 FileData 构建播放实体
        audio = AttachmentAudio(-1, fileData)

        // 初始化时间显示
        findViewById<AppCompatTextView>(R.id.audioTime).text = audio.duration.formatMsFromSeconds()
        // 为进度条添加点击监听器，阻止事件传递
        findViewById<SeekBar>(R.id.progress).setOnClickListener(onClickListener)
        // 设置进度条拖动监听
        findViewById<SeekBar>(R.id.progress).setOnSeekBarChangeListener(seekBarListener)
        // 设置控制区域点击事件
        findViewById<FrameLayout>(R.id.audioControl).setOnClickListener {
            // If any clip is playing, it is paused first. This clip is then started only if it was
            // not the one playing. So one tap pauses this clip, or switches playback to it from
            // another clip. When nothing is playing, the tap prepares and plays this clip.
            if (AudioPlaybackManager.isPlaying()) {
                stopAudio()
                if (!AudioPlaybackManager.isCurrent(audio)) {
                    prepareAudio(audio)
                }
            } else {
                prepareAudio(audio)
            }
        }
        // 在进度条上轻点视为点击该条目
        findViewById<SeekBar>(R.id.progress).setOnTouchListener(object : OnTouchListener {
            // Coordinates of the last down event, used to tell a tap from a drag on the bar.
            private var startX = 0
            private var startY = 0

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                var backtrack = false
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                            .toInt()
                        startY = event.y
                            .toInt()
                    }
                    MotionEvent.ACTION_UP -> {
                        val dx = event.x.toInt() - startX
                        val dy = event.y.toInt() - startY
                        // A tap means the finger moved less than 2 px on both axes. Down at
                        // (100,40) and up at (101,41) gives dx=1 and dy=1, which counts as a tap.
                        // An up at (102,40) gives dx=2, which does not. Only that up event is
                        // consumed, so downs, moves and longer drags still reach the SeekBar.
                        if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                            // The item's position is its index in the parent. The cast assumes the
                            // block sits in a ViewGroup.
                            editorCallback?.onItemClicked((parent as ViewGroup).indexOfChild(this@KoalaAudioView))
                            backtrack = true
                        }
                    }
                }
                return backtrack
            }
        })
    }

    /**
     * Sends the insert to the nearest KoalaRichEditorView ancestor. If there is none, nothing
     * happens.
     */
    private fun insertText(text: String, position: Int) {
        findEditor(parent)?.let { it.insertText(text, position) }
    }

    /**
     * 重置指定位置条目的状态，并在该位置插入空文本
     */
    private fun insertBlankAt(position: Int) {
        // Calls setItemState(position, false) before inserting empty text at that same position.
        findEditor(parent)?.let {
            it.setItemState(position, false)
            it.insertText("", position)
        }
    }

    /**
     * Walks up the parent chain recursively. It returns null once it passes the root without
     * finding the editor.
     */
    private fun findEditor(parent: ViewParent?): KoalaRichEditorView? {
        return if (parent != null) {
            if (parent is KoalaRichEditorView) parent else findEditor(parent.parent)
        } else null
    }

    /**
     * A center tap selects the whole block: both cursor lines are hidden, and the position is
     * reported to the callback.
     */
    private val onActionAreaClicked = View.OnClickListener {
        cursorMode = CURSOR_MODE_CENTER
        updateCursors()
        editorCallback?.onItemClicked((parent as ViewGroup).indexOfChild(this@KoalaAudioView))
    }

    private val onActionAreaLongClicked = View.OnLongClickListener {
        cursorMode = CURSOR_MODE_CENTER
        updateCursors()
        editorCallback?.onItemClicked((parent as ViewGroup).indexOfChild(this@KoalaAudioView))
        return@OnLongClickListener true
    }

    /**
     * Focuses the container so it receives key events, then shows the left cursor line. The
     * keyboard is requested in updateCursors. During a drag the tap is ignored.
     */
    private val leftClickAreaListener = View.OnClickListener {
        if (!dragging) {
            findViewById<InputConnRelativeLayout>(R.id.audio_container).requestFocus()
            cursorMode = CURSOR_MODE_LEFT
            updateCursors()
        }
    }

    private val rightClickAreaListener = View.OnClickListener {
        if (!dragging) {
            findViewById<InputConnRelativeLayout>(R.id.audio_container).requestFocus()
            cursorMode = CURSOR_MODE_RIGHT
            updateCursors()
        }
    }

    /**
     * Writes a cursor line's visibility only when it changes. The keyboard request is posted so
     * that it runs after the current focus and click handling, and only for LEFT or RIGHT.
     */
    private fun updateCursors() {
        val topVisibility = if (cursorMode == CURSOR_MODE_LEFT) VISIBLE else GONE
        if (findViewById<TextCursor>(R.id.audio_left_line).visibility != topVisibility) {
            findViewById<TextCursor>(R.id.audio_left_line).visibility = topVisibility
        }
        val bottomVisibility = if (cursorMode == CURSOR_MODE_RIGHT) VISIBLE else GONE
        if (findViewById<TextCursor>(R.id.audio_right_line).visibility != bottomVisibility) {
            findViewById<TextCursor>(R.id.audio_right_line).visibility = bottomVisibility
        }
        if (cursorMode != CURSOR_MODE_CENTER) {
            post {
                this.showSoftKeyboard()
            }
        }
    }

    /**
     * Applies the resting top margin from getMargin12(). It does nothing during a drag, because
     * setDragMode sets a larger nine-patch margin then.
     */
    private fun updateTopMargin() {
        if (dragging) return
        (findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = getMargin12()
            findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams = this
        }
    }

    /**
     * On focus gain outside a drag, the check is posted so that it runs after layout. If the
     * block's bottom is less than 50dp above the container's bottom, the enclosing scroll view
     * scrolls to container.bottom plus 50dp. For example, with a container bottom of 2000, a block
     * bottom of 1980 and 50dp equal to 150 px, the gap of 20 triggers a scroll to 2150. On focus
     * loss, or focus gain during a drag, the cursor returns to CENTER.
     */
    private val focusListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus && !dragging) {
            post {
                val container = parent as? EditorContainer
                if (container != null) {
                    val gap2 = container.bottom - bottom
                    if (gap2 < context.dp2px(50f) && hasFocus) {
                        container.findScrollView(container.parent)?.let {
                            it.smoothScrollTo(0, container.bottom + context.dp2px(50f))
                        }
                    }
                }
            }
        } else {
            cursorMode = CURSOR_MODE_CENTER
            updateCursors()
        }
    }

    /**
     * Back and modifier keys return false so the system still handles them. Every other key is
     * consumed. In CENTER mode or while dragging, nothing else happens. Only ACTION_DOWN and
     * ACTION_MULTIPLE events act, and up events are swallowed.
     */
    private val keyListener = OnKeyListener { _, keyCode, keyEvent ->
        if (keyCode == KeyEvent.KEYCODE_BACK || KeyEvent.isModifierKey(keyCode)) {
            return@OnKeyListener false
        }
        if (cursorMode == CURSOR_MODE_CENTER || dragging) {
            return@OnKeyListener true
        }
        if (keyEvent.action == KeyEvent.ACTION_DOWN || keyEvent.action == KeyEvent.ACTION_MULTIPLE) {
            val idx = (parent as ViewGroup).indexOfChild(this@KoalaAudioView)
            when (keyCode) {
                // At the left cursor, delete acts on the item returned by findItem. A section-0
                // text item that is not locked is removed when it is empty; otherwise its caret
                // moves to its end. A locked text item, or one in another section, also gets its
                // caret moved to its end. For the media block types, delete clicks their right tap
                // area. For another audio block, that puts its cursor on its right side.
                KeyEvent.KEYCODE_DEL -> {
                    if (cursorMode == CURSOR_MODE_LEFT) {
                        val target = KoalaRichEditorView.Callbacks.findItem(parent as ViewGroup, this@KoalaAudioView)
                        when (target) {
                            is KoalaEditTextView -> {
                                if (!target.isEditLocked() && target.section == 0) {
                                    val prop = target.findViewById<KoalaEditText>(R.id.edit_text).text
                                    if (prop.isNullOrEmpty()) {
                                        (target.parent as ViewGroup).removeView(target)
                                    } else {
                                        target.findViewById<KoalaEditText>(R.id.edit_text).apply {
                                            requestFocus()
                                            setSelection(length())
                                        }
                                    }
                                } else {
                                    target.findViewById<KoalaEditText>(R.id.edit_text).apply {
                                        requestFocus()
                                        setSelection(length())
                                    }
                                }
                            }
                            is KoalaImageView -> target.findViewById<View>(R.id.image_right_area).performClick()
                            is KoalaVideoView -> target.findViewById<View>(R.id.video_right_area).performClick()
                            is KoalaAudioView -> target.findViewById<View>(R.id.audio_right_area).performClick()
                            is KoalaFileView -> target.findViewById<View>(R.id.file_right_area).performClick()
                            is KoalaLinkView -> target.findViewById<View>(R.id.link_right_area).performClick()
                            is KoalaHtmlVideoView -> target.findViewById<View>(R.id.html_video_right_area).performClick()
                            is KBaseView -> target.findViewById<View>(R.id.right_area).performClick()
                        }
                    } else if (cursorMode == CURSOR_MODE_RIGHT && removableByBack) {
                        // Clears the item state at this block's own index and inserts an empty
                        // text item there.
                        insertBlankAt(idx)
                    } else {
                        findViewById<View>(R.id.audio_right_area).performClick()
                    }
                    return@OnKeyListener true
                }
                KeyEvent.KEYCODE_ENTER -> {
                    when (cursorMode) {
                        // Enter adds an empty text item before the block at the left cursor, or
                        // after it (idx + 1) at the right cursor.
                        CURSOR_MODE_LEFT -> insertText("", idx)
                        CURSOR_MODE_RIGHT -> insertText("", idx + 1)
                        else -> {
                            findViewById<View>(R.id.audio_right_area).performClick()
                        }
                    }
                    return@OnKeyListener true
                }
            }
            // A normal key gives its unicodeChar. Keys with none, such as arrows, give null and
            // are swallowed. For keyCode 0 the text comes from the event's characters string. For
            // example, typing 'a' at the right cursor inserts "a" as a new item at idx + 1.
            val word = if (keyCode != 0) {
                if (keyEvent.unicodeChar != 0) keyEvent.unicodeChar.toChar().toString() else null
            } else {
                keyEvent.characters?.toString()
            }
            if (word != null) {
                when (cursorMode) {
                    CURSOR_MODE_LEFT -> insertText(word, idx)
                    CURSOR_MODE_RIGHT -> insertText(word, idx + 1)
                    else -> {
                        findViewById<View>(R.id.audio_right_area).performClick()
                    }
                }
            }
        }
        return@OnKeyListener true
    }

    /**
     * The listeners are added here and removed on detach, so the view tree does not keep calling
     * into a detached block. updateTopMargin reapplies the resting margin each time the block is
     * attached.
     */
    @SuppressLint("CheckResult")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<InputConnRelativeLayout>(R.id.audio_container).onFocusChangeListener = this@KoalaAudioView.focusListener
        findViewById<InputConnRelativeLayout>(R.id.audio_container).setOnKeyListener(keyListener)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
        updateTopMargin()
    }

    /**
     * releasePlayer pauses the shared manager whatever clip it is playing, not only this one.
     */
    override fun onDetachedFromWindow() {
        findViewById<InputConnRelativeLayout>(R.id.audio_container).onFocusChangeListener = null
        findViewById<InputConnRelativeLayout>(R.id.audio_container).setOnKeyListener(null)
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        releasePlayer()
        super.onDetachedFromWindow()
    }

    /**
     * Keeps audio_space as tall as the container after each layout, so the block keeps its size
     * while scrollListener hides the container. A height of 0 is skipped, so the spacer is never
     * collapsed to nothing.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val v = findViewById<InputConnRelativeLayout>(R.id.audio_container).height
        if (v != 0) {
            val param = findViewById<View>(R.id.audio_space).layoutParams
            if (param.height != v) {
                param.height = v
                findViewById<View>(R.id.audio_space).layoutParams = param
            }
        }
    }

    /**
     * Hides the content when the block is far outside the window, measured in window coordinates.
     * With screenWidth at 2000, a top of 4500 (more than 4000) or a bottom of -2100 (less than
     * -2000) hides it. Anything in between shows it again. Visibility is written only when it
     * changes.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        var array = IntArray(2)
        getLocationInWindow(array)
        val top = array[1]
        val bottom = top + height
        if (top > screenWidth * 2 || bottom < -screenWidth) {
            if (findViewById<InputConnRelativeLayout>(R.id.audio_container).visibility != GONE) findViewById<InputConnRelativeLayout>(R.id.audio_container).visibility = GONE
        } else {
            if (findViewById<InputConnRelativeLayout>(R.id.audio_container).visibility != VISIBLE) findViewById<InputConnRelativeLayout>(R.id.audio_container).visibility = VISIBLE
        }
    }

    /**
     * dragging is set first so that updateTopMargin, called when leaving drag mode, is not
     * skipped. Entering drag mode makes the container unfocusable and adds the shadow frame with
     * its margins and padding. It also shows the drag icon and hides the touch strips. Leaving
     * undoes these, except the spacer's top margin.
     */
    override fun setDragMode(isDragging: Boolean) {
        dragging = isDragging
        cursorMode = CURSOR_MODE_CENTER
        updateCursors()
        if (isDragging) {
            findViewById<InputConnRelativeLayout>(R.id.audio_container).isFocusable = false
            findViewById<InputConnRelativeLayout>(R.id.audio_container).isFocusableInTouchMode = false
            findViewById<RelativeLayout>(R.id.audio_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
            (findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = getLrMargin()
                rightMargin = getLrMargin()
                findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams = this
            }
            (findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                // The background and the spacer get the same nine-patch offset, so they stay
                // aligned during the drag.
                topMargin = getNinePatchTopMargin() + 1
                findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams = this
            }
            findViewById<RelativeLayout>(R.id.audio_content_bg).setPadding(getPadding12(), getPadding12(), getPadding12(), getPadding12())
            (findViewById<View>(R.id.audio_space).layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = getNinePatchTopMargin() + 1
                findViewById<View>(R.id.audio_space).layoutParams = this
            }
            findViewById<AppCompatImageView>(R.id.audio_icon_drag).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.audio_touch_container).visibility = GONE
        } else {
            updateTopMargin()
            findViewById<InputConnRelativeLayout>(R.id.audio_container).isFocusable = true
            findViewById<InputConnRelativeLayout>(R.id.audio_container).isFocusableInTouchMode = true
            findViewById<RelativeLayout>(R.id.audio_content_bg).setBackgroundResource(0)
            findViewById<RelativeLayout>(R.id.audio_content_bg).setPadding(0, 0, 0, 0)
            (findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = getDefaultLrMargin()
                rightMargin = getDefaultLrMargin()
                findViewById<RelativeLayout>(R.id.audio_content_bg).layoutParams = this
            }
            findViewById<AppCompatImageView>(R.id.audio_icon_drag).visibility = GONE
            findViewById<LinearLayout>(R.id.audio_touch_container).visibility = VISIBLE
            invalidate()
        }
    }

    /**
     * Marks this block as the one being dragged with the selected icon. The parent and this view
     * are passed to hideDragIcons.
     */
    fun startDrag() {
        findViewById<AppCompatImageView>(R.id.audio_icon_drag).setImageDrawable(loadDrawable(R.drawable.svg_drag_icon_selected))
        findViewById<RelativeLayout>(R.id.audio_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        hideDragIcons(parent as ViewGroup, this)
    }

    /**
     * The shadow background stays in place here. setDragMode(false) clears it later.
     */
    fun endDrag() {
        findViewById<AppCompatImageView>(R.id.audio_icon_drag).setImageDrawable(loadDrawable(R.drawable.svg_drag_icon))
        findViewById<RelativeLayout>(R.id.audio_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        showDragIcons(parent as ViewGroup)
    }

    fun refreshLayout() {
        updateTopMargin()
    }

    // ===== 播放相关 =====
    private fun prepareAudio(audio: AttachmentAudio) {
        // The sources are tried in order: a cached file named audio.filename in the audio cache
        // directory, then audio.url read as a local path, and last a download. The loading
        // indicator is shown while the download runs.
        val cacheFile = File(FileStore.CacheDirs.audioDir(audio), audio.filename)
        when {
            cacheFile.exists() -> {
                audio.localFile = cacheFile
                playAudio(audio)
            }
            File(audio.url).exists() -> {
                audio.localFile = File(audio.url)
                playAudio(audio)
            }
            else -> {
                showLoadingState()
                downloadAudio(audio) { file ->
                    audio.localFile = file
                    playAudio(audio)
                }
            }
        }
    }

    private fun playAudio(audio: AttachmentAudio) {
        // Playback starts at the stored offset, which the handler and the seek bar set. Each play
        // gets a new handler bound to this view.
        AudioPlaybackManager.playLocal(audio, audio.currentDuration.toLong(), AudioProgressHandler(audio, this@KoalaAudioView))
    }

    private fun stopAudio() {
        AudioPlaybackManager.pause()
        showPausedState()
    }

    private fun releasePlayer() {
        AudioPlaybackManager.pause()
    }

    private fun downloadAudio(audio: AttachmentAudio, callback: (File) -> Unit) {
        // Runs the fetch on a coroutine off the main thread. On IOException, only the paused state
        // is shown. On success the file is saved and the callback is posted to the main looper,
        // because it touches views.
        if (audio.url.startsWith("http")) {
            GlobalScope.launch {
                val bytes = try {
                    URL(audio.url).readBytes()
                } catch (e: IOException) {
                    Handler(Looper.getMainLooper()).post { showPausedState() }
                    return@launch
                }
                val file = AudioFileSaver.saveAudio(bytes, audio)
                Handler(Looper.getMainLooper()).post {
                    callback(file)
                }
            }
        }
    }

    /**
     * Used when playback reports completion. Unlike showStoppedState, it also puts the time label
     * back to the full duration.
     */
    private fun resetPlaybackState() {
        findViewById<View>(R.id.play).setViewVisible(true)
        findViewById<View>(R.id.pause).setViewVisible(false)
        findViewById<View>(R.id.loading).setViewVisible(false)
        findViewById<SeekBar>(R.id.progress).progress = 0
        findViewById<AppCompatTextView>(R.id.audioTime).text = audio.duration.formatMsFromSeconds()
    }

    /**
     * Each of these state helpers makes exactly one of play, pause and loading visible. The paused
     * state keeps the bar where it is, while the loading and stopped states zero it.
     */
    private fun showPausedState() {
        findViewById<View>(R.id.pause).setViewVisible(false)
        findViewById<View>(R.id.play).setViewVisible(true)
        findViewById<View>(R.id.loading).setViewVisible(false)
    }

    private fun showLoadingState() {
        findViewById<View>(R.id.play).setViewVisible(false)
        findViewById<View>(R.id.pause).setViewVisible(false)
        findViewById<View>(R.id.loading).setViewVisible(true)
        findViewById<SeekBar>(R.id.progress).progress = 0
    }

    private fun showPlayingState() {
        findViewById<View>(R.id.play).setViewVisible(false)
        findViewById<View>(R.id.pause).setViewVisible(true)
        findViewById<View>(R.id.loading).setViewVisible(false)
    }

    private fun showStoppedState() {
        findViewById<View>(R.id.play).setViewVisible(true)
        findViewById<View>(R.id.pause).setViewVisible(false)
        findViewById<View>(R.id.loading).setViewVisible(false)
        findViewById<SeekBar>(R.id.progress).progress = 0
    }

    /**
     * time is in ms and duration in seconds, so time / duration / 10 gives a percentage. For
     * example, 15000 ms of a 60 s clip gives 25, and the label shows 60 - 15 = 45 s left. The bar
     * only moves forward, and only while the control is enabled. The label is rewritten only when
     * its text changes.
     */
    fun setAudioProgress(time: Double) {
        val progress = (time / audio.duration / 10).toInt()
        if (progress > findViewById<SeekBar>(R.id.progress).progress) {
            if (findViewById<FrameLayout>(R.id.audioControl).isEnabled) {
                findViewById<SeekBar>(R.id.progress).progress = progress
            }
        }
        val timeText = (audio.duration - time / 1000).formatMsFromSeconds()
        if (timeText != findViewById<AppCompatTextView>(R.id.audioTime).text) {
            findViewById<AppCompatTextView>(R.id.audioTime).text = (audio.duration - time / 1000).formatMsFromSeconds()
        }
    }

    /**
     * Holds the view weakly, so a queued message does not keep a detached view alive. Messages
     * that arrive after that are dropped. The clip is held strongly, so its offset is updated
     * through this handler.
     */
    private class AudioProgressHandler(private val audio: AttachmentAudio, koalaAudioView: KoalaAudioView) : Handler() {
        private val viewRef: WeakReference<KoalaAudioView> = WeakReference(koalaAudioView)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val view = viewRef.get() ?: return
            when (msg.what) {
                -28 -> {
                    AudioPlaybackManager.pause()
                    view.showStoppedState()
                    audio.currentDuration = 0.0
                }
                0 -> {
                    AudioPlaybackManager.setPlaying(false)
                    view.resetPlaybackState()
                    audio.currentDuration = 0.0
                }
                1 -> {
                    // Kept as the clip's offset, so a play after a pause goes on from here.
                    audio.currentDuration = (msg.obj as Int).toDouble()
                    view.setAudioProgress(audio.currentDuration)
                }
                // Marks playback as started at the position in msg.obj. Calling
                // setAudioProgress(0.0) refreshes the label to the full duration, but it never
                // moves the bar back, because the bar only moves forward.
                2 -> {
                    AudioPlaybackManager.setPlaying(true)
                    AudioPlaybackManager.setPosition(msg.obj as Int)
                    view.showPlayingState()
                    view.setAudioProgress(0.0)
                }
            }
        }
    }

    private val onClickListener = View.OnClickListener {
        // 空实现，阻止点击事件传递
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
        // Turns the bar position back into a ms offset, the inverse of setAudioProgress: 25 on a
        // 60 s clip gives 15000. If this clip is playing, it pauses and restarts from that offset.
        // If another clip is playing, that clip is only paused. If nothing is playing, the offset
        // is just stored for the next play.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (seekBar != null) {
                audio.currentDuration = (seekBar.progress * audio.duration * 10)
                if (AudioPlaybackManager.isPlaying()) {
                    AudioPlaybackManager.pause()
                    if (AudioPlaybackManager.isCurrent(audio)) {
                        prepareAudio(audio)
                    }
                }
            }
        }
    }

    // 放在所有监听器声明之后，保证初始化视图时监听器已创建
    init {
        // isNullOrEmpty picks the source: fileUrl when it has text, otherwise filePath. The ?: at
        // the end covers the case where the chosen value is null.
        filePath = fileData.fileUrl.isNullOrEmpty().let {
            if (it) {
                fileData.filePath
            } else {
                fileData.fileUrl
            }
        } ?: ""
        file = File(this.filePath)
        initViews()
    }

    companion object {
        /**
         * Values for cursorMode. Only CENTER skips the keyboard request in updateCursors.
         */
        private const val CURSOR_MODE_CENTER = 0
        private const val CURSOR_MODE_LEFT = 1
        private const val CURSOR_MODE_RIGHT = 2
    }
}
