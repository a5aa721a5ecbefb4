/*
 * Captures the whole content of the list as one bitmap, including rows that are scrolled out of
 * view. captureScreenshot first creates, binds and measures a fresh view holder for every adapter
 * position to add up the full content height, and reports onTooTall above 17000 px. Short content
 * is drawn once. Taller content is scrolled to the top and captured by a timer that, once a
 * second, draws one screenful into a tall canvas at a growing offset and then scrolls down.
 * onScrolled keeps a running scroll total so the list can be returned to its starting offset, and
 * onScrollChanged forwards raw scroll changes to an optional listener.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.LruCache
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.werb.library.MoreAdapter

class ScreenShotRecycleView : RecyclerView {

    /**
     * Results arrive only through this callback, possibly seconds later. onCaptured gets either
     * the single-draw bitmap or the stitched tall bitmap, and onTooTall replaces it when the
     * content exceeds 17000 px.
     */
    interface ScreenShotListener {

        fun onCaptured(bitmap: Bitmap)

        fun onTooTall()
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setWillNotDraw(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.elevation = 2f // 阴影效果
        }
    }

    /**
     * Sum of every vertical dy seen by onScrolled, which approximates the current offset from the
     * top. captureScreenshot copies it into dragStartY before scrolling, so the final scroll can
     * land back there.
     */
    private var totalScrollY: Int = 0

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        totalScrollY += dy
    }

    /**
     * The adapter must be a MoreAdapter or the cast throws. With no items the method returns
     * without calling the listener. cutTop and cutBottom trim that many pixels from the top and
     * bottom of the result.
     */
    fun captureScreenshot(listener: ScreenShotListener?, profileImageView: ImageView?, cutTop: Int, cutBottom: Int) {
        val adapter = this.adapter as MoreAdapter
        val paint = Paint()
        // maxMemory is in bytes, so this gives KiB and the cache gets one eighth of it. For
        // example, a 256 MiB heap gives 262144 and a cache size of 32768.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        val bitmapCache = LruCache<String, Bitmap>(cacheSize)
        // One visible screen height, which serves both as the scroll step and as the size of each
        // captured strip.
        val recycleScreenHeight = measuredHeight
        var totalHeight = 0
        val dragStartY = totalScrollY
        if (adapter.itemCount > 0) {
            (0 until adapter.itemCount).forEach { i ->
                val viewHolder = adapter.createViewHolder(this, adapter.getItemViewType(i))
                adapter.onBindViewHolder(viewHolder, i)
                viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                // A layout pass is needed before the drawing cache can be built at the measured
                // size.
                viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)
                viewHolder.itemView.isDrawingCacheEnabled = true
                viewHolder.itemView.buildDrawingCache()
                val bitmap = viewHolder.itemView.drawingCache
                viewHolder.itemView.destroyDrawingCache()
                if (bitmap != null) {
                    bitmapCache.put(i.toString(), bitmap)
                }
                // For example, 30 rows of 200 px give a totalHeight of 6000.
                totalHeight += viewHolder.itemView.height
            }
        } else {
            return
        }

        if (totalHeight > 17000) {
            listener?.onTooTall()
            return
        }

        // check profileImageView status
        var profileBitmap: Bitmap? = null
        // Only when the content is taller than one screen, the parent of profileImageView is
        // snapshotted and cropped to its on-screen visible height. For example, a visible rect
        // from top 100 to bottom 400 gives a 300 px tall crop, which is then shown in
        // profileImageView during the capture.
        if (totalHeight > recycleScreenHeight && profileImageView != null) {
            val profileImageViewItem = profileImageView.parent as? View
            if (profileImageViewItem != null) {
                profileImageViewItem.isDrawingCacheEnabled = true
                profileImageViewItem.buildDrawingCache()
                val profileVisibleRect = Rect()
                profileImageViewItem.getGlobalVisibleRect(profileVisibleRect)
                profileBitmap = Bitmap.createBitmap(profileImageViewItem.drawingCache, 0, 0, profileImageViewItem.measuredWidth, profileVisibleRect.bottom - profileVisibleRect.top)
                profileImageViewItem.destroyDrawingCache()
            }
            profileImageView.visibility = View.VISIBLE
            profileImageView.setImageBitmap(profileBitmap)
        }

        // 滚动到顶部
        while (canScrollVertically(-1)) {
            // Steps up one screen at a time until the list cannot scroll further up, so strips are
            // drawn from offset 0.
            this.scrollBy(0, -recycleScreenHeight)
        }

        // The height must be positive or createBitmap throws. For example, 6000 - 100 - 50 gives a
        // 5850 px bitmap. The translate by -cutTop places the first cutTop pixels of content above
        // the bitmap, and the bitmap's height drops the last cutBottom.
        val bigBitmap = Bitmap.createBitmap(measuredWidth, totalHeight - cutTop - cutBottom, Bitmap.Config.ARGB_8888)
        val bigCanvas = Canvas()
        bigCanvas.setBitmap(bigBitmap)
        bigCanvas.save()
        bigCanvas.translate(0f, -cutTop.toFloat())
        // draw background
        if (background is ColorDrawable) {
            bigCanvas.drawColor((background as ColorDrawable).color)
        }

        // When everything fits on screen, one draw of the view into its own bitmap is enough;
        // bigBitmap is not used in this branch.
        if (totalHeight <= recycleScreenHeight) {
            val tempCanvas = Canvas()
            val bitmap = Bitmap.createBitmap(width, totalHeight - cutTop - cutBottom, Bitmap.Config.ARGB_8888)
            tempCanvas.setBitmap(bitmap)
            tempCanvas.save()
            tempCanvas.translate(0f, -cutTop.toFloat())
            this.draw(tempCanvas)
            listener?.onCaptured(bitmap)
            return
        } else {
            // Holds the offset in bigBitmap where the next strip goes, and the repeated runs of
            // the Runnable change it.
            val captureDeltaY = intArrayOf(0)
            val tempCanvas = Canvas()
            val recycleViewHeight = totalHeight
            // 每隔一秒截一屏并向下滚动一屏，最后一屏只截剩余部分
            postDelayed(object : Runnable {
                override fun run() {
                    // Trace with a screen of 1000 and content of 2500: strips are drawn at 0 and
                    // 1000, then 2000 + 1000 is not below 2500, so the else branch handles the
                    // last 500 px.
                    if (captureDeltaY[0] + recycleScreenHeight < recycleViewHeight) {
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        tempCanvas.setBitmap(bitmap)
                        this@ScreenShotRecycleView.draw(tempCanvas)
                        bigCanvas.drawBitmap(bitmap, 0f, captureDeltaY[0].toFloat(), paint)
                        captureDeltaY[0] += recycleScreenHeight
                        this@ScreenShotRecycleView.scrollBy(0, recycleScreenHeight)
                        try {
                            bitmap.recycle()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Reposts itself one second after each scroll, so each strip is drawn
                        // after the previous scroll.
                        this@ScreenShotRecycleView.postDelayed(this, 1000)
                    } else {
                        // In the 2500/1000 example the remainder is 500: the list scrolls down
                        // 500, and dy = 1000 - 500 = 500 is where the not-yet-captured rows begin
                        // on screen.
                        val recycleTopHeight = recycleViewHeight - captureDeltaY[0]
                        this@ScreenShotRecycleView.scrollBy(0, recycleTopHeight)

                        val dy: Int = recycleScreenHeight - recycleTopHeight

                        // When the remainder is zero, nothing more is drawn and the bitmap is
                        // sent as it is.
                        if (dy >= 0 && recycleTopHeight > 0) {
                            val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            tempCanvas.setBitmap(bitmap)
                            this@ScreenShotRecycleView.draw(tempCanvas)
                            // Copies only the bottom recycleTopHeight rows of the screen draw,
                            // starting at y = dy, so rows already captured are not drawn twice.
                            val bottomBitmap: Bitmap = Bitmap.createBitmap(bitmap, 0, dy, bitmap.width, recycleTopHeight, null, false)
                            bigCanvas.drawBitmap(bottomBitmap, 0f, captureDeltaY[0].toFloat(), paint)
                            // Pairs with the save made before the cutTop translate; it runs only
                            // when a last strip was drawn.
                            bigCanvas.restore()

                            try {
                                bottomBitmap.recycle()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        listener?.onCaptured(bigBitmap)
                        // After the final scroll the offset is about recycleViewHeight -
                        // recycleScreenHeight, so adding this amount lands at dragStartY, where
                        // the user was before the capture.
                        this@ScreenShotRecycleView.scrollBy(0, -recycleViewHeight + dragStartY + recycleScreenHeight)
                        // The profile snapshot shown during the capture is hidden once the result
                        // has been delivered.
                        profileImageView?.visibility = View.GONE
                        if (profileBitmap != null) {
                            if (!profileBitmap.isRecycled) {
                                profileBitmap.isRecycled
                            }
                        }
                    }
                }
            }, 1000)
        }
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    interface OnScrollChangeListener {
        fun onScrollChanged2(
                l:    Int,
                t:    Int,
                oldl: Int,
                oldt: Int ): Unit
    }

    private var scrollListener: ScreenShotRecycleView.OnScrollChangeListener? = null

    fun setScrollChangeListener(scrollChangeListener: ScreenShotRecycleView.OnScrollChangeListener) {
        scrollListener = scrollChangeListener
    }

    /**
     * Passes all four values to the registered listener after the base handling, so the listener
     * sees every scroll position change, not only the dy deltas that onScrolled gets.
     */
    override fun onScrollChanged (
            l:    Int,
            t:    Int,
            oldl: Int,
            oldt: Int
            ): Unit {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScrollChanged2(l, t, oldl, oldt)
    }

}
