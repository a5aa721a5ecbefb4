/*
 * A dialog anchored at the bottom that shows a web page inside a swipe-refresh layout. Its window
 * size and animation are set at construction. createContentView inflates the layout, binds the
 * WebView to a WebViewController whose RefreshCallback drives the spinner, and then loads url.
 * Because url is read only there, it must be set before the view is created.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.ui.browser.WebViewController
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import kotlinx.android.synthetic.main.dialog_setting_tip.view.*

@Deprecated("use toGoPCManagerDialog")
class SettingTipDialog : BaseFragmentDialog() {

    private var webView: WebView? = null
    var url: String? = null

    init {
        gravity = Gravity.BOTTOM
        // The dialog is full screen width and 284 dp tall, measured when the dialog is
        // constructed.
        width = MyApp.instance.getScreenWidth()
        height = MyApp.instance.dp2px(284F)
        windowAnimations = R.style.DialogAnimation
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.dialog_setting_tip, container, false)
        view.refresh.setColorSchemeColors(MyApp.instance.color(R.color.colorAccent))

        // Disabling the layout blocks the pull gesture only; RefreshCallback still shows the
        // spinner by setting isRefreshing.
        view.refresh.isEnabled = false

        var browserController = WebViewController(view.context, null, RefreshCallback(view))

        browserController.bindWebView(view.webView.also {
            // Colour 0 is fully transparent, so the dialog's own background shows behind the page.
            it.setBackgroundColor(0)
            it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The WebView is kept in the field so that the loadUrl call below can reach it.
            this.webView = it
        })

        "SettingTipDialog loadUrl = ${this.url}".logErrorDefaultTag()
        webView?.loadUrl(this.url)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
