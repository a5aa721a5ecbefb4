/*
 * Emoji-capable edit text that keeps the cursor and selection out of the inside of atomic spans,
 * turns a few soft-keyboard edits into key events, and can hand paste to a callback. Every input
 * connection given to the keyboard is wrapped in KeyEventConnection, so one-character backspaces,
 * newlines and single spaces arrive as key down/up pairs. Each selection change passes through
 * onSelectionChanged, which may call setSelection to snap the range before reporting the incoming
 * range to the SelectionListener. cursorPadding measures the gap under the last line on its first
 * call and picks the cursor drawable from it.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatEditText
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px

class KoalaEditText : EmojiAppCompatEditText {

    companion object {
        /**
         * Wraps the keyboard's connection so a few simple edits are replayed as key events; every
         * other call goes to the wrapped connection.
         */
        class KeyEventConnection(ic: InputConnection) :
            InputConnectionWrapper(ic, true) {
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Only a one-character delete before the cursor becomes a DEL key; larger or
                // forward deletes stay text deletions.
                if (beforeLength == 1 && afterLength == 0) {
                    return sendKey(KeyEvent.KEYCODE_DEL)
                }
                return super.deleteSurroundingText(beforeLength, afterLength)
            }

            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                // Matches are exact, so text holding a newline or space along with other
                // characters is committed as plain text.
                return when (text?.toString()) {
                    "\n" -> sendKey(KeyEvent.KEYCODE_ENTER)
                    " " -> sendKey(KeyEvent.KEYCODE_SPACE)
                    else -> super.commitText(text, newCursorPosition)
                }
            }

            // Sends a soft-keyboard key press (down followed by up)
            private fun sendKey(keyEventCode: Int): Boolean {
                val time = SystemClock.uptimeMillis()
                // Both events are always sent, and the key press is reported as handled.
                sendKeyEvent(
                    KeyEvent(
                        time,
                        time,
                        KeyEvent.ACTION_DOWN,
                        keyEventCode,
                        0,
                        0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD,
                        0,
                        KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                    )
                )
                // The up event reuses the down time, so the pair reads as one instant press.
                sendKeyEvent(
                    KeyEvent(
                        time,
                        time,
                        KeyEvent.ACTION_UP,
                        keyEventCode,
                        0,
                        0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD,
                        0,
                        KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                    )
                )
                return true
            }
        }

        /**
         * Receives the selection as passed into onSelectionChanged, before any snapping.
         */
        interface SelectionListener {
            fun onSelectionChanged(selStart: Int, selEnd: Int)
        }
    }

    private var selectionListener: SelectionListener? = null

    /**
     * Consumes every drag, so nothing can be dropped into the field.
     */
    private val dragListener = DragConsumer
    /**
     * One dp in pixels; a gap under the last line larger than this selects the alternate cursor
     * drawable.
     */
    private val cursorThreshold = dp2px(context, 1f)
    /**
     * Cleared by the first cursorPadding call, after which the stored padding is returned without
     * measuring again.
     */
    private var measureNeeded = true
    private var extraPadding = 0

    private var pasteListener: KoalaEditTextView.EditTextStyle.PasteCallback? = null

    constructor(context: Context) : super(context) {
        setOnDragListener(dragListener)
        measureNeeded = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setOnDragListener(dragListener)
        measureNeeded = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setOnDragListener(dragListener)
        measureNeeded = true
    }

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    /**
     * Ignored, so the view never scrolls its own content.
     */
    override fun scrollTo(x: Int, y: Int) {
    }

    override fun scrollBy(x: Int, y: Int) {
    }

    // Snaps the selection to the bounds of atomic spans it would otherwise cut into
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        if (text == null) return
        val text = this.text!!
        var newStart = selStart
        var newEnd = selEnd

        var newActualStart = newEnd
        var newActualEnd = newEnd

        text.getSpans<KoalaEditTextView.EditTextStyle.AtomicSpan>(newStart, newEnd, KoalaEditTextView.EditTextStyle.AtomicSpan::class.java)
            .forEach {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                // Spans shorter than two characters are skipped because no position lies strictly
                // inside them.
                if (end - start > 1) {
                    // The else branch runs when selStart lies strictly inside the span: the start
                    // moves to the span start and the end grows to at least the span end. The if
                    // branch only handles selEnd lying strictly inside.
                    if ((start + 1) > selStart || end <= selStart) {
                        if ((start + 1) <= selEnd && end > selEnd) {
                            newEnd = end
                            newActualStart = start
                        }
                    } else {
                        newEnd = if (end > selEnd) end else selEnd
                        newActualStart = newEnd
                        newActualEnd = end
                        newStart = start
                    }
                }

            }

        if(newStart != selStart || newEnd != selEnd) {
            // A bare cursor inside a span jumps to the nearer edge, with ties going to the end:
            // for span 4..10, cursor 6 gives center 7 and moves to 4, while cursor 8 moves to 10.
            if(selStart == selEnd) {
                val cur = selStart
                val center  = (newStart + newEnd)/2
                if (center > cur) {
                    setSelection(newStart)
                } else {
                    setSelection(newEnd)
                }
            } else {
                // Each side of a range snaps to the nearer span edge. Span 4..10 with selection
                // 8..12 gives center (4+10)/2 = 7, which is below 8, so the result is 10..12.
                // Selection 5..12 becomes 4..12.
                val center = (newStart + newActualEnd)/2
                val start = if(center >= selStart) newStart else newActualEnd

                val center2 = (newActualStart + newEnd)/2
                val end = if( center2 >= selEnd) newActualStart else newEnd

                setSelection(start, end)
            }

        }

        // Reports the incoming values, not the snapped ones.
        selectionListener?.onSelectionChanged(selStart, selEnd)
    }

    // Measures the space below the last line once and picks the cursor drawable to match
    fun cursorPadding(): Int {
        if (measureNeeded) {
            measureNeeded = false
            // getLineBounds returns the last line's baseline, so the gap is the line bottom minus
            // baseline and descent; for example, bottom 120, baseline 100 and descent 8 give 12
            // px. The gap is only measured when the view is exactly as tall as its layout;
            // otherwise it stays 0.
            if (lineCount - 1 >= 0) {
                val sLine = layout
                val rect = Rect()
                val lastHeight = getLineBounds(lineCount - 1, rect)
                if (measuredHeight == layout.height) {
                    extraPadding =
                        rect.bottom - (lastHeight + sLine.paint.fontMetricsInt.descent)
                }
            }
            try {
                // Sets TextView's private cursor drawable field by reflection; if the field cannot
                // be found or set, the exception is caught and the cursor keeps its current
                // drawable.
                val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                field.isAccessible = true
                if (extraPadding > cursorThreshold) {
                    field.set(this, R.drawable.text_cursor_no_reduce_padding)
                } else {
                    field.set(this, R.drawable.text_cursor_normal)
                }
            } catch (e: Exception) {

            }
        }
        return extraPadding
    }


    fun setPasteListener(listener: KoalaEditTextView.EditTextStyle.PasteCallback?) {
        pasteListener = listener
    }

    /**
     * With a paste listener set, paste goes to it and the default paste does not run; with no
     * listener, or for any other item, the normal handling applies.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        when (id) {
            android.R.id.paste -> {
                if(pasteListener != null) {
                    pasteListener?.onPaste()
                    return true
                }
            }

        }

        return super.onTextContextMenuItem(id)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // A null connection from the superclass is returned as null without wrapping.
        val ic = super.onCreateInputConnection(outAttrs) ?: return null
        return KeyEventConnection(ic)
    }
}
