/*
 * Shows an agreement page in a web view. open starts the screen with the page URL under the
 * "link_url" extra and a bottom-to-top animation. onCreate binds a WebViewController to the view
 * and loads that URL, and finish plays the matching top-to-bottom exit.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.WebViewController

class RegisterAgreementActivity : AppBaseActivity() {
    private lateinit var mWebViewConfig: WebViewController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_agreement)
        findViewById<AppCompatImageView>(ViewIds.back).setOnClickListener {
            finish()
        }

        // The controller is bound before loadUrl so its setup is in place for the first page.
        mWebViewConfig = WebViewController(this, null, null)
        mWebViewConfig.bindWebView(findViewById(ViewIds.webview))
        findViewById<WebView>(ViewIds.webview).loadUrl(intent.getStringExtra("link_url"))
    }


    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    companion object {
        /**
         * Started without a result. The "link_url" key must match the one onCreate reads.
         */
        fun open(act: Activity, protocolUrl: String) {
            act.run {
                startActivity(Intent(this, RegisterAgreementActivity::class.java).apply {
                    putExtra("link_url", protocolUrl)
                })
                overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
            }
        }
    }

}
