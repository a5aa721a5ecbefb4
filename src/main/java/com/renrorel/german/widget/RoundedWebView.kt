/*
 * Clips a WebView's drawing so that its top-left and top-right corners are rounded by 10dp and its
 * bottom corners stay square. onSizeChanged records the size, and onDraw rebuilds the clip path
 * from it before the web content is drawn.
 */
package com.renrorel.german.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.webkit.WebView
import com.renrorel.german.MyApp
import com.renrorel.german.extension.dp2px

class RoundedWebView : WebView {
    // Variables
    private val clipPath = Path()
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private val cornerRadius = MyApp.instance.dp2px(10f).toFloat()
    /**
     * Holds one x/y radius pair per corner, in the order top-left, top-right, bottom-right,
     * bottom-left.
     */
    private val cornerRadii = floatArrayOf(
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius,
            0f, 0f, 0f, 0f)
    // Constructors
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    // So that we can get the dimensions of the webview
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        viewWidth = w
        viewHeight = h
        super.onSizeChanged(w, h, ow, oh)
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        clipPath.addRoundRect(RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat()),
                cornerRadii, Path.Direction.CW)
        // Clipping must come before super.onDraw to confine the content. Until the first
        // onSizeChanged the size is 0 by 0, so the path is empty.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }

}
