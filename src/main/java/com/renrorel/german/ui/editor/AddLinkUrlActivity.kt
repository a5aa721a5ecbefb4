/*
 * Lets the user enter or paste a link URL and an optional description, then hands them back to the
 * caller through setResult. The caller launches it with start() and reads the result in its own
 * onActivityResult. When the title equals the insert_link string, the URL and description are
 * loaded from and saved to string preferences as a draft. On each resume the first URL found on
 * the clipboard is offered as a paste suggestion. For topic entries that are not second edits, the
 * clipboard text is also checked through the permission and goods view models; a recognised goods
 * item opens a dialog leading to the goods editor, whose result closes this screen carrying that
 * goods info.
 */
package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.calcVisibleRect as getViewRect
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.model.Permissions
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsType
import com.renrorel.german.ui.mall.viewModel.MallViewModel as GoodsViewModel
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString as getPrefString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.PasteEditText
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.dialog_editor_link.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.Serializable

class AddLinkUrlActivity : AppBaseActivity() {

    /**
     * Filled from intent extras in readIntentExtras; onPageFinished and clearFloatAudio overwrite
     * the URL and description with the saved draft when the title is the insert_link string.
     */
    private var linkTitle: String? = null
    private var linkUrl: String? = null
    private var linkDesc: String? = null

    /**
     * isEditTwice becomes true in readIntentExtras when a non-empty URL or description exists at
     * start, and it makes adjustIsGoodsLink return early.
     */
    private var isEditTwice: Boolean = false
    private var isEditMode: Boolean = false
    /**
     * Assigned in readIntentExtras; onCreate calls that before setupViews, and any earlier read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var identifier: String

    // 是否验证过连接是商品链接 - 一次编辑只验证一次
    private var isGoodsLinkChecked: Boolean = false

    private val manager: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    private val partitionID by lazy { intent.getStringExtra(Param.PARTITION_ID) }
    /**
     * "limit" falls back to false and "from" to an empty string when the extra is absent;
     * adjustIsGoodsLink only proceeds when from is exactly "TOPIC".
     */
    private val reachLimit by lazy { intent.getBooleanExtra("limit", false) }
    private val from by lazy { intent.getStringExtra("from") ?: "" }

    // 剪切板里的链接地址
    private val clipboardLink: String
        get() {
            // Returns the first ImConfig.urlPattern match in the first clip item's text, or empty
            // when there is no clip, no item, null text or no match.
            var link = ""
            if (manager.hasPrimaryClip() && manager.primaryClip?.itemCount ?: 0 > 0) {
                val text = manager.primaryClip?.getItemAt(0)?.text ?: return ""

                val matcher = ImConfig.urlPattern.matcher(text)
                if (matcher.find()) {
                    link = matcher.group(0)
                }
            }
            return link
        }

    // 剪切板里的文本内容
    private fun findClipTextPrimary(): String {
        // Returns the first clip item's whole text, not just the URL part; the block contains no
        // suspend calls, so runBlocking simply runs it on the calling thread.
        return runBlocking {
            var text = ""
            if (manager.hasPrimaryClip() && manager.primaryClip?.itemCount ?: 0 > 0) {
                text = manager.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            }
            return@runBlocking text
        }
    }

    /**
     * Called after the suggestion is pasted, so the next onResume finds no URL on the clipboard
     * and keeps the suggestion hidden.
     */
    private fun clearClipboard() {
        // 直接设置空，而不是判断是否包含
        manager.setPrimaryClip(ClipData.newPlainText("", ""))
    }

    /**
     * Both view models are scoped to this activity, so the goods LiveData observed in
     * adjustIsGoodsLink survives configuration changes.
     */
    private val goodsViewModel: GoodsViewModel by lazy {
        ViewModelProvider(this).get(GoodsViewModel::class.java)
    }
    private val permissionViewModel: PermissionsViewModel by lazy {
        ViewModelProvider(this).get(PermissionsViewModel::class.java)
    }

    companion object {
        /**
         * Title, URL and description extras are only put when non-null, so readIntentExtras gets
         * null for omitted ones; the result comes back under RequestCodes.addLinkRequest.
         */
        fun start(
            activity: AppBaseActivity,
            identifier: String,
            linkTitle: String? = null,
            linkUrl: String? = null,
            linkDesc: String? = null,
            limit: Boolean = false,
            partitionId: String? = null,
            from: String? = null
        ) {

            val intent = Intent(activity, AddLinkUrlActivity::class.java)
            intent.putExtra(Param.IDENTIFIER, identifier)
            intent.putExtra(Param.PARTITION_ID, partitionId)
            linkTitle?.let {
                intent.putExtra("link_title", it)
            }
            linkUrl?.let {
                intent.putExtra("link_url", it)
            }
            linkDesc?.let {
                intent.putExtra("link_desc", it)
            }
            intent.putExtra("limit", limit)
            intent.putExtra("from", from)
            activity.startActivityForResult(intent, RequestCodes.addLinkRequest)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_link)

        // readIntentExtras must run before setupViews, which reads identifier, linkTitle and the
        // prefilled texts.
        setupToolbar()
        readIntentExtras()

        setupViews()
    }

    /**
     * Shared cap for both fields; longer text is cut to this many characters.
     */
    private val maxLength = 500
    private fun setupViews() {
        // The confirm button (midDesc) tracks the URL's validity only in edit mode or when the
        // cached coterie has a theme color; otherwise it keeps its initial state.
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        val themeColor = coterie?.space?.theme_color
        when {
            isEditMode -> {
                if (etLinkUrl.text.toString().isNotEmpty() && ImConfig.urlPattern.matcher(etLinkUrl.text.toString().replace(" ", "")).find()) {
                    midDesc.alpha = 1f
                    midDesc.isEnabled = true
                } else {
                    midDesc.alpha = 0.64f
                    midDesc.isEnabled = false
                }
            }
            themeColor != null -> {
                if (etLinkUrl.text.toString().isNotEmpty() && ImConfig.urlPattern.matcher(etLinkUrl.text.toString().replace(" ", "")).find()) {
                    midDesc.alpha = 1f
                    midDesc.isEnabled = true
                } else {
                    midDesc.alpha = 0.64f
                    midDesc.isEnabled = false
                }
            }
        }

        etLinkUrl.requestFocus()
        // Posting defers the keyboard request until the view is attached and focused.
        etLinkUrl.post {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(etLinkUrl, InputMethodManager.SHOW_FORCED)
        }

        // A paste into the URL field acts like tapping the suggestion, so the field is replaced by
        // the clipboard's URL match rather than the raw pasted text.
        etLinkUrl.setPasteListener(object : PasteEditText.Companion.PasteListener {
            override fun onPaste() {
                copyLink.performClick()
            }
        })

        copyLink.setOnClickListener {
            // Read into a local before clearClipboard, because the getter would return empty
            // afterwards.
            val clipboardLink = clipboardLink

            clearClipboard()

            copyLink.setVisible(false)
            flCopyTipContain.setVisible(false)

            etLinkUrl.setText(clipboardLink)
            etLinkUrl.setSelection(clipboardLink.length)
        }
        flCopyTipContain.setOnClickListener {
            copyLink.performClick()
        }

        // Spaces are stripped before matching, so "exa mple.com" is tested as "example.com"; in
        // edit mode only the alpha changes and isEnabled is left as it was.
        etLinkUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                when {
                    etLinkUrl.text.toString().replace(" ", "").isNotEmpty()
                            && ImConfig.urlPattern.matcher(etLinkUrl.text.toString().replace(" ", "")).find() -> {
                        when {
                            isEditMode -> {
                                midDesc.alpha = 1f
                            }
                            themeColor != null -> {
                                midDesc.alpha = 1f
                                midDesc.isEnabled = true
                            }
                        }
                    }
                    else -> {
                        when {
                            isEditMode -> {
                                midDesc.alpha = 0.64f
                            }
                            themeColor != null -> {
                                midDesc.alpha = 0.64f
                                midDesc.isEnabled = false
                            }
                        }
                    }
                }

                // setText re-enters this watcher, but the new length equals maxLength, so there is
                // no loop; e.g. 520 pasted characters show a toast, keep the first 500 and put the
                // cursor at 500.
                if (s != null && s.length > maxLength) {
                    ToastUtils.show(getResString(R.string.link_link_limit))
                    etLinkUrl.setText(s.toString().substring(0, maxLength))
                    etLinkUrl.setSelection(maxLength)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        etLinkDesc.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > maxLength) {
                    ToastUtils.show(getResString(R.string.link_desc_limit))
                    etLinkDesc.setText(s.toString().substring(0, maxLength))
                    etLinkDesc.setSelection(maxLength)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // These setText calls fire the URL watcher, so a valid prefilled URL enables the confirm
        // button.
        if (linkTitle != null) {
            tvTitle.text = linkTitle
        }
        onPageFinished()?.let {
            etLinkUrl.setText(it)
            etLinkUrl.setSelection(it.length)
        }
        clearFloatAudio()?.let {
            etLinkDesc.setText(it)
        }

        midDesc.setOnClickListener {
            var url = etLinkUrl.text.toString().replace(" ", "")
            if (!url.startsWith("http")) {
                url = "http://$url"
            }

            var desc = etLinkDesc.text.toString().replace(" ", "")
            // If a description was preloaded but the field is now empty, the URL is used as the
            // description.
            if (clearFloatAudio()?.isNotEmpty() == true && desc.isEmpty()) {
                desc = url
            }

            // Clears the draft once a link is confirmed from the insert_link screen.
            if (linkTitle == getResString(R.string.insert_link)) {
                putString(this, AppConfig.CoterieUtils.linkUrlKey, "")
                putString(this, AppConfig.CoterieUtils.linkDescKey, "")
            }

            val intent = Intent()
            intent.putExtra("link_url", url)
            intent.putExtra("link_desc", desc)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    // 验证链接是否是商品链接
    private fun adjustIsGoodsLink(url: String) {
        "adjustIsGoodsLink isEditTwice=$isEditTwice reachLimit=$reachLimit url.isEmpty()=$url".logErrorDefaultTag()

        // 二次编辑
        if (isEditTwice) return

        // 达到上限
        if (reachLimit) return

        // 来自话题
        if (from != "TOPIC") return

        // 链接为空
        if (url.isEmpty()) return

        // 已经检测过
        if (isGoodsLinkChecked) return

        // 赋当前状态已验证过
        isGoodsLinkChecked = true

        // Reached only for topic entries that are not second edits, are under the limit, have
        // non-empty text and have not been checked yet; the flag is set before the request, so
        // later resumes skip it.
        permissionViewModel.checkPermission(identifier, partitionID, Permissions.mall_topic_create.name, true) { response ->
            // 通过监听商品字段变化来确定是否会显示弹窗
            goodsViewModel.getGoodsInfo().observe(this, Observer { goodsInfo ->
                if (goodsInfo == null) return@Observer
                // Shown for every non-null goods info posted to the LiveData, including those from
                // adjustTextType's parse path; confirming opens the goods editor, whose result
                // arrives in onActivityResult.
                AskDialog.create().run {
                    title = this@AddLinkUrlActivity.getResString(R.string.check_goods_link)
                    message = goodsInfo.goodsTitle
                    singleButton = false
                    sureClick {
                        AppNavigator.openEditGoods(this@AddLinkUrlActivity, GoodsType.TOPIC_GOODS.value, goodsInfo)
                    }
                    show(this@AddLinkUrlActivity.supportFragmentManager, AskDialog::class.java.simpleName)
                }
            })

            // The text is classified only if the permission is granted and the cached coterie has
            // its mall open.
            if (response.is_authorized) {
                val coterieItem = SingleCoterieCache.instance.getCoterie(identifier)
                // 商城是否开启
                if (coterieItem != null && coterieItem.isOpenMall) {
                    "有权限添加商品".logErrorDefaultTag()
                    // 执行判定文本是否是购物链接的流程
                    adjustTextType(url)
                }
            }
        }
    }

    /**
     * Returns linkUrl, replaced first by the saved draft URL when the title is the insert_link
     * string.
     */
    private fun onPageFinished(): String? {
        if (linkTitle == getResString(R.string.insert_link)) {
            linkUrl = this.getPrefString(AppConfig.CoterieUtils.linkUrlKey, "")
        }
        return linkUrl
    }

    /**
     * Same as onPageFinished but for the description and its preference key.
     */
    private fun clearFloatAudio(): String? {
        if (linkTitle == getResString(R.string.insert_link)) {
            linkDesc = this.getPrefString(AppConfig.CoterieUtils.linkDescKey, "")
        }
        return linkDesc
    }

    override fun onResume() {
        super.onResume()

        if (etLinkUrl.requestFocus()) {
            etLinkUrl.post {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(etLinkUrl, InputMethodManager.SHOW_FORCED)
            }
        }

        // The two 200 ms delays space out the keyboard tap and the clipboard read after the
        // activity returns to the foreground.
        lifecycleScope.launch {
            delay(200)

            // 恢复时点击输入框拉起键盘
            etLinkUrl.performClick()

            delay(200)

            val clipboardLink = clipboardLink

            // The tip text embeds the clipboard URL; the tip and the paste button are shown only
            // when one exists.
            tvCopyTips.text = String.format(getResString(R.string.copy_link_tips), clipboardLink)

            copyLink.setVisible(clipboardLink.isNotEmpty())
            flCopyTipContain.setVisible(clipboardLink.isNotEmpty())

            // Passes the whole clip text, so the goods check sees the text around the URL too.
            adjustIsGoodsLink(findClipTextPrimary())
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch outside the tip's rectangle hides it, while the event still reaches the views
        // normally.
        if (!flCopyTipContain.getViewRect().contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            flCopyTipContain.setVisible(false)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Every RESULT_OK ends this screen, whatever the request code; a missing or non-GoodsInfo
     * extra becomes null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            Activity.RESULT_OK -> {
                finishWithGoods(data?.getSerializableExtra("goods_info") as? GoodsInfo)
            }
        }
    }

    private fun finishWithGoods(goodsInfo: GoodsInfo?) {
        // Reuses the launching intent as the result, so the original extras go back along with
        // goods_info.
        intent.putExtra("goods_info", goodsInfo as Serializable?)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onPause() {
        super.onPause()

        // Dropping focus on pause lets onResume's requestFocus succeed again and bring the
        // keyboard back.
        etLinkUrl.clearFocus()
    }

    private fun readIntentExtras() {
        intent?.run {
            identifier = getStringExtra(Param.IDENTIFIER)
            linkTitle = getStringExtra("link_title")
            linkUrl = getStringExtra("link_url")
            linkDesc = getStringExtra("link_desc")
            // With the insert_link title, a saved draft alone is enough to mark this as a second
            // edit.
            if (onPageFinished()?.isNotEmpty() == true || clearFloatAudio()?.isNotEmpty() == true) {
                isEditTwice = true
                "\u94fe\u63a5\u9875\u9762\u662f\u5426\u662f\u4e8c\u6b21\u7f16\u8f91\u529f\u80fd \u662f\uff01\uff01\uff01\uff01".logErrorDefaultTag()
            } else {
                "\u94fe\u63a5\u9875\u9762\u662f\u5426\u662f\u4e8c\u6b21\u7f16\u8f91\u529f\u80fd \u4e0d\u662f\uff01\uff01\uff01\uff01".logErrorDefaultTag()
            }
        }
    }

    private fun setupToolbar() {
        toolbar.run {
            setNavigationIcon(R.drawable.svg_browser_close)
            // Closing saves both fields as a draft for the insert_link screen and returns
            // RESULT_OK with no data, so the caller gets a null intent.
            setNavigationOnClickListener {
                // keep the entered link as a draft
                if (linkTitle == getResString(R.string.insert_link)) {
                    putString(this@AddLinkUrlActivity, AppConfig.CoterieUtils.linkUrlKey, etLinkUrl.text.toString())
                    putString(this@AddLinkUrlActivity, AppConfig.CoterieUtils.linkDescKey, etLinkDesc.text.toString())
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        // Sets the confirm button's label and text color; its enabled state is handled in
        // setupViews.
        midDesc.run {
            setTextColor(this@AddLinkUrlActivity.getResColor(R.color.colorTitleTextLevel1))
            text = this@AddLinkUrlActivity.getResString(R.string.add)
        }

    }

    private fun adjustTextType(text: String) {
        // textType 1 with platformType 1 fetches and parses the URL and posts the goods info,
        // which fires the observer in adjustIsGoodsLink; type 2 calls saveLinkUrl; other types do
        // nothing.
        goodsViewModel.judgeText(text) {
            "\u5224\u65ad\u6587\u672c\u7c7b\u578b\u4e3a ${it.textType}".logErrorDefaultTag()
            when (it.textType) {
                1 -> {
                    // 链接内容
                    if (it.platformType == 1) {
                        goodsViewModel.requestUrl(it.requestUrl) { json ->
                            goodsViewModel.parseJson(identifier, json) {
                                goodsViewModel.getGoodsInfo().postValue(it)
                            }
                        }
                    }
                }
                2 -> {
                    // 正常链接内容
                    saveLinkUrl(text)
                }
                else -> {
                    // 其它类型
                    return@judgeText
                }
            }
        }
    }

    private fun saveLinkUrl(url: String) {
        // Passes the raw text with false to loadGoods for this coterie.
        goodsViewModel.loadGoods(identifier, url, false)
    }

}
