/*
 * Click listener that closes the dialog's popup window, reached through the observer that
 * registered it.
 */
package com.renrorel.german.widget.dialog

import android.view.View

internal class DismissPopupClick(private val observer: PopupMenuObserver) : View.OnClickListener {
  override fun onClick(view: View) {
    observer.dialog.getPopupWindow()
        .dismiss()
  }
}
