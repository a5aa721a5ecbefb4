/*
 * An activity where the user types or pastes a video link and an optional title, fetches that
 * page's HTML, and passes it to ParseViewModel for parsing. A successful parse is returned to the
 * caller as a Serializable ParseHtmlVideo under the "parseHtml" extra with RESULT_OK, and then the
 * activity finishes. The confirm button follows the URL field: every text change re-runs
 * urlPattern and enables the button only on a match. On each resume the clipboard is checked for a
 * URL and offered through a tip banner. Tapping the banner, tapping the icon or pasting puts the
 * first match into the field and clears the clipboard. LiveData results are set back to null after
 * handling so observers do not handle them a second time.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.calcVisibleRect as getVisibleRect
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.model.ParseHtmlVideo
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.viewmodel.ParseViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.fetchHtmlSource
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.PasteEditText
import com.renrorel.german.widget.PasteEditText.Companion.PasteListener
import java.io.Serializable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddVideoUrlActivity : AppBaseActivity() {

    /**
     * Created lazily and shared by the observers in setupViews and by ParseClickListener, which
     * starts the parse whose results those observers receive.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ParseViewModel::class.java)
    }

    /**
     * Passed unchanged to parseHtmlVideo; it falls back to an empty string when the extra is
     * missing.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.network()) ?: ""
    }

    private val manager: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * An empty value means nothing is prefilled; the same rule holds for linkTitle.
     */
    private val linkUrl: String by lazy {
        intent.getStringExtra("LINK_URL") ?: ""
    }

    private val linkTitle: String by lazy {
        intent.getStringExtra("LINK_TITLE") ?: ""
    }

    companion object {
        /**
         * 启动添加视频 URL Activity
         * @param activity 发起启动的 Activity
         * @param identifier 标识
         * @param linkUrl 预填充的链接 URL（可选）
         * @param linkTitle 预填充的链接标题（可选）
         */
        fun start(
            activity: AppBaseActivity,
            identifier: String,
            linkUrl: String? = null,
            linkTitle: String? = null
        ) {
            val intent = Intent(activity, AddVideoUrlActivity::class.java)
            intent.putExtra(KeyConstants.network(), identifier)
            // Extras are added only when non-null, so the lazy readers fall back to an empty
            // string instead of prefilling.
            linkUrl?.let { intent.putExtra("LINK_URL", it) }
            linkTitle?.let { intent.putExtra("LINK_TITLE", it) }
            // Started for a result, so the caller receives the parsed video through
            // onActivityResult under this request code.
            activity.startActivityForResult(intent, RequestCodes.addVideoUrl())
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_add_html_video)

        setupViews()

        // 预填充链接
        if (linkUrl.isNotEmpty()) {
            // Prefill happens before the TextWatcher is attached, so it does not trigger
            // updateConfirmButton; the explicit call further down covers it.
            findViewById<PasteEditText>(ViewIds.id.url).setText(linkUrl)
        }
        if (linkTitle.isNotEmpty()) {
            findViewById<AppCompatEditText>(ViewIds.id.desc).setText(linkTitle)
        }

        // A paste is routed to the copy icon's click handler. The field therefore ends up holding
        // only the URL matched on the clipboard, or empty text if there is no match.
        findViewById<PasteEditText>(ViewIds.id.url).setPasteListener(object : PasteListener {
            override fun onPaste() {
                findViewById<AppCompatImageView>(ViewIds.id.copyLink).performClick()
            }

        })

        updateConfirmButton()

        findViewById<FrameLayout>(ViewIds.id.flCopyTipContain).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.id.copyLink).performClick()
        }

        findViewById<AppCompatImageView>(ViewIds.id.copyLink).setOnClickListener {
            // The clipboard must be read before clearClipboard wipes it. If it holds no URL,
            // copyText is "" and the field is emptied.
            val copyText = findClipboardUrl()
            clearClipboard()
            findViewById<AppCompatImageView>(ViewIds.id.copyLink).setVisible(false)
            findViewById<FrameLayout>(ViewIds.id.flCopyTipContain).setVisible(false)
            findViewById<PasteEditText>(ViewIds.id.url).setText(copyText)
            findViewById<PasteEditText>(ViewIds.id.url).setSelection(copyText.length)
        }

        findViewById<PasteEditText>(ViewIds.id.url).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }

        })

        viewModel.fetchParseVideoTip()
    }

    private fun clearClipboard() {
        // Replaces the clip with empty plain text so the same link is not offered again on the
        // next resume.
        manager.setPrimaryClip(ClipData.newPlainText("", ""))
    }

    private fun findClipboardUrl(): String {
        // Returns only the first urlPattern match in the first clip item's text. It returns ""
        // when there is no clip, no items, no text or no match.
        if (manager.hasPrimaryClip() && manager.primaryClip?.itemCount ?: 0 > 0) {
            val pasteText = manager.primaryClip?.getItemAt(0)?.text
            pasteText?.let{
                val pasteFindResult = ImConfig.urlPattern.matcher(it)
                return if (pasteFindResult.find()) pasteFindResult.group(0) else ""
            }?: return ""
        }
        return ""
    }

    /**
     * Applies the same extraction to the field, so any words around the link are dropped before
     * fetching.
     */
    private fun findInputUrl(): String {
        val inputUrl = findViewById<PasteEditText>(ViewIds.id.url).text?.toString().orEmpty()
        val inputUrlResult = ImConfig.urlPattern.matcher(inputUrl)
        return if (inputUrlResult.find()) inputUrlResult.group(0) else ""
    }

    private fun updateConfirmButton() {
        val inputUrl = findViewById<PasteEditText>(ViewIds.id.url).text?.toString().orEmpty()
        // find() accepts a URL anywhere in the text. A disabled button is dimmed to 0.4 alpha.
        if (ImConfig.urlPattern.matcher(inputUrl).find()) {
            findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).apply {
                alpha = 1f
                isEnabled = true
            }
        } else {
            findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).apply {
                alpha = 0.4f
                isEnabled = false
            }
        }
    }

    private fun setupViews() {
        findViewById<Toolbar>(ViewIds.id.toolbar).apply {
            setNavigationIcon(R.drawable.svg_browser_close)
            setNavigationOnClickListener {
                finish()
            }
        }

        findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).apply {
            setTextColor(color(R.color.colorTitleTextLevel1))
            text = string(R.string.add)
        }

        // On failure the loading state ends, and the value is reset so the toast is not shown
        // again for the same error.
        viewModel.parseError.observe(this) {
            it?.let {
                ToastUtils.show(string(R.string.parse_fail))
                loading(false)
                viewModel.parseError.value = null
            }
        }

        viewModel.parseResult.observe(this) {
            it?.let {
                val parseHtmlVideo = it.second
                // A non-empty user title overrides whatever title the parser produced; an empty
                // field keeps the parsed one.
                if (findViewById<AppCompatEditText>(ViewIds.id.desc).text.toString().isNotEmpty()) {
                    parseHtmlVideo.setTitle(findViewById<AppCompatEditText>(ViewIds.id.desc).text.toString())
                }
                "解析的parseHtmlVideo saveUrl = ${parseHtmlVideo.getSaveUrl()}".logErrorDefaultTag()
                val intent = Intent().apply {
                    putExtra("parseHtml", parseHtmlVideo as Serializable)
                }
                // The result is set before finish so the caller receives it.
                setResult(Activity.RESULT_OK, intent)
                finish()
                viewModel.parseResult.value = null
            }
        }

        viewModel.videoTip.observe(this) {
            if (!it.isNullOrEmpty()) {
                findViewById<AppCompatTextView>(ViewIds.id.subTitle).text = it
            }
        }

        findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).setOnClickListener(ParseClickListener(this))
    }


    /**
     * A nested class, so it can reach the activity's private viewModel, identifier and
     * findInputUrl.
     */
    private class ParseClickListener(private val activity: AddVideoUrlActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.hideSoftInput()
            // Loading stays on until the fetch returns empty HTML, parseError fires, or
            // parseResult finishes the activity.
            activity.loading(true, false)
            val videoUrl = activity.findInputUrl()
            // An empty html means the fetch failed, so the flow stops here without calling the
            // view model.
            activity.fetchHtmlSource(videoUrl) { html, reUrl ->
                if (html.isEmpty()) {
                    ToastUtils.show(activity.string(R.string.parse_fail))
                    activity.loading(false)
                    return@fetchHtmlSource
                }
                // The record bundles the extracted input URL, the reUrl reported by the fetch, and
                // the fetched HTML.
                val parseHtml = ParseHtmlVideo(2, videoUrl, reUrl, html)
                activity.viewModel.parseHtmlVideo(activity.identifier, parseHtml)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<PasteEditText>(ViewIds.id.url).requestFocus()) {
            // Posting defers the keyboard request until the field's queued work runs after focus
            // is taken.
            findViewById<PasteEditText>(ViewIds.id.url).post {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<PasteEditText>(ViewIds.id.url), InputMethodManager.SHOW_FORCED)
            }
        }

        // Runs in lifecycleScope, so the delayed clipboard check is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            delay(200)
            findViewById<PasteEditText>(ViewIds.id.url).performClick()
            delay(200)
            val copyLinkTip = findClipboardUrl()
            // The found URL is formatted into the tip text. When nothing is found, the icon and
            // banner are hidden, so the empty text is never shown.
            findViewById<AppCompatTextView>(ViewIds.id.tvCopyTips).text =
                String.format(string(R.string.copy_link_tips), copyLinkTip)
            findViewById<AppCompatImageView>(ViewIds.id.copyLink).setVisible(copyLinkTip.isNotEmpty())
            findViewById<FrameLayout>(ViewIds.id.flCopyTipContain).setVisible(copyLinkTip.isNotEmpty())
        }
    }

    override fun onPause() {
        super.onPause()
        // Focus is dropped on pause and requested again in onResume.
        findViewById<PasteEditText>(ViewIds.id.url).clearFocus()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch outside the banner's visible rect, tested with raw screen coordinates, hides the
        // banner. The event is always passed on to normal dispatch.
        if (!findViewById<FrameLayout>(ViewIds.id.flCopyTipContain).getVisibleRect().contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            findViewById<FrameLayout>(ViewIds.id.flCopyTipContain).setVisible(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
