/*
 * Handles taps on a list of report reasons. The tapped row's title picks a numeric reason code,
 * which is passed with the content and author ids to ReportDialogs.submitReport. The list dialog
 * closes on every tap, and a cancel title or an unmatched title submits nothing.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.ReportDialogs
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.renrorel.german.model.title

class ReportMenuClickListener(
    private val adapter: MoreAdapter,
    private val activity: AppCompatActivity,
    private val contentId: String?,
    private val authorId: String?,
    private val dialog: ListDialog
) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Assumes every adapter row is a TitleColor, imported here as Menu; a row of any other
        // type throws ClassCastException.
        val item = adapter.getData(position) as Menu
        // Dismissed before matching, so the dialog also closes for cancel and for unmatched
        // titles.
        dialog.dismiss()
        // Matches on displayed text against the current localized strings, and the first equal
        // branch wins, so two reasons with the same text would always send the earlier code.
        when (item.title) {
            // Codes rise by 10 per reason: report_1 sends 10, report_2 sends 20, and so on up to
            // report_6 at 60.
            MyApp.instance.string(R.string.report_1) -> {
                ReportDialogs.submitReport(activity, 10, contentId, authorId)
            }
            MyApp.instance.string(R.string.report_2) -> {
                ReportDialogs.submitReport(activity, 20, contentId, authorId)
            }
            MyApp.instance.string(R.string.report_3) -> {
                ReportDialogs.submitReport(activity, 30, contentId, authorId)
            }
            MyApp.instance.string(R.string.report_4) -> {
                ReportDialogs.submitReport(activity, 40, contentId, authorId)
            }
            MyApp.instance.string(R.string.report_5) -> {
                ReportDialogs.submitReport(activity, 50, contentId, authorId)
            }
            MyApp.instance.string(R.string.report_6) -> {
                ReportDialogs.submitReport(activity, 60, contentId, authorId)
            }
            // Nothing more is needed here because the dialog was already dismissed above.
            MyApp.instance.string(R.string.cancel) -> {
            }
        }
    }
}
