/*
 * A FrameLayout painted black records the play and push state that the live screens set and calls
 * their listeners, without drawing any stream. Play and push each follow the same order: set the
 * listener, start, optionally pause and resume, then stop. Each start posts its listener call to
 * the next main-thread pass and checks its flag again there, so a stop before then skips the call.
 * Most other setters only record a flag that the public getters read back. destroyCloudView stops
 * both and drops every play and push listener.
 */
package com.renrorel.live

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Stands in for the live module's video view (the real one renders the pushed or pulled stream with
 * the live SDK): a plain black view that keeps the play / push state the live screens set and answers
 * their listeners, with no video.
 */
class LiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Every flag here has a private setter, so it changes only through the methods below.
     */
    var playUrl: String? = null
        private set
    var isPlaying = false
        private set
    var pushUrl: String? = null
        private set
    var isPushing = false
        private set
    var isPushPaused = false
        private set
    var isCameraPreviewShown = false
        private set
    var isFrontCamera = true
        private set
    var homeOrientation = 1
        private set
    var isLoadingShown = false
        private set
    var isNoNetworkShown = false
        private set
    var isReconnectingShown = false
        private set
    var isLiveOverShown = false
        private set
    var isSmallCameraControlsVisible = false
        private set

    /**
     * Unlike the others, this setter is public. Its JVM name is updatePausedState so it does not
     * clash with the setPausedState(Boolean) method below.
     */
    var pausedState = false
        @JvmName("updatePausedState") set

    private var playStart: (() -> Unit)? = null
    private var playDisconnect: (() -> Unit)? = null
    private var playEnd: (() -> Unit)? = null
    private var playError: (() -> Unit)? = null
    private var pushBegin: (() -> Unit)? = null
    private var pushDisconnect: (() -> Unit)? = null
    private var closeFunction: (() -> Unit)? = null
    private var switchFunction: (() -> Unit)? = null

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun bindPlayerView() {
    }

    fun setPlayListener2(
        start: (() -> Unit)? = null,
        dis: (() -> Unit)? = null,
        end: (() -> Unit)? = null,
        error: (() -> Unit)? = null
    ) {
        playStart = start
        playDisconnect = dis
        playEnd = end
        playError = error
    }

    /**
     * Playback "starts" at once: the start listener hears it on the next frame.
     */
    fun startPlay2(url: String) {
        // The URL and the flag are set before the post, so resumePlayback and showFloatView see
        // them at once.
        playUrl = url
        isPlaying = true
        // The flag is checked again inside the posted block, so a pausePlayback or stopPlayback
        // before the next frame suppresses the start callback.
        post { if (isPlaying) playStart?.invoke() }
    }

    fun pausePlayback() {
        isPlaying = false
    }

    fun resumePlayback() {
        // Resuming needs a URL from startPlay2. After stopPlayback cleared it, this does nothing.
        if (playUrl != null) isPlaying = true
    }

    fun stopPlayback() {
        isPlaying = false
        playUrl = null
    }

    fun setPushListener2(begin: (() -> Unit)?, dis: (() -> Unit)?) {
        pushBegin = begin
        pushDisconnect = dis
    }

    /**
     * @return 0: pushing started (the begin listener hears it on the next frame)
     */
    fun startPushing(url: String): Int {
        pushUrl = url
        // Starting a push also clears any earlier pause.
        isPushing = true
        isPushPaused = false
        // Checking isPushing inside the posted block means a stopPushing before the next frame
        // skips the begin listener.
        post { if (isPushing) pushBegin?.invoke() }
        return 0
    }

    fun pausePushing() {
        // Pausing sets only this flag; isPushing stays true.
        isPushPaused = true
    }

    fun resumePushing() {
        isPushPaused = false
    }

    fun stopPushing() {
        isPushing = false
        // Stopping clears the pause too, so a later startPushing begins unpaused.
        isPushPaused = false
        pushUrl = null
    }

    fun showCameraPreview() {
        isCameraPreviewShown = true
    }

    fun hideCameraPreview() {
        isCameraPreviewShown = false
    }

    fun switchCamera2() {
        // Each call flips between the front and back camera flags; it starts on the front camera.
        isFrontCamera = !isFrontCamera
    }

    fun setHomeOrientation(orientation: Int) {
        homeOrientation = orientation
    }

    fun resetRotation() {
        // Resets only the view's rotation property; homeOrientation keeps its value.
        rotation = 0f
    }

    fun setLoadingState(fullScreen: Boolean, show: Boolean) {
        isLoadingShown = show
    }

    fun setNoNetworkState(fullScreen: Boolean, show: Boolean) {
        isNoNetworkShown = show
    }

    fun setReconnectingState(show: Boolean) {
        isReconnectingShown = show
    }

    fun setPausedState(paused: Boolean) {
        pausedState = paused
    }

    fun showLiveOver() {
        // The end listener is called directly, not posted, so it runs before this method returns
        // and after isPlaying is already false.
        isLiveOverShown = true
        isPlaying = false
        playEnd?.invoke()
    }

    fun setSmallCameraControlsVisible(visible: Boolean) {
        isSmallCameraControlsVisible = visible
    }

    fun setCloseFunction(function: () -> Unit) {
        closeFunction = function
    }

    fun setSwitchFunction(function: () -> Unit) {
        switchFunction = function
    }

    /**
     * Hands the stream over to a view for the float window: the returned view plays what this one
     * played, and this one stops.
     */
    fun showFloatView(floatView: View): LiveView {
        // The new view copies only the play URL and the playing flag. Its listeners, push state
        // and camera flags start at their defaults. It uses floatView's context and is not added
        // to floatView here.
        val floating = LiveView(floatView.context)
        floating.playUrl = playUrl
        floating.isPlaying = isPlaying
        // After the handover this view reports not playing, so only the returned view counts as
        // playing.
        isPlaying = false
        return floating
    }

    fun destroyCloudView() {
        // Stopping first clears the URLs and flags, so start or begin callbacks still queued by
        // post see false flags and do nothing. Then every listener reference is dropped.
        stopPlayback()
        stopPushing()
        playStart = null
        playDisconnect = null
        playEnd = null
        playError = null
        pushBegin = null
        pushDisconnect = null
    }
}
