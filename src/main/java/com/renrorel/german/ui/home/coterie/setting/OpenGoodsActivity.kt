/*
 * Lets the user switch a coterie's goods feature on or off. onCreate reads the starting state from
 * SingleCoterieCache. A ToggleClickListener on the openGoods view confirms the change, sends it
 * through the goods view model, and then calls toggleGoodsOpen, which flips goodsOpen, refreshes
 * the label and posts an event. The in-memory goodsOpen flag is the working state and is written
 * back to the cache only in finish.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.DefaultOpenSelectState
import com.renrorel.german.ui.mall.viewModel.MallViewModel as GoodsViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

class OpenGoodsActivity : AppBaseActivity() {
    companion object Launcher {
        val launcher: Launcher get() = this
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, OpenGoodsActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), identifier)
            // The intent is built first, but an empty identifier returns here before anything is
            // started.
            if (identifier.isEmpty()) return
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Read from the launching intent's extra; every cache lookup and both switchMall calls use
     * this key.
     */
    internal val identifier: String by lazy { intent.getStringExtra(KeyConstants.identifierKey()) }
    internal val goodsViewModel: GoodsViewModel by lazy { ViewModelProvider(this).get(GoodsViewModel::class.java) }
    /**
     * Null when the cached coterie, its space or its theme color is absent, and then the button
     * keeps its layout styling.
     */
    private val themeColor: ThemeColor? by lazy { SingleCoterieCache.instance.get(identifier)?.space?.theme_color }
    internal var goodsOpen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_goods)
        // Requires a cached coterie for identifier, or the !! throws. It must be set before
        // clearFloatAudio so the first label is right.
        goodsOpen = SingleCoterieCache.instance.get(identifier)!!.open_good_things
        clearFloatAudio()
        findViewById<View>(R.id.openGoods).setOnClickListener(
            ToggleClickListener(
                this
            )
        )
    }

    /**
     * Sets toolbar back navigation and the title, applies the theme color to the openGoods button
     * when there is one, and then writes the label.
     */
    private fun clearFloatAudio() {
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
            string(this, R.string.goods_setting)
        themeColor?.let {
            findViewById<AppCompatTextView>(R.id.openGoods).setTextColor(it.color())
            findViewById<AppCompatTextView>(R.id.openGoods).background =
                this.createGradientDrawable(
                    dp2pxFloat(this, 24f),
                    dp2px(this, 1.5f),
                    it.color()
                )
        }
        updateOpenGoodsText()
    }

    private fun updateOpenGoodsText() {
        // The label names the action a click performs: open while goodsOpen is false, close while
        // it is true.
        findViewById<AppCompatTextView>(R.id.openGoods).text =
            this.string(if (!goodsOpen) R.string.open_goods_item
                else R.string.close_goods_item
            )
    }

    /**
     * Runs from switchMall's callback; the toast reports the new state, so false becoming true
     * shows the open-success text.
     */
    internal fun toggleGoodsOpen() {
        goodsOpen = !goodsOpen
        ToastUtils.show(
            this.string(if (goodsOpen) R.string.open_goods_item_success
                else R.string.close_goods_item_success
            )
        )
        updateOpenGoodsText()
        EventBus.getDefault().post(DefaultOpenSelectState(goodsOpen, true))
    }

    override fun finish() {
        super.finish()
        // Write the current state back into the cached coterie detail
        SingleCoterieCache.instance.get(identifier)?.apply {
            // This runs after super.finish(), so the saved value is whatever goodsOpen holds on
            // exit; without a cache entry nothing is saved.
            open_good_things = goodsOpen
            this.let {
                FeedCoterieCacheWriter.saveCoterieDetail(identifier, it)
            }
        }
        // Reverse of the animation pair used in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
