/*
 * Movement method that lets a TextView handle both link clicks and long presses. onTouchEvent
 * records the time of each down event. A touch that outlasts the tap and long-press timeouts
 * becomes a long click on the parent view. Otherwise, getTouchOffset maps the touch to a text
 * offset so the ClickableSpan at that offset can fire. getTouchOffset rebuilds per-character
 * widths, adjusting for leading margins, image spans and absolute size spans, and uses
 * findNthMatch to decide where each image's width goes.
 */
package com.renrorel.german.widget

import android.graphics.Rect
import android.text.Spannable
import android.text.Spanned
import android.text.method.ArrowKeyMovementMethod
import android.text.method.MovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.LeadingMarginSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * 用于实现TextView同时响应点击及长按事件
 */
class ClickLinkMovementMethod private constructor(): ArrowKeyMovementMethod() {

	//触发长按的阈值
	private val pressTimeout = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()
	//手指落下时的时间
	private var lastDownTime = System.currentTimeMillis()
	//是否已经长按过了
	private var longPressed = false
	//实现单例，避免重复创建对象
	companion object MovementMethodCompanion {
		/**
		 * There is one shared instance, so the down time and the long-press flag are shared by
		 * every TextView that uses it.
		 */
		private val instance: MovementMethod = ClickLinkMovementMethod()

		//用于文字位置判断的临时矩形变量
		private val tempRect = Rect()

		fun getInstance(): MovementMethod {
			return instance
		}
	}

	override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
		val action = event.action
		if (action == MotionEvent.ACTION_DOWN) {
			//刚落下的时候重置标志位
			longPressed = false
			lastDownTime = System.currentTimeMillis()
		}

		// A long press is detected only when a later touch event arrives after the timeout, not by
		// a timer.
		if (longPressed) {
			// 防止长按的时候仍然触发点击事件
			return true
		} else if (!longPressed
			&& System.currentTimeMillis() > lastDownTime + pressTimeout
		) {
			//长按
			val parent = widget.parent as View
			parent.performLongClick()
			longPressed = true
			return true
		}

		/**
		 * 以下为几层检测：
		 * 1、文字范围内有可点击内容
		 * 2、手指抬起，或者手指刚落下
		 * 3、手指指到可点击内容
		 */
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			val off = getTouchOffset(widget, event)
			if (off != -1) {
				val links = buffer.getSpans(off, off, ClickableSpan::class.java)
				if (links.isNotEmpty()) {
					if (widget is ClickTextView)
						widget.linkHit = true
					if (widget is ClickTextView2)
						widget.linkHit = true
					// ACTION_DOWN on a link only claims the gesture; the first span is clicked on
					// ACTION_UP.
					if (action == MotionEvent.ACTION_UP)
						links[0].onClick(widget)
					return true
				}
			}
		}
		// Returns false without passing the event to the superclass.
		return false
	}

	/**
	 * Finds the text offset under the touch point.
	 * @param widget
	 * @param event
	 * @return offset of touching text
	 */
	private fun getTouchOffset(widget: TextView, event: MotionEvent): Int {
		var x = event.x.toInt()
		var y = event.y.toInt()
		x -= widget.totalPaddingLeft
		y -= widget.totalPaddingTop
		x += widget.scrollX
		y += widget.scrollY
		val layout = widget.layout
		val line = layout.getLineForVertical(y)
		// tempRect lives in the companion object, so access to it is synchronized across callers.
		synchronized(
			tempRect
		) {
			layout.getLineBounds(
				line,
				tempRect
			)
			if (!tempRect.contains(x, y))
			    return -1
		}
		var textOff: Int
		val buffer = widget.text as Spanned
		val start = layout.getLineStart(line)
		val end = layout.getLineEnd(line)
		val length = end - start
		if (length == 0) {
			return -1
		}
		val span = buffer.subSequence(start, end)
		val spanned = span as Spanned
		//Ignore the leading margin if exists.
		val leadingMargins = spanned.getSpans(0, length, LeadingMarginSpan::class.java)
		var hMargin = 0
		if (leadingMargins != null) {
			for (leading in leadingMargins) {
				hMargin += leading.getLeadingMargin(true)
			}
		}
		x -= hMargin

		val widths = FloatArray(length)
		widget.paint.getTextWidths(spanned, 0, length, widths)
		//use the drawable width for image spans.
		val replacements = spanned.getSpans(0, length, ImageSpan::class.java)
		for (d in replacements) {
			if (d.source.isNullOrBlank()) continue
			d.source.let {
				// The image's width goes at the index where its source pattern matches for the nth
				// time in the line.
				val count = findNthMatch(it, spanned, replacements.indexOf(d))
				// Skips an index past the width array and skips -1, which means the source pattern
				// never matched in the line.
				if (count < widths.size) {
					if (count != -1) {
						widths[count] = (d.drawable.intrinsicWidth).toFloat()
					}
				}
			}
		}
		//fix scaling while font size may change
		val textSize = widget.textSize
		val sizesReplacements = spanned.getSpans(0, length, AbsoluteSizeSpan::class.java)
		if (sizesReplacements != null) {
			for (d in sizesReplacements) {
				val spanStart = spanned.getSpanStart(d)
				val spanEnd = spanned.getSpanEnd(d)
				// For example, a span of size 20 in a TextView with a 40 px text size halves the
				// widths of its characters.
				val absFontScale: Float = (d.size).toFloat() / textSize
				for (i in max(
					0,
					spanStart
				) until min(
					length,
					spanEnd
				)) {
					widths[i] = widths[i] * absFontScale
				}
			}
		}

		var curX = 0f
		for (i in 0 until length) {
			val curWidth = widths[i]
			// Rounds to the nearer character boundary; with widths 10, 10, 10 and x 14 the offset
			// is start+1, and with x 17 it is start+2.
			if (curX + curWidth >= x) {
				textOff = start + i
				var rightHalf = curX + curWidth - x
				var leftHalf = x - curX;
				if (rightHalf <= leftHalf) {
					textOff++
				}
				return textOff
			}
			curX += curWidth
		}
		// A touch past the last character hits nothing.
		return -1
	}

	/**
	 * Returns the start of the match at index start, or of the last match if there are fewer; with
	 * no match at all it returns -1.
	 */
	private fun findNthMatch(source: String, text: Spanned, start: Int): Int {
		var count = 0
		var last = -1
		// The image source is compiled as a regular expression; with matches at 3, 9 and 15 and
		// start 1, the result is 9.
		val matcher = Pattern.compile(source).matcher(text)
		while (matcher.find()) {
			last = matcher.start()
			if (count == start) break
			count++

		}
		return last
	}
}
