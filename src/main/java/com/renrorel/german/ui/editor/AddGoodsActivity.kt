package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.searchTextWatcher as searchTextChanges
import com.renrorel.german.extension.isVisibility as show
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsType
import com.renrorel.german.ui.mall.viewModel.GoodGoodsListViewModel
import com.renrorel.german.ui.mall.viewModel.MallViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.logErrorDefaultTag
import kotlinx.android.synthetic.main.activity_add_goods.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lets the user paste a goods link or text, sorts it into a type, and opens the goods editor with
 * the parsed result. Whatever goods the editor returns, or a hot-goods pick, is passed back to the
 * caller as the "goods_info" extra.
 */
class AddGoodsActivity : AbsKeyBoardActivity() {

    private val manager: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val identifier: String by lazy {
        intent.getStringExtra("identifier")
    }

    /**
     * Read from the "from" extra set by start; 0 when the extra is absent. It is later compared
     * with GoodsType.TOPIC_GOODS.value and stamped onto parsed goods.
     */
    private val goodsType: Int by lazy {
        intent.getIntExtra("from", 0)
    }

    private val partition: String by lazy {
        intent.getStringExtra("partition_id")
    }

    private val goodsViewModel: MallViewModel by lazy {
        ViewModelProvider(this).get(MallViewModel::class.java)
    }

    private val goodsListViewModel: GoodGoodsListViewModel by lazy {
        ViewModelProvider(this).get(GoodGoodsListViewModel::class.java)
    }

    companion object {

        /**
         * from defaults to topic goods and partition to an empty string. The caller gets the
         * chosen goods back through request code 73 and the "goods_info" extra.
         */
        fun start(activity: AppBaseActivity, identifier: String, from: Int = GoodsType.TOPIC_GOODS.value, partition: String = "") {
            Intent(activity, AddGoodsActivity::class.java).apply {
                putExtra("identifier", identifier)
                putExtra("partition_id", partition)
                putExtra("from", from)
                activity.startActivityForResult(this, 73)
            }
        }

    }

    /**
     * Keyboard show and hide events are ignored on this screen.
     */
    override fun onKeyboardShown(height: Int) {

    }

    override fun onKeyboardHidden() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_goods)

        setupViews()

        setupListeners()

        // Focus starts on the input field so the delayed click in onResume lands on it.
        paste.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from another app or from the editor re-reads the
        // clipboard and refreshes the tip.
        lifecycleScope.launch {

            // The first delay lets the layout settle before the field is clicked. The second gives
            // the click time to take effect before the clipboard is read.
            delay(200)
            paste.performClick()
            delay(200)

            val clipText = readClipboardText()
            "剪贴板：$clipText".logErrorDefaultTag()
            // The clipboard text is inserted into the copy_link_tips format string.
            tvCopyTips.text = String.format(string(this@AddGoodsActivity, R.string.copy_link_tips), clipText)
            // The tip and the clipboard layout are shown only when the clipboard holds non-empty
            // text.
            flCopyTipContain.show(clipText.isNotEmpty())
            clipLayout.show(clipText.isNotEmpty())
        }
    }

    private fun setupListeners() {

        clearLayout.setOnClickListener {
            paste.setText("")
        }

        // The clear button stays visible only while the field holds text.
        paste.searchTextChanges()
                .subscribe { key ->
                    clearLayout.show(key.isNotEmpty())
                }.let {
                    RxTransformers.bindToActivityLifecycle(it, this)
                }

        clipLayout.setOnClickListener {
            clipLayout.show(false)
        }

        // Tapping the tip copies the clipboard into the field, puts the cursor at the end, and
        // hides the clipboard layout.
        flCopyTipContain.setOnClickListener {
            val clipText = readClipboardText()
            clipLayout.show(false)
            paste.setText(clipText)
            paste.setSelection(clipText.length)
        }

        // Every goods value posted here ends the loading state. A null value is ignored by
        // handleGoodsInfo, so only real goods open the editor.
        goodsViewModel.getGoodsInfo().observe(this) { info ->
            loading(false)
            handleGoodsInfo(info)
        }

        parse.setOnClickListener {
            // An empty field does nothing: no loading state and no request.
            if (paste.text.toString().isEmpty()) {
                return@setOnClickListener
            }
            adjustTextType()
        }

        observeHotGoods()
        // The list is requested even when observeHotGoods registered no observer, in which case
        // the result is never shown.
        goodsListViewModel.loadGoodsList(identifier)

    }

    private fun observeHotGoods() {
        SingleCoterieCache.instance.getCoterie(identifier)?.let {
            // Hot goods are observed only when the coterie is cached, has open_good_things set,
            // and the screen was opened for topic goods.
            if (it.open_good_things && goodsType == GoodsType.TOPIC_GOODS.value) {
                //开启了商品功能才显示热门商品
                goodsListViewModel.goodsListLiveData.observe(this, { info ->
                    if (info.isNotEmpty()) {
                        showHotGoods(info)
                    }
                })
            }
        }
    }

    private fun adjustTextType() {
        loading(true)

        lifecycleScope.launch {
            // The loading state is cleared after 10 seconds whether or not any callback below has
            // finished.
            delay(10000)
            loading(false)
        }

        goodsViewModel.judgeText(paste.text.toString()) {
            // textType 0, or 1 with a platformType other than 1, shows a parse failure. textType 1
            // with platformType 1 fetches requestUrl, parses the JSON, and posts the goods to the
            // observer in setupListeners. textType 2 submits the raw text. Any other value does
            // nothing until the 10-second timer ends.
            when (it.textType) {
                0 -> {
                    loading(false)
                    ToastUtils.show(string(this, R.string.parse_fail))
                }
                1 -> {
                    if (it.platformType == 1) {
                        goodsViewModel.requestUrl(it.requestUrl) { json ->
                            goodsViewModel.parseJson(identifier, json) {
                                goodsViewModel.getGoodsInfo().postValue(it)
                            }
                        }
                    } else {
                        loading(false)
                        ToastUtils.show(string(this, R.string.parse_fail))
                    }
                }
                2 -> {
                    submitText()
                }
            }
        }
    }

    private fun submitText() {
        goodsViewModel.loadGoods(identifier, paste.text.toString())
    }

    /**
     * Runs on the main thread when a GoodsSelectedEvent arrives. The selected hot goods are
     * returned directly, without opening the editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addGoods(event: HotGoodsFragment.Companion.GoodsSelectedEvent) {
        finishWithGoods(event.goodsInfo)
    }

    private fun handleGoodsInfo(info: GoodsInfo?) {
        info?.let {
            // The screen's goods type and partition are copied onto the goods before the editor
            // opens.
            val type = goodsType
            info.goodsType = goodsType
            info.partitionId = partition
            AppNavigator.openEditGoods(this, type, info)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result ends this screen. If the data holds no GoodsInfo under "goods_info",
            // null is returned to the caller.
            finishWithGoods(data?.getSerializableExtra("goods_info") as? GoodsInfo)
        }
    }

    private fun finishWithGoods(goodsInfo: GoodsInfo?) {
        // The activity's own launch intent is reused as the result intent, so it also still
        // carries the original extras.
        intent.putExtra("goods_info", goodsInfo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun readClipboardText(): String {
        // Only the first clip item is read. A missing clip, an empty clip, or an item with no text
        // all give an empty string.
        return if (manager.hasPrimaryClip()) {
            val primaryClip = manager.primaryClip
            if (null != primaryClip && primaryClip.itemCount > 0) {
                val item = primaryClip.getItemAt(0)
                item?.text?.toString() ?: ""
            } else {
                ""
            }
        } else {
            ""
        }
    }

    private fun setupViews() {
        toolbar.setNavigationIcon(R.drawable.svg_browser_close)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        midTitle.text = string(this, R.string.add_goods)

        paste.setBackgroundResource(R.drawable.left_half_corner_bg)
        parse.setBackgroundResource(R.drawable.right_half_corner_bg)

        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.covert()?.let {
            // k is 24dp converted to pixels. The eight corner values keep the first two and last
            // two at zero and set the middle four to k, matching the right-half background set
            // just above.
            val k = dp2pxFloat(this, 24f)
            parse.background = this.createGradientDrawable(floatArrayOf(0f, 0f, k, k, k, k, 0f, 0f), it, GradientDrawable.Orientation.LEFT_RIGHT)
        }

        // The hot-goods area is half the screen height plus 100dp. For example, a 2000px screen at
        // density 3 gives 1000 + 300 = 1300px.
        flHotGoods.layoutParams.height = getScreenHeight(this) / 2 + dp2px(this, 100f)

        //镜像翻转
        flCopyTipContain.rotationY = 180f
        // The text is flipped back inside its flipped container, so only the container appears
        // mirrored and the text still reads normally.
        tvCopyTips.rotationY = 180f
    }

    private fun showHotGoods(goodsList: MutableList<GoodsInfo>) {
        // commitAllowingStateLoss lets the fragment be added even when the list arrives after
        // state is saved; each non-empty emission replaces the fragment held under the same tag.
        supportFragmentManager.beginTransaction()
                .replace(R.id.flHotGoods, HotGoodsFragment.newInstance(goodsList), "hotGoods")
                .commitAllowingStateLoss()
    }

}
