/*
 * Base activity that styles the status bar, drives a shared loading dialog and keeps a floating
 * audio window in step with playback. onCreate registers an Rx lifecycle observer keyed by this
 * instance's hashCode and observes the "global_loading" LiveDataBus key. loading() stores the
 * cancelable flag before posting, so the observer that later shows the dialog reads that value.
 * Audio state arrives as EventBus events on the main thread and is routed to the float window
 * helpers below. The lazy load-more listener forwards its callbacks to open hooks that subclasses
 * override.
 */
package com.renrorel.german.ui.base

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.LiveDataBus
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.common.event.Register
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isDarkMode
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.network.RxLifeCycleObserver
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.ui.media.audio.AudioState
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.ActivityCleaner
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.applyStatusBarDarkIcons
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.setStatusBarLightMode
import com.renrorel.german.widget.OnLoadMoreListener
import com.renrorel.german.widget.audio.FloatAudioView
import com.renrorel.german.widget.dialog.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class AppBaseActivity : BaseActivity(), ActivityCompat.OnRequestPermissionsResultCallback,
        LoadMoreCallbacks {
    /**
     * Keyed by class and the hashCode string; onDestroy removes it under the same hashCode string.
     */
    private val lifeCycleObserver by lazy {
        RxLifeCycleObserver.getOrCreate(this::class.java, this.hashCode().toString())
    }

    private val loadingDialog by lazy { Loading() }

    /**
     * Holds only the most recent show or hide coroutine from LoadingStatusObserver; onDestroy
     * cancels it.
     */
    private var loadJob: Job? = null

    var webView: WebView? = null

    private fun floatAudioView(): FloatAudioView {
        return FloatAudioView.obtain(applicationContext)
    }

    /**
     * The isPause flag is passed straight to syncAudio; the view is obtained again for the return
     * value.
     */
    private fun attachAudioToFloatView(audio: AttachmentAudio, isPause: Boolean): FloatAudioView {
        floatAudioView().syncAudio(audio, isPause)
        return floatAudioView()
    }

    /**
     * Does nothing unless this instance is the app's top activity, compared by hashCode. If the
     * window already shows a view whose class simple name differs from FloatAudioView's, it is
     * removed first. The same audio factory is passed to show and registered as the view provider,
     * so the manager can rebuild the view later.
     */
    private fun showFloatAudioView(audio: AttachmentAudio, lastSync: Boolean = true) {
        val activity = MyApp.instance.topActivity.get()
        if (activity?.hashCode() != this.hashCode()) {
            return
        }
        val mgr = FloatWindowManager.getInstance()
        if (mgr.isWindowShowing) {
            val float = mgr.floatView
            if (float::class.java.simpleName != floatAudioView()::class.java.simpleName) {
                FloatWindowManager.getInstance().removeView()
            }
        }
        FloatWindowManager.getInstance().show(this) {
            attachAudioToFloatView(audio, lastSync)
        }
        FloatWindowManager.getInstance().setViewProvider {
            attachAudioToFloatView(audio, lastSync)
        }
    }

    private fun clearFloatAudio() {
        FloatWindowManager.getInstance().removeView()
        floatAudioView().hide()
    }

    /**
     * Cancels this activity's KoalaHttpClient requests before finishing; the soft keyboard is
     * hidden after super.finish().
     */
    override fun finish() {
        com.calnonex.koala.koalahttp.KoalaHttpClient.getInstance().cancel(this)
        super.finish()
        this.hideSoftInput()
    }

    /**
     * Subclasses returning false from isStatusBarColored get the transparent style from
     * applyStatusBarStyle instead of a colorPrimary bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isStatusBarColored()) {
            this.setStatusBarLightMode(this.color(R.color.colorPrimary))
        } else {
            applyStatusBarStyle()
        }
        lifecycle.addObserver(lifeCycleObserver)
        logDebug("RxLifeCycleObserver", "clazz.name = ${this::class.java.simpleName},clazz.hashcode= ${this.hashCode()}")
        LiveDataBus.getLiveData<Boolean>("global_loading").observe(this, LoadingStatusObserver())
    }

    private val loadedTags = arrayListOf<String>()
    private val pendingTags = arrayListOf<String>()

    open var pageIndex = 1

    /**
     * Current audio wins over paused audio, and the early return keeps the paused one from also
     * being shown. For example, if current audio exists and is playing, isPlaying() is true, so
     * false is passed as the pause flag. Paused audio uses the default of true.
     */
    @Synchronized
    open fun restoreFloatAudio() {
        AudioPlaybackManager.getCurrentAudio()?.let {
            showFloatAudioView(it, !AudioPlaybackManager.isPlaying())
            return
        }
        AudioPlaybackManager.getPausedAudio()?.let {
            showFloatAudioView(it)
        }
    }

    /**
     * The pending loading job is cancelled first so a delayed dismiss or a show cannot run after
     * destruction. The dialog is dismissed allowing state loss because state may already be saved.
     * Exceptions from super.onDestroy are swallowed so the observer is still removed afterwards.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        ActivityCleaner.clean(application)
        loadingDialog.apply { if (isAdded) dismissAllowingStateLoss() }
        try {
            super.onDestroy()
        } catch (e: Exception) { }
        lifecycle.removeObserver(lifeCycleObserver)
        RxLifeCycleObserver.remove(this.hashCode().toString())
    }

    /**
     * On API 23+, a light status bar normally replaces all flags with light-status-bar plus
     * layout-fullscreen. In dark mode it keeps the existing flags, clears only the light bit and
     * adds layout-fullscreen. Below API 23, or when the bar is not light, the flags become
     * layout-fullscreen alone.
     */
    open fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val decorView = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightStatusBar()) {
                    if (this.isDarkMode()) {
                        decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                } else {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }

            window.statusBarColor = Color.TRANSPARENT
        }

        // This runs on every API level whenever isLightStatusBar() is true, dark mode included,
        // after the flags above are set.
        if (isLightStatusBar()) {
            this.applyStatusBarDarkIcons()
        }
    }

    protected open fun isStatusBarColored(): Boolean {
        return true
    }

    protected open fun isLightStatusBar(): Boolean {
        return false
    }

    /** Whether the screen's layout keeps clear of the system bars (the screens' own hook; the base lays out as before). */
    open fun fitsSystemWindows(): Boolean = true

    /**
     * Cancelable flag from the last loading() call; it is read only when the dialog is next shown.
     */
    private var cancelable: Boolean = true

    fun loading(isLoading: Boolean, cancelable: Boolean = true) {
        this.cancelable = cancelable
        LiveDataBus.post("global_loading", isLoading)
    }

    override fun onPause() {
        super.onPause()
        loadingDialog.apply { if (isAdded) dismissAllowingStateLoss() }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * A null value is handled like false and schedules a hide.
     */
    private inner class LoadingStatusObserver: Observer<Boolean> {
        //监听Loading状态
        override fun onChanged(show: Boolean?) {
            logDebug("LiveDataStatus", "${this@AppBaseActivity.javaClass.simpleName} observeData StatusConst.GLOBAL_LOADING + $show")
            loadJob = if (show == true) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Skips the show if the dialog is already added, visible or being removed, or
                    // if the activity is finishing, so repeated true posts do not add it twice.
                    if (!loadingDialog.isAdded && !loadingDialog.isVisible && !loadingDialog.isRemoving && !isFinishing) {
                        loadingDialog.isCancelable = cancelable
                        loadingDialog.show(supportFragmentManager, "Loading")
                    }
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    // Each hide waits 500 ms on the main thread before dismissing.
                    delay(500)
                    loadingDialog.apply { if (isAdded) dismissAllowingStateLoss() }
                }
            }
        }
    }

    /**
     * Builds a "package:" URI from this app's package name to open its system app-details page.
     */
    protected fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * The failure toast appears before the dialog. Cancel only dismisses; Settings dismisses and
     * then opens the app-details page.
     */
    fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(string(MyApp.instance, R.string.permission_miss))
        builder.setMessage(string(MyApp.instance, R.string.open_setting_with_permission))
        builder.setNegativeButton(R.string.cancel, CancelClickListener)
        builder.setPositiveButton(R.string.setting, object : DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface, which: Int) {
                di.dismiss()
                openAppSettings()
            }
        })
        ToastUtils.show(this, string(MyApp.instance, R.string.get_permission_fail))
        builder.create().show()
    }

    private object CancelClickListener: DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }

    open fun createGradientBackground(colors: IntArray): Drawable {
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    private var emptyText = ""

    open var autoLoadMore = true

    /**
     * Lazy, so every call site gets one listener instance. Both callbacks named onLoadMore exist:
     * the page overload routes to this activity's onLoadMore. The View overload routes to
     * onRetryClick. hasMore and isLoading read autoLoadMore and isLoadingPage live on each call.
     */
    open val loadMoreListener by lazy {
        object: OnLoadMoreListener() {
            fun onLoadMore(page: Int) {
                this@AppBaseActivity.onLoadMore(page)
            }

            override fun handleScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                this@AppBaseActivity.onScrolledBy(recyclerView, dx, dy)
            }

            override fun hasMore(): Boolean {
                return this@AppBaseActivity.autoLoadMore
            }

            override fun onLoadMore(view: View) {
                this@AppBaseActivity.onRetryClick()
            }

            override fun isLoading(): Boolean {
                return this@AppBaseActivity.isLoadingPage
            }
        }
    }

    open fun onLoadMore(page: Int) {
        onPageRequest(page)
    }

    /**
     * Whether the screen uses the toolbar of its layout; the home screen draws its own header.
     */
    open fun useToolbar(): Boolean = true

    /**
     * Whether the screen receives EventBus events; every AppBaseActivity is registered (getRegisterType).
     */
    open fun registerEventBus(): Boolean = true

    open fun onRetryClick() {

    }

    /**
     * Keeps a running vertical total: scrolling down 30 and then up 10 leaves 20, because negative
     * dy subtracts.
     */
    open fun onScrolledBy(recyclerView: RecyclerView, dx: Int, dy: Int) {
        scrollDistance += dy
    }

    open var isLoadingPage = false

    /** [autoLoadMore] under the name some screens read and set. */
    var isAutoLoadMore: Boolean
        get() = autoLoadMore
        /**
         * Pins the JVM setter name so Java callers use setIsAutoLoadMore.
         */
        @JvmName("setIsAutoLoadMore") set(value) {
            autoLoadMore = value
        }

    /** The loading dialog under the name many screens call: [loading]. */
    fun showLoading(show: Boolean) = loading(show)

    private var scrollDistance = 0

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Delivered on the main thread. PLAY marks the float view as showing and restores it. PAUSE
     * switches to the play icon. PLAYING pushes the current duration as progress. CLEAR removes
     * the window and hides the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${this::class.java.name} AudioStateEvent $event")
        val state: AudioState = event.getAudioState()
        when (state) {
            AudioState.PLAY -> {
                FloatAudioView.isShowing = true
                restoreFloatAudio()
            }
            AudioState.PAUSE -> floatAudioView().showPlayIcon()
            // Playback state is cleared only when the top activity has this class's name and the
            // float view is GONE. Classes are compared by name, so another instance of the same
            // screen also matches.
            AudioState.NORMAL -> {
                floatAudioView().resetProgress()
                MyApp.instance.topActivity.get()?.let { top ->
                    if (top::class.java.name == this::class.java.name && floatAudioView().visibility == View.GONE) {
                        AudioPlaybackManager.clear()
                    }
                }
            }
            AudioState.PLAYING -> floatAudioView().progress(event.getCurrentDuration())
            AudioState.CLEAR -> clearFloatAudio()
            else -> {}
        }
    }
}
