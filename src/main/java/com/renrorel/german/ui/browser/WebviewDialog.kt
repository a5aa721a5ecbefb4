/*
 * Shows a web page in a dialog that fills the screen width and half its height, anchored at the
 * bottom. When the view is created, it binds a WebViewController (which reports page events back
 * through the BrowserCallback overrides), registers a BrowserJsBridge under the name "webViewApp",
 * and then loads url. The caller must set url, coterieId and urlCallback before the view is
 * created, because they are read only at that point. While the dialog is attached, its parent
 * fragment is driven through onPause and onResume by hand. Touches that land outside the decor
 * view's visible area hide the keyboard.
 */
package com.renrorel.german.ui.browser

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent.ACTION_DOWN
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.setProgressDrawable as applyThemeColor
import com.renrorel.german.extension.calcVisibleRect as getVisibleRect
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.dialog.BaseFragmentDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class WebviewDialog : BaseFragmentDialog(), BrowserCallback, CoroutineScope {
    /**
     * Part of coroutineContext. It is cancelled in onDestroy, so coroutines launched on this
     * Main-dispatched scope end with the dialog.
     */
    private val job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var closeButton: AppCompatImageView
    private lateinit var transparentTopView: View
    private lateinit var webViewConfig: WebViewController
    var url = ""
    var coterieId: String? = null
    /**
     * True from onPageStarted until onPageFinished, meaning a page load is in progress.
     */
    private var parentHidden: Boolean = false

    /**
     * Copied into the JS bridge as userHomeCallback during createContentView, so assigning it
     * later does not reach the bridge that was already built.
     */
    var urlCallback: ((String) -> Unit)? = null


    companion object {
        val factory: Companion get() = this
        fun newInstance(): WebviewDialog {
            return WebviewDialog()
        }
    }

    /**
     * Runs at construction, so the height is half the screen height measured then: for example, a
     * 2000 px screen gives a 1000 px tall dialog.
     */
    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = MyApp.instance.getScreenHeight() / 2
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A dim amount of zero keeps the content behind the dialog undimmed.
        dialog?.window?.setDimAmount(0f);
        val view = inflater.inflate(R.layout.dialog_webview, container, false)
        webView = view.findViewById(R.id.mWebView)
        progressBar = view.findViewById(R.id.progressBar)
        closeButton = view.findViewById(R.id.close)
        transparentTopView = view.findViewById(R.id.transparantTop)
        // Passing this as the BrowserCallback routes page start, finish and error events back into
        // the overrides below.
        webViewConfig = WebViewController(requireActivity(), progressBar, this)
        webViewConfig.bindWebView(webView = webView)
        webView.addJavascriptInterface(
            BrowserJsBridge(
                requireActivity(),
                coterieId, webView
            ).apply {
                this.userHomeCallback = urlCallback
            }, "webViewApp"
        )
        //判断是否需要设置主题色
        SingleCoterieCache.instance.getCoterie(coterieId ?: "")?.space?.theme_color?.let {
            progressBar.applyThemeColor(it)
        }

        // Loads only after the controller and the JavaScript interface are bound, so the first
        // page already sees webViewApp.
        webView.loadUrl(url)
        closeButton.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here rather than in createContentView because it needs the dialog's window.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            logDebug(
                WebviewDialog::class.java.simpleName,
                "setOnTouchListener"
            )
            if (event.action == ACTION_DOWN) {
                // The raw coordinates are screen-based, so the check tests whether the press fell
                // outside the area the decor view occupies on screen.
                val viewVisibleRect = v.getVisibleRect()
                logDebug(
                    WebviewDialog::class.java.simpleName,
                    "viewVisibleRect=$viewVisibleRect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                )
                if (!viewVisibleRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard()
                }
            }
            // 返回false，不消费该事件
            false
        }
    }

    override fun onResume() {
        super.onResume()
        logDebug(this::class.java.simpleName, "onResume")
    }

    override fun onPause() {
        super.onPause()
        logDebug(this::class.java.simpleName, "onPause")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent is told it is paused while this dialog covers it. onDetach reverses this by
        // calling onResume.
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }

    override fun dismiss() {
        // The keyboard is hidden before super.dismiss, while the dialog's window still exists.
        hideKeyboard()
        super.dismiss()
        logDebug(this::class.java.simpleName, "dismiss")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onPageStarted() {
        parentHidden = true
    }

    override fun onPageFinished(): Boolean {
        parentHidden = false
        return true
    }

    override fun onPageError() {
    }

    override fun updateTitle(title: String, isReady: Boolean) {
    }

    override fun showFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        return true
    }

}
