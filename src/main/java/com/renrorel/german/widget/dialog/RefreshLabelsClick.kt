package com.renrorel.german.widget.dialog

import android.view.View

/**
 * Click listener that asks the dialog to refresh labels for its current label target.
 */
internal class RefreshLabelsClick(private val observer: PopupMenuObserver) : View.OnClickListener {
  override fun onClick(view: View) {
    observer.dialog.refreshLabels(observer.dialog.labelTarget)
  }

}
