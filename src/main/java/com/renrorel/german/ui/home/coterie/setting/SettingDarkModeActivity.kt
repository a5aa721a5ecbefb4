/*
 * Shows the three theme modes (follow system, always off, always on) as a checkable list and
 * stores the one the user taps. onCreate builds a MoreAdapter list from the mode SdkInitializer
 * currently holds and checks the matching row. ThemeModeClickListener maps a tapped row back to a
 * ThemeMode by comparing its title with the same string resources used to build the rows. Saving
 * writes the mode through SdkInitializer, applies it and recreates the activity, so the list is
 * rebuilt from the stored value. Opening and closing use paired slide animations, set in start and
 * in finish.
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
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.SdkInitializer
import com.renrorel.german.utils.ThemeMode
import com.renrorel.german.widget.card.CheckWithSubTitleHolder
import com.renrorel.german.widget.card.CheckWitSubTitle
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class SettingDarkModeActivity : AppBaseActivity() {

    /**
     * Entry point for callers; launcher returns this same companion object. start stores the
     * identifier under KeyConstants' identifier key, which is the key the identifier property
     * reads back, then swaps the default transition for a slide in from the right.
     */
    companion object Launcher {
        val launcher: Launcher get() = this
        fun start(activity: Activity, identifier: String) {
            val starter = Intent(activity, SettingDarkModeActivity::class.java).apply {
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
     * Read lazily from the launching intent on first use. A missing extra gives an empty string
     * rather than null, so the register map below gets a non-null value.
     */
    private val identifier by lazy {
        this.intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: ""
    }

    private val adapter = MoreAdapter()
    private val coterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private val itemClickListener = ThemeModeClickListener()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_dark_mode)

        setupTitleBar()

        adapter.userSoleRegister()
        // Registers the holder for check rows with the tap listener and extra values; this map
        // also carries canEdit = true, which SettingJoinPreviewActivity does not pass.
        adapter.register(CheckWithSubTitleHolder::class.java, itemClickListener, mapOf("identifier" to identifier, "canEdit" to true))

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        adapter.attachTo(recyclerView)

        // The mode is read from SdkInitializer on every onCreate, including the one caused by
        // recreate() after a change, so the checked row reflects the stored value.
        val mode = SdkInitializer.getInstance(this).getThemeMode()
        populateItems(mode)


    }

    /**
     * Loads rows in display order: a line and a spacer, the three mode rows, then a spacer and a
     * line that mirror the top. A row is checked when its mode's intValue equals the stored one;
     * e.g. a stored MODE_ALWAYS_OFF checks only the second mode row. No subtitle is passed for any
     * row.
     */
    private fun populateItems(mode: ThemeMode) {

        adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
        adapter.loadData(Division(color = this.color(R.color.colorWindowBg), height = this.dp2px(10f)))

        val followSystem = CheckWitSubTitle(
            string(this, ThemeMode.MODE_FOLLOW_SYSTEM.stringValueId),
            null,
            mode.intValue == ThemeMode.MODE_FOLLOW_SYSTEM.intValue
        )
        adapter.loadData(followSystem)

        val alwaysOff = CheckWitSubTitle(
            string(this, ThemeMode.MODE_ALWAYS_OFF.stringValueId),
            null,
            mode.intValue == ThemeMode.MODE_ALWAYS_OFF.intValue
        )
        adapter.loadData(alwaysOff)

        val alwaysOn = CheckWitSubTitle(
            string(this, ThemeMode.MODE_ALWAYS_ON.stringValueId),
            null,
            mode.intValue == ThemeMode.MODE_ALWAYS_ON.intValue
        )
        adapter.loadData(alwaysOn)

        adapter.loadData(Division(color = this.color(R.color.colorWindowBg), height = this.dp2px(10f)))
        adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
    }

    /**
     * Sets the centered title and the back icon, and routes the toolbar's navigation tap to
     * finish() so the closing animation below runs.
     */
    private fun setupTitleBar() {
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text =
            string(this, R.string.dark_mode_settings_title)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }

    }

    /**
     * Order matters: the mode is stored before applyThemeMode, and recreate() comes last so the
     * rebuilt activity reads the new mode in onCreate.
     */
    private fun saveThemeMode(mode: ThemeMode) {
        SdkInitializer.getInstance(this).setThemeMode(mode)
        SdkInitializer.getInstance(this).applyThemeMode()
        recreate()
    }

    /**
     * Overridden so a close that goes through finish() plays the reverse of the slide set in
     * start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }


    private inner class ThemeModeClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the holder setting the row's CheckWitSubTitle as the view's tag; any other
            // tag makes this cast throw.
            val data = view.tag as CheckWitSubTitle
            data.check = true

            val checkTitle = data.title
            // Titles are compared with strings resolved again from the resources used in
            // populateItems, so matching follows the current locale's text. A title that matches
            // none of them saves nothing, though the check marks below still change.
            val followSystem = string(this@SettingDarkModeActivity, ThemeMode.MODE_FOLLOW_SYSTEM.stringValueId)
            val alwaysOn = string(this@SettingDarkModeActivity, ThemeMode.MODE_ALWAYS_ON.stringValueId)
            val alwaysOff = string(this@SettingDarkModeActivity, ThemeMode.MODE_ALWAYS_OFF.stringValueId)

            when (checkTitle) {
                followSystem -> {
                    saveThemeMode(ThemeMode.MODE_FOLLOW_SYSTEM)
                }
                alwaysOn -> {
                    saveThemeMode(ThemeMode.MODE_ALWAYS_ON)
                }
                alwaysOff -> {
                    saveThemeMode(ThemeMode.MODE_ALWAYS_OFF)
                }
            }

            // Only the tapped item stays checked
            adapter.list
                .filterIsInstance<CheckWitSubTitle>()
                .filter { it.title != checkTitle }
                .forEach { it.check = false }

            // Redraws all rows so the new check state shows; this runs after saveThemeMode has
            // already called recreate().
            adapter.notifyDataSetChanged()
        }
    }


}
