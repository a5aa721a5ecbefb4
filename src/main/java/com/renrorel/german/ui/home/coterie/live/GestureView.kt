/*
 * Turns vertical drags into brightness or music volume changes, and taps into a replaceable click
 * callback. Every touch goes through onTouchEvent to a GestureDetector. onDown records which half
 * of the screen the finger landed on in leftHalf, and the later onScroll calls read that flag to
 * choose between changeBrightness and changeVolume. Brightness is written to the hosting
 * Activity's window attributes, so the view's context must be an Activity.
 */
package com.renrorel.german.ui.home.coterie.live

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.renrorel.german.MyApp
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag

class GestureView : View {
    private var brightness = 0f
    private var volumeStep = 0
    /**
     * The default handler only logs. setOnclickFunction replaces it, and onSingleTapUp invokes
     * whatever handler is set.
     */
    private var clickFun: () -> Unit = { "clickFun invoke".logErrorDefaultTag() }
    fun setOnclickFunction(clickFun: () -> Unit) {
        this.clickFun = clickFun
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Screen height is read once at construction; onScroll divides each vertical distance by it to
     * get a fraction of the screen.
     */
    val sh = MyApp.instance.getScreenHeight()
    val sw = MyApp.instance.getScreenWidth()
    /**
     * Starts false, so nothing is adjusted or clicked until setCanGesture(true) is called.
     */
    private var canGesture = false

    fun setCanGesture(canGesture: Boolean) {
        this.canGesture = canGesture
    }

    var leftHalf = true
    val mAudioManager by lazy {
        MyApp.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val gesture by lazy {
        GestureDetector(context, object : GestureDetector.OnGestureListener {

            override fun onShowPress(e: MotionEvent?) {
                "onShowPress".logErrorDefaultTag()
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                "onSingleTapUp".logErrorDefaultTag()
                clickFun.invoke()
                return false
            }

            override fun onDown(e: MotionEvent): Boolean {
                "onDown e.x = ${e.x} e.y = ${e.y}".logErrorDefaultTag()
                // 屏幕被分为两半，左半边表示调节亮度，右半边表示调节音量
                if (e.x in 0f..(getScreenWidth(context) / 2).toFloat()) {
                    "左半边 表示亮度".logErrorDefaultTag()
                    // A touch at x up to and including half the screen width counts as the left
                    // half; on a 1080-pixel-wide screen, x = 540 is left and 541 is right.
                    leftHalf = true
                } else {
                    "右半边 表示音量".logErrorDefaultTag()
                    leftHalf = false
                }

                // If this returns false for the down event, Android sends the rest of the gesture
                // elsewhere, so neither the scroll nor the single-tap callbacks fire while
                // gestures are disabled.
                return canGesture
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                "onFling".logErrorDefaultTag()
                return false
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent?,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // distanceY is the previous y minus the current y, so it is positive when the
                // finger moves up. Each pair of branches makes the same call and differs only in
                // its log text, and a zero distance changes nothing. An upward move of 20 px on a
                // 2000 px screen passes 0.01.
                if (distanceY > 0 && leftHalf) {
                    "亮度向上划了这么多$distanceY screenHeight = $sh percent = ${distanceY / sh}".logErrorDefaultTag()
                    changeBrightness(distanceY / sh)
                } else if (distanceY < 0 && leftHalf) {
                    "亮度向下划了这么多$distanceY screenHeight = $sh percent = ${distanceY / sh}".logErrorDefaultTag()
                    changeBrightness(distanceY / sh)
                } else if (distanceY > 0 && !leftHalf) {
                    "音量向上划了这么多$distanceY screenHeight = $sh percent = ${distanceY / sh}".logErrorDefaultTag()
                    changeVolume(distanceY / sh)
                } else if (distanceY < 0 && !leftHalf) {
                    "音量向下划了这么多$distanceY screenHeight = $sh percent = ${distanceY / sh}".logErrorDefaultTag()
                    changeVolume(distanceY / sh)
                }


                return false
            }

            override fun onLongPress(e: MotionEvent?) {
            }

        })
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // 将触屏事件传给gesture
        return gesture.onTouchEvent(event)
    }

    /**
     * 改变亮度(0-1)
     */
    private fun changeBrightness(percent: Float) {
        // 判断当前亮度是否超出范围  没有设置亮度时默认为-1
        brightness = (context as Activity).window.attributes.screenBrightness
        // screenBrightness is -1 when the window has no override, and that case starts from 0.5.
        if (brightness <= 0) {
            // 使用默认亮度0.5
            brightness = 0.5f
        } else if (brightness < 0.01f) {
            brightness = 0.01f
        }
        // Adds the fraction and clamps the result to 0.01..1: 0.5 + 0.01 gives 0.51, while 0.995 +
        // 0.01 is capped at 1. Assigning the attributes back is what applies the change.
        val attributes: WindowManager.LayoutParams =
            (context as Activity).window.attributes
        // 滑动距离占屏幕百分比乘以最大亮度  得到当前滑动的亮度
        attributes.screenBrightness = brightness + percent
        // 降低边界 安全值
        if (attributes.screenBrightness > 1) {
            attributes.screenBrightness = 1f
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f
        }
        (context as Activity).window.attributes = attributes
    }

    /**
     * 改变音量
     */
    private fun changeVolume(percent: Float) {
        // Only the sign matters. Each scroll callback moves the music stream by one step, since 1
        // and -1 equal ADJUST_RAISE and ADJUST_LOWER, and plays the feedback sound whatever the
        // drag distance.
        volumeStep = if (percent < 0) {
            -1
        } else {
            1
        }
        mAudioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            volumeStep,
            AudioManager.FLAG_PLAY_SOUND
        )
    }
}
