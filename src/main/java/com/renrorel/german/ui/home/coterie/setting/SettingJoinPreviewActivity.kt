/*
 * Lets the user pick one of three preview settings for the coterie named by the identifier extra,
 * encoded as the strings "null", "top10" and "all". onCreate reads the current setting from
 * SingleCoterieCache and checks the matching row. PreviewModeClickListener maps the tapped row's
 * title back to its code and calls savePreview. savePreview sends the code through submitPreview
 * and, in the block it passes, writes the new value into the cached coterie and persists it with
 * FeedCoterieCacheWriter, so the next opening of this screen shows it. Unlike the theme screen,
 * the list is not rebuilt; check marks are updated in place.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.card.CheckWithSubTitleHolder
import com.renrorel.german.widget.card.CheckWitSubTitle
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class SettingJoinPreviewActivity : AppBaseActivity() {

    /**
     * Entry point for callers; launcher returns this companion. start puts the identifier under
     * the same key the identifier property reads, then slides the new screen in from the right.
     */
    companion object Launcher {
        val launcher: Launcher get() = this
        fun start(activity: Activity, identifier: String) {
            val starter = Intent(activity, SettingJoinPreviewActivity::class.java).apply {
                putExtra(KeyConstants.keys.identifierKey(), identifier)
            }
            activity.startActivity(starter)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Serves as the cache key and the target of submitPreview. A missing extra becomes an empty
     * string, not null.
     */
    private val identifier by lazy {
        this.intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: ""
    }

    private val adapter = MoreAdapter()
    private val coterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private val itemClickListener = PreviewModeClickListener()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_join_preview)

        setupTitleBar()

        adapter.userSoleRegister()
        // Only the identifier is passed to the holder here; canEdit is not set, unlike the theme
        // screen.
        adapter.register(CheckWithSubTitleHolder::class.java, itemClickListener, mapOf("identifier" to identifier))

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        adapter.attachTo(recyclerView)

        // A missing cache entry, a missing space or a null preview all fall back to "null", so in
        // each case the cant_preview row is shown checked.
        val rsp = SingleCoterieCache.instance.getCoterie(identifier)
        val preview = rsp?.space?.preview ?: "null"
        populateItems(preview)
    }

    /**
     * mode is compared with the three codes by string equality; any other value, such as "top5",
     * leaves all three rows unchecked. Only the top10 and all rows get a description subtitle.
     */
    private fun populateItems(mode: String?) {

        adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
        adapter.loadData(Division(color = this.color(R.color.colorWindowBg), height = this.dp2px(10f)))

        val cantPreview = CheckWitSubTitle(
            string(this, R.string.cant_preview),
            null,
            mode == "null"
        )
        adapter.loadData(cantPreview)

        val top10 = CheckWitSubTitle(
            string(this, R.string.can_preview_10),
            string(this, R.string.can_preview_10_desc),
            mode == "top10"
        )
        adapter.loadData(top10)

        val all = CheckWitSubTitle(
            string(this, R.string.can_preview_all),
            string(this, R.string.can_preview_all_desc),
            mode == "all"
        )
        adapter.loadData(all)

        adapter.loadData(Division(color = this.color(R.color.colorWindowBg), height = this.dp2px(10f)))
        adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
    }

    private fun setupTitleBar() {
        // The title resource depends on isFeatureEnabled(): watch_space_not_login when it is true,
        // watch_space_preview otherwise.
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text =
            string(this, if (isFeatureEnabled()) R.string.watch_space_not_login else R.string.watch_space_preview)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }

    }

    /**
     * The cache changes only inside the block given to submitPreview. If the coterie is no longer
     * cached or has no space, the block returns without writing. Example: tapping the all row
     * sends "all", sets space.preview to "all" and saves the detail under identifier.
     */
    private fun savePreview(type: String) {
        coterieOperationViewModel.submitPreview(
            identifier,
            preview = type
        ) {
            // Keep the cached coterie detail in sync with the new preview setting
            val rsp = SingleCoterieCache.instance.getCoterie(identifier)
            if (rsp == null) {
                return@submitPreview
            }
            rsp.space?.let {
                it.preview = type
                FeedCoterieCacheWriter.saveCoterieDetail(identifier, rsp)
            }
        }
    }

    /**
     * Plays the reverse of the slide used in start for closes that go through finish().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }


    private inner class PreviewModeClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Assumes the holder stores the row's CheckWitSubTitle in the view tag; any other tag
            // makes this cast throw.
            val data = view.tag as CheckWitSubTitle
            data.check = true

            val checkTitle = data.title

            // Each branch resolves its resource string again and compares it with the tapped
            // title. The codes sent match those checked in populateItems, and a title that matches
            // no branch sends nothing.
            when (checkTitle) {
                string(this@SettingJoinPreviewActivity, R.string.cant_preview) -> {
                    savePreview("null")
                }
                string(this@SettingJoinPreviewActivity, R.string.can_preview_10) -> {
                    savePreview("top10")
                }
                string(this@SettingJoinPreviewActivity, R.string.can_preview_all) -> {
                    savePreview("all")
                }
            }

            // Only the tapped item stays checked
            adapter.list
                .filterIsInstance<CheckWitSubTitle>()
                .filter { it.title != checkTitle }
                .forEach { it.check = false }

            // Check marks are changed and redrawn here without waiting for submitPreview's block,
            // so the screen can show the new choice before the cache holds it.
            adapter.notifyDataSetChanged()
        }
    }


}
