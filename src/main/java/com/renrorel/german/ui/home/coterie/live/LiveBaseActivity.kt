/*
 * Base screen for a live session that switches between a portrait layout, where the board is 232
 * units tall and the chat room shows, and a landscape full-screen layout, where the board fills
 * its parent and the chat room hides. toggleFullScreen changes window flags and the requested
 * orientation. onConfigurationChanged resizes the board, swaps the full-screen icon and resets the
 * drag view for the new orientation. The fullScreen and toolbarVisible flags are shared by these
 * paths, and taps on the gesture layer only hide or show the toolbar while fullScreen is true.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R.id as ViewIds
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.browser.WebviewDialog
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.LiveDragView
import com.renrorel.live.LiveView

abstract class LiveBaseActivity : LiveShareActivity() {

    protected lateinit var mAccessLiveResponse: AccessLiveResponse
    /**
     * Gives same-module callers read and write access to the lateinit response; reading it before
     * any assignment throws.
     */
    internal var accessLiveResponse: AccessLiveResponse
        get() = mAccessLiveResponse
        set(value) {
            mAccessLiveResponse = value
        }
    protected var messageCallback: ((message: String) -> Unit)? = null

    protected var fullScreen = false
        private set
    protected val isFullScreen get() = fullScreen
    private var toolbarVisible = true

    private val stateIdle = 1

    val stateLive = 2

    val statePaused = 3

    val stateEnded = 4

    val stateReplay = 5

    /**
     * Lazy, so it reads datumStatus once on first access and keeps that value even if the response
     * is replaced later; it must not be touched before mAccessLiveResponse is set.
     */
    internal val hasPPT by lazy {
        mAccessLiveResponse.datumStatus == 2
    }

    private var settingOperatorShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pauses any app audio playback as soon as the live screen is created.
        AudioPlaybackManager.pause()
    }

    internal fun toggleSettingOperator() {
        // The flag starts false, so the first call shows the settings panel and the next one hides
        // it; the flag and the view stay in step only if nothing else changes that view's
        // visibility.
        settingOperatorShown = !settingOperatorShown
        findViewById<ConstraintLayout>(ViewIds.settingOperator).setVisible(settingOperatorShown)
    }

    open fun initToolbar() {
        // The background comes from createGradientDrawable, given 22.5f passed through dp2pxFloat
        // and the color color_000000.
        findViewById<LinearLayout>(ViewIds.pptOperatorBg)
            .background = this@LiveBaseActivity.createGradientDrawable(dp2pxFloat(this@LiveBaseActivity, 22.5f), this@LiveBaseActivity.color(R.color.color_000000))

        // Taps only toggle the toolbar while in full screen
        findViewById<GestureView>(ViewIds.clickView).setOnclickFunction {
            if (!fullScreen) return@setOnclickFunction
            toggleToolbar()
        }
    }

    private fun toggleToolbar() {
        if (toolbarVisible) {
            // Hiding moves each bar by its own measured height: the toolbar upward, the title bar
            // downward. For example, a 150 px toolbar gets translationY -150. Showing puts both
            // back at 0.
            findViewById<ConstraintLayout>(ViewIds.toolbarLayout).translationY =
                -findViewById<ConstraintLayout>(ViewIds.toolbarLayout).height.toFloat()
            findViewById<LinearLayout>(ViewIds.hasPPTTitle2).translationY =
                findViewById<LinearLayout>(ViewIds.hasPPTTitle2).height.toFloat()
        } else {
            findViewById<ConstraintLayout>(ViewIds.toolbarLayout).translationY = 0F
            findViewById<LinearLayout>(ViewIds.hasPPTTitle2).translationY = 0F
        }
        toolbarVisible = !toolbarVisible
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A hidden toolbar is restored first, because its offset was taken from its height in the
        // old orientation.
        if (!toolbarVisible) {
            findViewById<ConstraintLayout>(ViewIds.toolbarLayout).translationY = 0F
            findViewById<LinearLayout>(ViewIds.hasPPTTitle2).translationY = 0F
            toolbarVisible = true
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "onConfigurationChanged ORIENTATION_LANDSCAPE".logErrorDefaultTag()
            findViewById<FrameLayout>(ViewIds.flBoard).layoutParams.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            findViewById<AppCompatImageView>(ViewIds.ivFullScreen).setImageDrawable(
                this@LiveBaseActivity.getSvgDrawable(
                    R.drawable.svg_live_half_screen
                )
            )
            fullScreen = true
            this.hideSoftInput()
            // The dialog is found by a tag built from SendLiveMessageDialog.javaClass.simpleName,
            // so it is only dismissed if it was shown under that same tag.
            val findFragmentByTag =
                supportFragmentManager.findFragmentByTag(SendLiveMessageDialog.javaClass.simpleName)
            if (null != findFragmentByTag) {
                val dialog = findFragmentByTag as? SendLiveMessageDialog
                if (dialog?.isAdded == true) {
                    // dismissAllowingStateLoss avoids the exception that a plain dismiss can throw
                    // once state has been saved during the configuration change.
                    dialog.dismissAllowingStateLoss()
                }
            }
        } else {
            "onConfigurationChanged ORIENTATION_PORTRAIT".logErrorDefaultTag()
            findViewById<FrameLayout>(ViewIds.flBoard).layoutParams.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = dp2px(this@LiveBaseActivity, 232f)
            }
            findViewById<AppCompatImageView>(ViewIds.ivFullScreen).setImageDrawable(
                this@LiveBaseActivity.getSvgDrawable(
                    R.drawable.svg_live_full_screen
                )
            )

            fullScreen = false
        }

        // The chat room is visible only in portrait.
        findViewById<FrameLayout>(ViewIds.flChatRoom).setVisible(!fullScreen)

        // The drag view's default spot is recomputed for the new screen size and its drag state is
        // cleared.
        updateDragViewPosition()

        // Swipe gestures on the click layer are enabled only in full screen.
        findViewById<GestureView>(ViewIds.clickView).setCanGesture(fullScreen)
    }

    protected fun updateDragViewPosition() {
        val liveDragView: LiveDragView = findViewById(ViewIds.liveDragView)
        // Clearing hasBeenDraged makes the view go back to the new defaults instead of keeping a
        // spot the user dragged it to.
        liveDragView.hasBeenDraged = false

        if (fullScreen) {
            // Left is the screen width minus dp2px(80f) and dp2px(20f). If those return 240 and 60
            // on a 1080 px wide screen, then left = 1080 - 240 - 60 = 780.
            liveDragView.defaultLeft =
                this.getScreenWidth() - this@LiveBaseActivity.dp2px(80f) - this@LiveBaseActivity.dp2px(
                    20f
                )
            // Top centres a view of dp2px(122f) height. For example, on a 1920 px high screen with
            // 366 for that height, top = (1920 - 366) / 2 = 777.
            liveDragView.defaultTop =
                (getScreenHeight(this) - dp2px(this@LiveBaseActivity, 122f)) / 2
            "横屏 ： left = ${liveDragView.defaultLeft} top = ${liveDragView.defaultTop}".logErrorDefaultTag()
            liveDragView.requestLayout()
        } else {
            liveDragView.defaultLeft =
                this.getScreenWidth() - this@LiveBaseActivity.dp2px(80f) - this@LiveBaseActivity.dp2px(
                    20f
                )
            liveDragView.defaultTop =
                (getScreenHeight(this) - dp2px(this@LiveBaseActivity, 122f)) / 2
            "竖屏 ： left = ${liveDragView.defaultLeft} top = ${liveDragView.defaultTop}".logErrorDefaultTag()
            liveDragView.requestLayout()
        }
    }

    protected fun toggleFullScreen(view: ImageView) {
        // This uses the value from before the flip, so the chat room is shown when leaving full
        // screen and hidden when entering it.
        findViewById<FrameLayout>(ViewIds.flChatRoom).setVisible(fullScreen)
        if (fullScreen) {
            fullScreen = false
            // Leaving full screen clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; entering sets
            // them.
            window.attributes = window.attributes.also {
                // The and with the inverse mask clears only the FLAG_FULLSCREEN bit and keeps
                // every other window flag.
                it.flags = (it.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv())
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            findViewById<FrameLayout>(ViewIds.flBoard).layoutParams.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = dp2px(this, 232f)
            }
            view.setImageDrawable(
                this@LiveBaseActivity.getSvgDrawable(
                    R.drawable.svg_live_full_screen
                )
            )
            // The orientation request comes last, after the layout and flags match the target
            // mode.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            fullScreen = true
            window.attributes = window.attributes.also {
                // The or sets the FLAG_FULLSCREEN bit and leaves the other flags as they are.
                it.flags = (it.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            findViewById<FrameLayout>(ViewIds.flBoard).layoutParams.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            view.setImageDrawable(
                this@LiveBaseActivity.getSvgDrawable(
                    R.drawable.svg_live_half_screen
                )
            )
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Each access calls findViewById again and picks the small cloud view when hasPPT is true, and
     * the full one otherwise.
     */
    internal val cloudView: LiveView
        get() = if (hasPPT) findViewById(ViewIds.smallCloudView) else findViewById(ViewIds.fullCloudView)

    /**
     * This getter returns the same listener as shareListener.
     */
    protected val titleClickListener get() = shareListener
    private val coterieId get() = identifier

    protected val shareListener = View.OnClickListener {
        // The URL is made by String.format, which fills the configured format with liveId.
        val urlPlayerFormat = AppUrlConfig.liveIframeUrlFormat
        val url = String.format(urlPlayerFormat, liveId)
        val dialog = WebviewDialog.factory.newInstance()
        dialog.setUrl(url)
        // Whatever messageCallback holds at click time, including null, is handed to the dialog. A
        // callback set after the dialog opens does not reach it.
        dialog.setUrlCallback(messageCallback)
        dialog.setCoterieId(coterieId)
        val fragmentManager = supportFragmentManager
        // Each click shows a new dialog instance under the tag "dialog".
        dialog.show(fragmentManager, "dialog")
    }

}
