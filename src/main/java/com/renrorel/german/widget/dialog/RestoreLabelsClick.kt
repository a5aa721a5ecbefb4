package com.renrorel.german.widget.dialog

import android.view.View

/**
 * Click listener that has the dialog restore its labels via restoreLabels.
 */
internal class RestoreLabelsClick(private val observer: PopupMenuObserver) : View.OnClickListener {
  override fun onClick(view: View) {
    observer.dialog.restoreLabels()
  }
}
