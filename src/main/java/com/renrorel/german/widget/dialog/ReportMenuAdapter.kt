/*
 * Handles taps in the report reason list dialog. The tapped row's title is matched against the
 * localized reason strings, and the matching report is submitted for the target and source ids
 * through ReportDialogs. The dialog is dismissed first in every case.
 */
package com.renrorel.german.widget.dialog

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.TitleColor as Menu
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ReportMenuAdapter(private val adapter: MoreAdapter,
                        private val activity: AppCompatActivity, private val targetId: String,
                        private val sourceId: String
                        ,private val dialog: ListDialog): MoreClickListener() {

  override fun onItemClick(view: View, position: Int) {
    // Rows must hold TitleColor data; any other type throws on this cast.
    val menu = adapter.getData(position) as Menu
    dialog.dismiss()
    // Each report reason is submitted with its own report type code.
    when (menu.title) {
      // Titles are compared with the app-level strings, so they must equal the text used to build
      // the rows.
      MyApp.instance.getResString(R.string.report_1) -> {
        ReportDialogs.submitReport(activity, 10, targetId, sourceId)
      }
      MyApp.instance.getResString(R.string.report_2) -> {
        ReportDialogs.submitReport(activity, 20, targetId, sourceId)
      }
      MyApp.instance.getResString(R.string.report_3) -> {
        ReportDialogs.submitReport(activity, 30, targetId, sourceId)
      }
      MyApp.instance.getResString(R.string.report_4) -> {
        ReportDialogs.submitReport(activity, 40, targetId, sourceId)
      }
      MyApp.instance.getResString(R.string.report_5) ->{
        ReportDialogs.submitReport(activity, 50, targetId, sourceId)
      }
      MyApp.instance.getResString(R.string.report_6) ->{
        ReportDialogs.submitReport(activity, 60, targetId, sourceId)
      }
      // Cancel, or any title matching no reason, submits nothing.
      MyApp.instance.getResString(R.string.cancel) -> {
      }
    }
  }
}
