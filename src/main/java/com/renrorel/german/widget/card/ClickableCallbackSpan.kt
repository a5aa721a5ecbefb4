/*
 * A span that runs the given callback when its text is tapped.
 */
package com.renrorel.german.widget.card

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 点击事件 span，点击时调用 method
 */
internal class ClickableCallbackSpan constructor(
	private val method: () -> Unit
) : ClickableSpan() {
	override fun onClick(widget: View) = method()
	/**
	 * Left empty, so the default link color and underline are skipped and the text keeps the
	 * styling of its surroundings.
	 */
	override fun updateDrawState(textPaint: TextPaint) = Unit
}
