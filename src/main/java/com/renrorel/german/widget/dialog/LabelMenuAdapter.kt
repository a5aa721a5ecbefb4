/*
 * Handles label menu taps: the warning view shows the size-limit toast and stops; other taps
 * rebuild both label sections from shared lists.
 */
package com.renrorel.german.widget.dialog

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.LabelConfig
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class LabelMenuAdapter internal constructor(private val adapter: MoreAdapter,
                                private val observer: PopupMenuObserver) : MoreClickListener() {
  override fun onItemClick(view: View, position: Int) {
    if (view.id == R.id.warning) {
      ToastUtils.showToast(getResString(observer.dialog.context, R.string.max_label_size))
      return
    }
    // Adapter slots 4 and 8 get fresh configs from the static current and recommended labels; only
    // the current set passes true.
    adapter.replaceData(4, LabelConfig(observer.dialog.context, MoreTopicDialog.currentLabels, true))
    adapter.replaceData(8, LabelConfig(observer.dialog.context, MoreTopicDialog.recommendLabels))
  }

}
