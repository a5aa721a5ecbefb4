/*
 * Draws a text-selection overlay on top of a RecyclerView of topic items and copies the selected
 * text to the clipboard. bind hooks a scroll listener and a touch listener onto the list. A long
 * press or a quick second tap there calls startDrag, which places both handles through
 * selectItemAt (find the item and its content TextView) and updateCursorPosition (map screen
 * coordinates to a line and character offset). The overlay's own onTouchEvent then drags whichever
 * handle was hit, storing an item index and offset per handle, and onDraw paints the highlight and
 * handles. A lazily added popup sits above the selection and, on click, rebuilds the text from the
 * bound list; scrollY and translationY keep all of this aligned with scrolled content.
 */
package com.renrorel.german.widget.selectable

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.text.Layout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.extension.sliceText
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.TopicText
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.TopicListViewHolder
import com.renrorel.german.widget.card.TopicTextHolder
import com.renrorel.utils.CommonUtils
import com.renrorel.utils.CommonUtils.isVisibility2 as setVisibleOrInvisible
import com.renrorel.utils.ToastHelper
import kotlin.math.max
import kotlin.math.min

class SelectCoverView : FrameLayout {
    private var lineBottom: Float = 0.toFloat()
    private var lineTop: Float = 0.toFloat()
    private var cursorX: Float = 0.toFloat()
    private var moved: Boolean = false
    private var startOffset: Int = 0
    private var endOffset: Int = 0
    private var startIndex: Int = 0
    private var endIndex: Int = 0
    private var selectionShown: Boolean = false
    private var scrollY: Float = 0.toFloat()
    private var textView: AppCompatTextView? = null
    private var layout: Layout? = null
    private lateinit var mTextList: List<Any>
    private lateinit var mRecyclerView: RecyclerView
    private var lastTapTime: Long = 0
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    private var isSelectableItem: Boolean = false
    private lateinit var mChild: View
    /**
     * Which handle is being moved: 1 start, 2 end, 0 none; selectItemAt and updateCursorPosition
     * write only to the handle named here.
     */
    private var activeCursor: Int = 0
    private var lineHeight: Float = 0.toFloat()
    private var cursorLine: Int = 0
    private var cursorOffset: Int = 0
    private var popViewAdded: Boolean = false
    private val horizontalPadding = CommonUtils.dipToPxFloatApp(20f)
    private val visibleRect = Rect()
    /**
     * Kept as one instance so bind can remove it before adding it, and rebinding never registers
     * it twice.
     */
    val value: RecyclerView.OnScrollListener
    private var identifier: String = ""
    /**
     * Measured height per adapter position, filled by getTotalItemHeight and never cleared.
     */
    private val lineHeights = mutableMapOf<Int, Int>()
    private val cursorWidth: Int
    private val handleRadius: Float
    private var innerRadius: Float = 0f
    /**
     * Evaluated once on first use and then cached, so it keeps whatever lineHeight held at that
     * moment.
     */
    private val cursorHeightLazy = lazy {
        innerRadius * 2 + lineHeight
    }
    private val mCursorHeight by cursorHeightLazy
    private val textGlobalRect = Rect()
    private val textLocalRect = Rect()
    private val touchSlop = 20
    private val paintLazy = lazy {
        Paint().apply {
            val space = SingleCoterieCache.instance.getCoterie(identifier)
            color = space?.space?.theme_color?.color() ?: 0xffff0000.toInt()
            // A translucent wash in the theme color for the highlight, with red when no theme
            // color is found.
            alpha = 40
        }
    }
    private val paint by paintLazy
    private val handlePaint: Paint = Paint()
    private val paint3Lazy = lazy {
        Paint().apply {
            // Color 0 is fully transparent, so the large handle circle only marks the touch area
            // and draws nothing visible.
            color = 0
        }
    }
    private val paint3 by paint3Lazy
    /**
     * Handles start at x -100, left of the visible area, so nothing shows until a selection is
     * made; clearSelection parks them there again.
     */
    private val startHandle = PointF(-100f, 0f)
    private val endHandle = PointF(-100f, 0f)
    private val popViewLazy = lazy { LayoutInflater.from(context).inflate(R.layout.popupwindow_paste, null) }
    private val popView by popViewLazy
    private val popViewWidthLazy = lazy { CommonUtils.dipToPxApp(62f) }
    private val popViewWidth by popViewWidthLazy
    private val popViewHeightLazy = lazy { CommonUtils.dipToPxApp(42f) }
    private val popViewHeight by popViewHeightLazy

    /**
     * Hides the popup while the user drags the list and shows it again when scrolling stops, but
     * only if a selection exists.
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> popView.setVisibleOrGone(selectionShown)
                RecyclerView.SCROLL_STATE_DRAGGING -> popView.setVisibleOrGone(false)
            }
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Moving the overlay up by dy while adding dy to scrollY keeps handles, which are
            // stored in content coordinates, over the same text; for example dy 30 shifts the
            // overlay up 30 px and scrollY grows by 30.
            translationY -= dy
            scrollY += dy
            adjustLayoutHeight()
            updatePopPosition()
        }
    }

    /**
     * Repeats the three-argument constructor's setup instead of delegating to it, so both paths
     * set the same fields.
     */
    constructor(context: Context) : super(context) {
        setBackgroundColor(CommonUtils.getAppColorRes(R.color.color_000000_00))
        value = ScrollListener()
        cursorWidth = CommonUtils.dipToPxApp(2f)
        handleRadius = CommonUtils.dipToPxFloat(getContext(), 12f)
        //符号下方砖石高度
        innerRadius = CommonUtils.dipToPxFloat(getContext(), 5f)

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(CommonUtils.getAppColorRes(R.color.color_000000_00))
        value = ScrollListener()
        cursorWidth = CommonUtils.dipToPxApp(2f)
        handleRadius = CommonUtils.dipToPxFloat(getContext(), 12f)
        //符号下方砖石高度
        innerRadius = CommonUtils.dipToPxFloat(getContext(), 5f)
    }

    /**
     * 与子item的滚动保持一致
     */
    private fun adjustLayoutHeight() {
        // If the cached item heights total 2000 px and the view measures 1500 px, height becomes
        // 2000 and translationY grows by 250, half the difference; otherwise height stays at the
        // measured value.
        val lp = layoutParams
        val totalHeight = getTotalItemHeight()
        val translationYF: Float
        if (totalHeight > measuredHeight) {
            translationYF = (totalHeight - measuredHeight) / 2f
            lp.height = totalHeight
        } else {
            translationYF = 0f
            lp.height = measuredHeight
        }
        translationY += translationYF
        layoutParams = lp
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bind(recyclerView: TopicDetailRecyclerView, list: List<Any>, identifier: String) {
        // The overlay's on-screen rectangle is captured once here and serves as the reference for
        // every later coordinate conversion.
        getGlobalVisibleRect(visibleRect)
        this.identifier = identifier
        val space = SingleCoterieCache.instance.getCoterie(this.identifier)
        // Handles use the same theme color as the highlight but at full opacity.
        handlePaint.color = space?.space?.theme_color?.color() ?: 0xffff0000.toInt()
        mTextList = list
        mRecyclerView = recyclerView
        mRecyclerView.removeOnScrollListener(value)
        mRecyclerView.addOnScrollListener(value)
        mRecyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Any finger movement of more than 10px in any direction counts as a move
                        // and cancels both the long-press and tap paths below.
                        moved = false
                        downX = event.x
                        downY = event.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.x - downX
                        val dy = event.y - downY
                        // Once the move is past 10 px, moved stays true until the next down even
                        // if the finger comes back.
                        moved = Math.abs(dx) > 10 || Math.abs(dy) > 10
                    }
                    MotionEvent.ACTION_UP -> {
                        // A long press (over 300 ms without moving) or a down within 200 ms of the
                        // previous tap's down starts a selection; a short still tap goes to
                        // handleTapUp. One release can trigger both branches.
                        val duration = event.eventTime - event.downTime
                        if (duration > 300 && !moved) {
                            startDrag(event)
                        }
                        if (!moved && event.eventTime - event.downTime < 300) {
                            handleTapUp(event)
                        }
                        if (event.downTime - lastTapTime < 200) {
                            startDrag(event)
                        }
                        lastTapTime = event.downTime
                    }
                }
                // Returning false leaves scrolling and clicks to the list itself.
                return false
            }
        })
        // Hands the list a lambda that reports whether a selection is currently shown.
        recyclerView.setOnInterceptTouchListener {selectionShown }
    }

    /**
     * Sums every cached height, including items no longer visible; entries are measured only when
     * missing or zero. Returns 0 when the layout manager is not a LinearLayoutManager.
     */
    private fun getTotalItemHeight(): Int {
        var totalItem = 0
        var firstPos: Int
        var lastPos: Int
        val layoutManager = mRecyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            firstPos = layoutManager.findFirstVisibleItemPosition()
            lastPos = layoutManager.findLastVisibleItemPosition()
            for (i in firstPos..lastPos) {
                if (!lineHeights.containsKey(i) || lineHeights[i] == 0) {
                    lineHeights[i] = layoutManager.findViewByPosition(i)?.measuredHeight ?: 0
                }
            }
            lineHeights.values.map {
                totalItem += it
            }

        }
        return totalItem
    }

    /**
     * When no child lies under the point, or the child is not a selectable holder, the previous
     * textView, layout and indices are kept.
     */
    private fun selectItemAt(x: Float, y: Float) {
        val mChild = this.mRecyclerView.findChildViewUnder(x, y)
        if (mChild != null) {
            this.mChild = mChild
            try {
                if (this.mChild.getParent() !is RecyclerView) {
                    return
                }
                val holder =mRecyclerView.getChildViewHolder(this.mChild)
                if (holder != null) {
                    if (holder !is TopicTextHolder && holder !is TopicListViewHolder) {
                        isSelectableItem = false
                        return
                    }
                    isSelectableItem=true
                }
                textView = this.mChild.findViewById<AppCompatTextView>(R.id.content)
                layout = textView?.layout
                textView?.getGlobalVisibleRect(textGlobalRect)
                textView?.getLocalVisibleRect(textLocalRect)
                // The adapter position is stored for the active handle only; NO_POSITION (-1) is
                // turned into 0.
                if (activeCursor == 1) {
                    val pos = mRecyclerView.getChildAdapterPosition(mChild)
                    startIndex = if (pos < 0) 0 else pos
                }
                if (activeCursor == 2) {
                    val pos = mRecyclerView.getChildAdapterPosition(mChild)
                    endIndex = if (pos < 0) 0 else pos
                }
            } catch (e: Exception) {
                CommonUtils.logIgnored("maybe findChildViewUnder is not a direct child")
            }
            return
        }
    }

    private fun updateCursorPosition(x: Float, y: Float) {
        val mEditText = textView
        val layout = layout
        if (mEditText == null || layout == null) {
            return
        }
        // When the text view's top lines up with the overlay's top, its upper part is clipped; the
        // hidden height is added back. For example, height 400 with 300 visible gives 100, so a
        // touch 50 px below the visible top maps to y 150 in the layout.
        val titleHeight = if (textGlobalRect.top == visibleRect.top) mEditText.height - (textGlobalRect.bottom - textGlobalRect.top) else 0
        val touchY = y.toInt()

        cursorLine = getLineForY(layout, touchY - textGlobalRect.top + titleHeight)
        cursorOffset = getOffsetForX(layout, cursorLine, x - textGlobalRect.left)

        lineTop = layout.getLineTop(cursorLine).toFloat()
        lineBottom = layout.getLineBottom(cursorLine).toFloat()
        cursorX = getXForOffset(layout, cursorOffset) + textGlobalRect.left
        // Past half the layout width the handle moves right by one text size, and 1 is added to
        // the stored offset below.
        if (cursorX > layout.width / 2) {
            cursorX += mEditText.textSize
        }
        // lineHeight is not refreshed on the last line unless no height has been recorded yet, so
        // the last line's height otherwise never replaces the value from earlier lines.
        if (cursorLine != mEditText.lineCount - 1 || lineHeight == 0f) {
            lineHeight = lineBottom - lineTop
        }
        // Converts the line bottom to overlay coordinates: with titleHeight 0, scrollY 200 and the
        // text 300 px below the overlay's top, a layout bottom of 60 becomes 560.
        lineBottom += (-titleHeight + scrollY + (textGlobalRect.top - visibleRect.top)).toFloat()
        when (activeCursor) {
            1 -> {
                startOffset = cursorOffset + if (cursorX > layout.width / 2) 1 else 0
                startHandle.set(cursorX, lineBottom)
                invalidate()
            }
            2 -> {
                endOffset = cursorOffset + if (cursorX > layout.width / 2) 1 else 0
                endHandle.set(cursorX, lineBottom)
                invalidate()
            }
            else -> {

            }
        }


    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> selectCursorAt(event)
            MotionEvent.ACTION_MOVE -> {
                moveCursor(event)
                popView.setVisibleOrInvisible(false)
            }
            MotionEvent.ACTION_UP -> showPasteMenu()
        }
        return activeCursor != 0
    }

    private fun selectCursorAt(event: MotionEvent) {
        // Each handle has a square hit box of 2 × handleRadius around its point; the start handle
        // is tested first, so it wins where the boxes overlap.
        if (event.x >= startHandle.x - handleRadius && event.x <= startHandle.x + handleRadius &&
                event.y >= startHandle.y - handleRadius && event.y <= startHandle.y + handleRadius) {
            activeCursor = 1
        } else if (event.x >= endHandle.x - handleRadius && event.x <= endHandle.x + handleRadius &&
                event.y >= endHandle.y - handleRadius && event.y <= endHandle.y + handleRadius) {
            activeCursor = 2
        } else {
            activeCursor = 0
        }

    }

    private fun moveCursor(event: MotionEvent) {
        // Subtracting scrollY turns overlay coordinates into list coordinates; the raw point is
        // lifted by half the cursor height, so the line is taken from above the finger.
        selectItemAt(event.getX(), event.getY() - scrollY)
        updateCursorPosition(event.rawX, event.rawY - (mCursorHeight / 2f))
    }

    private fun startDrag(event: MotionEvent) {
        // Puts the start handle 20 px left and the end handle 20 px right of the touch, then
        // resets activeCursor so the overlay does not take over the gesture. With a selection
        // already shown, only the menu is shown again.
        if (!selectionShown) {
            activeCursor = 1
            selectItemAt(event.x, event.y)
            updateCursorPosition(event.rawX - touchSlop, event.rawY)
            activeCursor = 2
            selectItemAt(event.x, event.y)
            updateCursorPosition(event.rawX + touchSlop, event.rawY)
            activeCursor = 0
            selectionShown = true
        }
        showPasteMenu()
    }

    private fun handleTapUp(event: MotionEvent) {
        // The band runs from one line above the higher handle down to the lower one; handles at y
        // 500 and 620 with lineHeight 40 give 460..620. event.y comes from the list, so scrollY is
        // added to compare in overlay coordinates.
        val lowBound = min(startHandle.y, endHandle.y) - lineHeight
        val highBound = max(startHandle.y, endHandle.y)
        val yy = event.y + scrollY
        if (yy in lowBound..highBound) {
            popView.setVisibleOrInvisible(true)
        } else {
            this.clearSelection()
        }
    }

    fun clearSelection() {
        popView.setVisibleOrInvisible(false)
        startHandle.set(-100f, 0f)
        endHandle.set(-100f, 0f)
        selectionShown = false
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        drawSelection(c)
        drawCursors(c)
    }

    private fun drawSelection(c: Canvas): Layout? {
        val layout = layout
        if (layout != null) {
            // Handles less than half a line apart vertically count as the same line and get one
            // rectangle; otherwise the first line reaches the right margin, the middle block spans
            // both margins and the last line starts at the left margin.
            if (Math.abs(startHandle.y - endHandle.y) < lineHeight / 2) {
                c.drawRect(startHandle.x, startHandle.y - lineHeight, endHandle.x, endHandle.y, paint)
            } else if (startHandle.y < endHandle.y) {
                c.drawRect(startHandle.x, startHandle.y - lineHeight, visibleRect.right.toFloat() - horizontalPadding, startHandle.y, paint)
                c.drawRect(horizontalPadding, startHandle.y, visibleRect.right.toFloat() - horizontalPadding, endHandle.y - lineHeight, paint)
                c.drawRect(horizontalPadding, endHandle.y - lineHeight, endHandle.x, endHandle.y, paint)
            } else if (startHandle.y > endHandle.y) {
                c.drawRect(endHandle.x, endHandle.y - lineHeight, visibleRect.right.toFloat() - horizontalPadding, endHandle.y, paint)
                c.drawRect(horizontalPadding, endHandle.y, visibleRect.right.toFloat() - horizontalPadding, startHandle.y - lineHeight, paint)
                c.drawRect(horizontalPadding, startHandle.y - lineHeight, startHandle.x, startHandle.y, paint)
            }
        }
        return layout
    }

    /**
     * Each handle is a bar cursorWidth wide reaching one line above its point, plus a transparent
     * circle of handleRadius and a filled dot of innerRadius.
     */
    private fun drawCursors(canvas: Canvas) {
        //left
        canvas.drawRect(startHandle.x - cursorWidth / 2, startHandle.y - lineHeight, startHandle.x + cursorWidth / 2, startHandle.y, handlePaint)
        canvas.drawCircle(startHandle.x, startHandle.y, handleRadius, paint3)//最中间的狭义透明圆
        canvas.drawCircle(startHandle.x, startHandle.y, innerRadius, handlePaint)//最中间的选择框的圆
        //right
        canvas.drawRect(endHandle.x - cursorWidth / 2, endHandle.y - lineHeight, endHandle.x + cursorWidth / 2, endHandle.y, handlePaint)
        canvas.drawCircle(endHandle.x, endHandle.y, handleRadius, paint3)
        canvas.drawCircle(endHandle.x, endHandle.y, innerRadius, handlePaint)
    }

    private fun showPasteMenu() {

        // The click listener is replaced on every call; it builds the text at click time from the
        // current indices and offsets.
        popView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, getAllClickTextViewText()))
                popView.setVisibleOrInvisible(false)
                ToastHelper.showSuccess(CommonUtils.getAppStringRes(R.string.copy_success))
            }
        })
        updatePopPosition()
        // The popup is added as a child only once, at 62 × 42 dp.
        if (!popViewAdded) {
            addView(popView, popViewWidth, popViewHeight);
            popViewAdded = true
        }
        popView.setVisibleOrInvisible(true)
    }

    private fun updatePopPosition(): Layout? {
        val layout = layout
        if (layout != null) {
            // Centers the popup between the handles: handles at x 100 and 300 with a 160 px popup
            // give x 120.
            popView.x = (min(startHandle.x, endHandle.x) + Math.abs(startHandle.x - endHandle.x) / 2 - popViewWidth / 2)
            //尾部位置
            val endPos = min(endHandle.y, startHandle.y) - lineHeight - popViewHeight
            // startY 相对y坐标
            if (startHandle.y - scrollY < 0 && endHandle.y - scrollY < 0) {
                popView.y = (min(endHandle.y, startHandle.y) - lineHeight - popViewHeight)
            } else if (min(endHandle.y, startHandle.y) - lineHeight - popViewHeight - scrollY < 0) {
                // When only the popup, not the handles, would rise above the scrolled top, y
                // becomes the larger of endPos − scrollY and scrollY.
                popView.y = (max(endPos - scrollY, scrollY))
            } else {
                popView.y = (min(endHandle.y, startHandle.y) - lineHeight - popViewHeight)
            }
        }
        return layout
    }


    /**
     * Each item's text is TopicText.content or ListItem.text, else empty. Within one item it
     * slices between the smaller and larger offset without normalizing. Across items it takes the
     * tail of the earlier item from its offset, every TopicText or ListItem in between whole, and
     * the head of the later item up to its offset. Those pieces are normalized and joined by
     * newlines; for instance, start item 2 at 5 and end item 4 at 3 gives item 2 from 5, all of
     * item 3, and item 4 up to 3.
     */
    private fun getAllClickTextViewText(): String {
        val selectedText = StringBuilder()
        var startstr = ""
        var endstr = ""
        when {
            startIndex == endIndex -> {
                selectedText.append(
                        sliceText(
                                (mTextList[startIndex] as? TopicText)?.content ?: (mTextList[startIndex] as? ListItem)?.text
                                ?: "", min(startOffset, endOffset), max(startOffset, endOffset)
                        )
                )
            }
            startIndex < endIndex -> {
                startstr = (mTextList[startIndex] as? TopicText)?.content ?: (mTextList[startIndex] as? ListItem)?.text
                ?: ""
                selectedText.append(normalizeText(sliceText(startstr, startOffset, startstr.length)))
                selectedText.append("\n")
                endstr = (mTextList[endIndex] as? TopicText)?.content ?: (mTextList[endIndex] as? ListItem)?.text ?: ""
                (startIndex + 1 until endIndex).forEach { i ->
                    if (mTextList[i] is TopicText || mTextList[i] is ListItem) {
                        var text = (mTextList[i] as? TopicText)?.content ?: (mTextList[i] as? ListItem)?.text ?: ""
                        selectedText.append(normalizeText(text))
                        selectedText.append("\n")
                    }
                }
                selectedText.append(normalizeText(sliceText(endstr, 0, endOffset)))
            }
            // Handles dragged past each other swap roles: the end item supplies the leading part
            // from endOffset and the start item the trailing part up to startOffset.
            startIndex > endIndex -> {
                startstr = (mTextList[startIndex] as? TopicText)?.content ?: (mTextList[startIndex] as? ListItem)?.text
                ?: ""
                endstr = (mTextList[endIndex] as? TopicText)?.content ?: (mTextList[endIndex] as? ListItem)?.text ?: ""
                selectedText.append(normalizeText(sliceText(endstr, endOffset, endstr.length)))
                selectedText.append("\n")
                (endIndex + 1 until startIndex).forEach { i ->
                    if (mTextList[i] is TopicText || mTextList[i] is ListItem) {
                        var text = (mTextList[i] as? TopicText)?.content ?: (mTextList[i] as? ListItem)?.text ?: ""
                        selectedText.append(normalizeText(text))
                        selectedText.append("\n")
                    }
                }
                selectedText.append(normalizeText(sliceText(startstr, 0, startOffset)))
            }
        }
        CommonUtils.logIgnored("复制结果为: ${selectedText}")
        return selectedText.toString()
    }
}
