/*
 * Click listener for a report-reason list dialog: it reads the tapped row as a titled menu entry,
 * closes the dialog, and matches the title against localized report strings to submit a report for
 * the target with that reason's type code.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.ReportDialogs.submitReport
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.renrorel.german.model.title

class ReportOptionListener(
        val adapter: MoreAdapter,
        private val activity: AppCompatActivity,
        private val targetId: String?,
        private val targetType: String,
        private val dialog: ListDialog
) : MoreClickListener() {

    override fun onItemClick(view: View, i: Int) {
        // Casts the row's data to the menu type, so a row holding any other type throws.
        val menu = adapter.getData(i) as Menu
        // Dismissed before matching, so the dialog closes for every row, including cancel or a
        // title that matches nothing.
        dialog.dismiss()

        // Each report reason maps to its report type code
        when (menu.title) {
            // For example, tapping the report_2 row submits type 20; codes step by ten from 10 to
            // 60.
            MyApp.instance.getResString(R.string.report_1) -> submitReport(activity, 10, targetId, targetType)
            MyApp.instance.getResString(R.string.report_2) -> submitReport(activity, 20, targetId, targetType)
            MyApp.instance.getResString(R.string.report_3) -> submitReport(activity, 30, targetId, targetType)
            MyApp.instance.getResString(R.string.report_4) -> submitReport(activity, 40, targetId, targetType)
            MyApp.instance.getResString(R.string.report_5) -> submitReport(activity, 50, targetId, targetType)
            MyApp.instance.getResString(R.string.report_6) -> submitReport(activity, 60, targetId, targetType)
            MyApp.instance.getResString(R.string.cancel) -> {
            }
        }
    }
}
