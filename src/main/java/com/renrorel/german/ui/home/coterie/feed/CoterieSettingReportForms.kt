/*
 * Builds the space report sheet as a ListDialog and routes each tap in it to the fragment's
 * ReportMenuClickListener together with the space id. ReportDialog is created only through
 * newInstance, which keeps the id, boundary and notifyKey it is given. show fills the adapter in a
 * fixed order, so a row's adapter position tells which row was tapped. The ShareTopicDialog
 * extensions let the share sheet be called the way a dialog fragment would be.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.TitleColor
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

// More forms CoterieSettingFragment and CoterieSettingItemListener call: the space report sheet, the app-rating
// report and the share sheet's dialog-fragment style calls.

/** The scope a report sheet is opened with; its [name] is the wire form, as with the Permissions constants. */
internal enum class ReportBoundary { boundary }

/**
 * Lets callers write Permissions.boundary and get the enum's single constant.
 */
internal val Permissions.Companion.boundary: ReportBoundary get() = ReportBoundary.boundary

/**
 * The whole-space report sheet the settings menus open: the six report reasons, a 10dp division, a line and
 * cancel, each reason sent as a report of the space [id] (the same sheet the fragment's other report branches
 * build). Without an id nothing is shown.
 */
internal class ReportDialog private constructor(
        private val id: String?,
        val boundary: String,
        val notifyKey: String
) {
    fun show(fm: FragmentManager, shown: () -> Unit) {
        // A null id returns before any dialog is made, so the shown callback is not called either.
        val space = id ?: return
        val dialog = ListDialog.create()
        val adapter = dialog.adapter
        // The click listener builds the report handler on each tap, which makes it read
        // dialog.activity at click time; while that is not an AppCompatActivity the tap is
        // ignored.
        adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val activity = dialog.activity as? AppCompatActivity ?: return
                // The position passed on is the adapter index: the six reasons are 0 to 5, then
                // the division, the line and cancel follow at 6, 7 and 8.
                CoterieSettingFragment.MenuClickListener.ReportMenuClickListener(adapter, activity, null, space, dialog)
                        .onItemClick(view, position)
            }
        }))
        val app = MyApp.instance
        listOf(R.string.report_1, R.string.report_2, R.string.report_3, R.string.report_4, R.string.report_5,
                R.string.report_6).forEach { adapter.loadData(TitleColor(app.string(it))) }
        adapter.loadData(Division(app.color(R.color.colorWindowBg), app.dp2px(10f), false))
        adapter.loadData(Line(1, app.dp2px(3f)))
        adapter.loadData(TitleColor(app.string(R.string.cancel), app.color(R.color.color_758C94)))
        // The tag is the ListDialog class's simple name, so the fragment manager can find it by
        // that name.
        dialog.show(fm, ListDialog::class.java.simpleName)
        // Runs as soon as dialog.show returns, whatever the user then picks.
        shown()
    }

    companion object {
        fun newInstance(id: String?, boundary: String, notifyKey: String) = ReportDialog(id, boundary, notifyKey)
    }
}

internal fun ShareTopicDialog.setOnShareItemClick(listener: ShareTopicDialog.ShareGroupFilter.ShareItemClickListener) =
        setListener(listener)

/** ShareTopicDialog is a plain Dialog: shown on its own window; [fm] and [tag] are not needed. */
internal fun ShareTopicDialog.show(fm: FragmentManager, tag: String?) = show()
