/*
 * Builds a horizontal row of single-digit entry boxes for a verification code and reports their
 * state to a registered listener. rebuildViews sizes the boxes from the screen width and codeNum,
 * then creates each one through addEditText, which appends it to references in position order.
 * Each box's key and text listeners look up their neighbours in that list to move focus forward
 * after a digit and back on delete. After each edit they recompute whether all boxes are empty or
 * all filled. The handlers do nothing until the list holds codeNum entries, so they stay quiet
 * while the boxes are being built.
 */
package com.renrorel.german.ui.login

import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.emoji.widget.EmojiAppCompatEditText
import java.lang.ref.SoftReference
import android.content.Context

class InputIdentifyCodeView @JvmOverloads constructor(context: Context, attrs : AttributeSet ? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Both methods are called after every qualifying edit, possibly with the same value as
         * before, not only when the value changes.
         */
        interface CodeListener {
            fun onCompletionChanged(isCompletion: Boolean)
            fun onEmptyChanged(isEmpty: Boolean)
        }
    }

    private var listener: CodeListener? = null

    /**
     * Index equals the position passed to addEditText; the listeners rely on this to find
     * neighbouring boxes.
     */
    private val  references: MutableList<SoftReference<EditText>>  = ArrayList(0)

    /**
     * Number of boxes, and also the exact length getCode must reach to count as complete.
     */
    private var codeNum = 6

    init {
        init()
    }

    /**
     * Discards all existing boxes, along with their text, and builds new ones.
     */
    fun setCodeNum(num: Int) {
        codeNum = num
        rebuildViews()
    }

    private fun init() {
        this.isFocusable = true
        this.isFocusableInTouchMode = true
        this.orientation = HORIZONTAL
        this.gravity = Gravity.CENTER_VERTICAL

        rebuildViews()
    }

    fun setCodeListener(listener: CodeListener) {
        this.listener = listener
    }

    private fun rebuildViews() {
        references.clear()
        removeAllViews()

        val width: Double = (getScreenWidth() - paddingLeft - paddingRight).toDouble()
        // Six boxes plus seven half-width gaps fill the row: with width 1080 and codeNum 6,
        // itemWidth = 1080 / 9.5 ≈ 113.7, height ≈ 181.9 and divider 56.
        val itemWidth: Double = width / (codeNum * 1f + (codeNum + 1) * 0.5)
        val itemHeight: Double = 8 * itemWidth / 5
        val divider = (itemWidth / 2).toInt()
        // Text is 60% of the box height, converted to sp because setTextSize(float) takes sp.
        val textSize: Int = pxToSp((0.6 * itemHeight).toInt().toFloat())
        for (i in 0 until codeNum) {
            val layoutParams = LinearLayout.LayoutParams(itemWidth.toInt(), itemHeight.toInt())
            // Only the first box gets a left margin, so the row has codeNum + 1 gaps of divider
            // width.
            if (i != 0) {
                layoutParams.rightMargin = divider
            } else {
                layoutParams.leftMargin = divider
                layoutParams.rightMargin = divider
            }

            addEditText(layoutParams, i, textSize)
        }

        // With codeNum 0 or below no boxes exist, so there is nothing to focus.
        if (references.size == 0) {
            return
        }

        // Posting defers the focus request to the view's message queue instead of running it
        // during construction.
        references[0].get()?.post(FocusRunnable(references[0].get()))
    }

    private fun getScreenWidth(): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        return display.width
    }

    /**
     * 像素转sp
     * @param pxValue 像素
     * @return sp
     */
    private fun pxToSp(pxValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Adding 0.5 before truncating rounds to nearest: 109 px at scaledDensity 3 gives 36.33 +
        // 0.5, so 36 sp.
        return (pxValue / fontScale + 0.5f).toInt()
    }

    private fun addEditText(layoutParams: LinearLayout.LayoutParams, position: Int, textSize: Int) {
        val editText = EmojiAppCompatEditText(context)
        editText.layoutParams = layoutParams
        editText.gravity = Gravity.CENTER
        editText.setEms(1)
        editText.setTextSize(textSize.toFloat())
        editText.maxEms = 1
        val filters = arrayOfNulls<InputFilter>(1)
        // Allows a second character so afterTextChanged can keep just one.
        filters[0] = InputFilter.LengthFilter(2)
        editText.filters = filters
        editText.setSingleLine()
        editText.keyListener = DigitsKeyListener.getInstance("0123456789")

        editText.setOnKeyListener() {
            _, keyCode, event ->
            if (references.size != codeNum) {
                false
            } else {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Delete in an already empty box moves focus to the previous box with the
                    // cursor at its end; returning false leaves the event to normal handling.
                    if (event.action == KeyEvent.ACTION_DOWN && editText.length() == 0) {
                        if (position - 1 >= 0) {
                            val previous = references[position - 1].get()
                            previous?.requestFocus()
                            previous?.setSelection(previous.length())
                        }
                    }
                }
                false
            }
        }

        editText.addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (references.size != codeNum) {
                    return
                }

                if (s.isNotEmpty()) {
                    // With two characters, keeps only the last one; setText fires this watcher
                    // again with length 1, which then advances focus and notifies.
                    if (s.length > 1) {
                        references[position]?.get()?.setText(s.subSequence(s.length - 1, s.length))
                        references[position]?.get()?.setSelection(1)
                        return
                    }
                    if (s.length == 1) {
                        if (position + 1 < codeNum) {
                            // Focus moves on only when the next box is blank, so an already filled
                            // box is not entered.
                            if (TextUtils.isEmpty(references[position + 1]?.get()?.text.toString().trim())) {
                                references[position + 1]?.get()?.requestFocus()
                            }
                        }
                        notifyListener()
                        return
                    }
                }
                // Reached when the box was cleared.
                notifyListener()
            }

            private fun notifyListener() {
                // A box whose reference has been cleared also counts as empty here.
                listener?.onEmptyChanged(references.all { it.get()?.text.isNullOrEmpty() })

                // When every box is non-blank, verifyCode decides completion by also checking the
                // joined length.
                if (references.all { it.get()?.text.toString().trim().isNotEmpty()}) {
                    verifyCode()
                    return
                }

                listener?.onCompletionChanged(false)
            }
        })

        this.addView(editText)
        references.add(SoftReference(editText))
    }

    /** The digits typed so far (callers read `view.code`). */
    @get:JvmName("codeText")
    val code: String get() = getCode()

    /**
     * Joins each box's trimmed text in order, so boxes holding 1, 2, nothing, 4 give "124".
     */
    fun getCode(): String {
        val sb: StringBuilder = StringBuilder()
        references.forEach { sb.append(it.get()?.text.toString().trim()) }
        return sb.toString()
    }

    private fun verifyCode() {
        // Each box ends up with at most one character, so a length of codeNum means every box
        // holds a digit.
        if (getCode().trim().length != codeNum) {
            listener?.onCompletionChanged(false)
            return
        }
        listener?.onCompletionChanged(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
