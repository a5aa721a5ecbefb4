/*
 * Fills and shows the more-topic popup each time the observed menu builder changes. It sizes menu
 * items from the screen width, loads both item lists into the dialog's adapters, seeds label state
 * from the dialog's label target, and wires the label menu plus the close, reset and refresh
 * buttons. Last, it dims the window and shows the popup at the bottom of the activity, using the
 * shared timestamp in MoreTopicDialog to drop repeat shows within a second.
 */
package com.renrorel.german.widget.dialog

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.FlowViewHolder

internal class PopupMenuObserver(val dialog: MoreTopicDialog,
    private val recyclerView1: RecyclerView, private val line1: View,
    private val visibleFlag: Boolean, private val recyclerView3: RecyclerView,
    private val closeView: TextView, private val resetView: ImageView,
    private val refreshView: TextView) : Observer<MoreTopicDialog.TopicMenuBuilder> {
  override fun onChanged(menuBuilder: MoreTopicDialog.TopicMenuBuilder) {
    showPopup(menuBuilder)
  }

  fun showPopup(menuBuilder: MoreTopicDialog.TopicMenuBuilder) {
    // An empty permission row hides its list and divider; nothing here makes them visible again.
    if (menuBuilder.permissionItems.isEmpty()) {
      recyclerView1.visibility = View.GONE
      line1.visibility = View.GONE
    }
    // Five items fit across, or 5.5 so a sixth peeks out when either list has more than five. If
    // 13 dp is 39 px on a 1080 px screen, width is (1080 - 39) / 5 ≈ 208 px, or ≈ 189 px with 5.5.
    val width = if (menuBuilder.permissionItems.size <= 5 && menuBuilder.favoriteItems.size <= 5) {
      (getScreenWidth(dialog.context) - dp2px(dialog.context, 13.0f)) / 5.0F
    } else {
      (getScreenWidth(dialog.context) - dp2px(dialog.context, 13.0f)) / 5.5F
    }
    dialog.getCurrentLabelAdapter().loadData(menuBuilder.permissionItems.map { MoreTopicDialog.MoreTopicItem(it, width, dialog.isLabelVisible(it, visibleFlag)) })
    dialog.getRecommendLabelAdapter().loadData(menuBuilder.favoriteItems.map { MoreTopicDialog.MoreTopicItem(it, width, dialog.isLabelVisible(it, visibleFlag)) })
    dialog.setCurrentLabelsFromTopic(dialog.labelTarget)
    dialog.loadCoterieLabels(dialog.labelTarget)
    dialog.getMenuAdapter().run {
      this.userSoleRegister()
      register(FlowViewHolder::class.java, LabelMenuAdapter(this, this@PopupMenuObserver))
      register(CoterieSettingTitleHolder::class.java)
      this.attachTo(recyclerView3)
    }

    closeView.setOnClickListener(DismissPopupClick(this))
    resetView.setOnClickListener(RestoreLabelsClick(this))
    refreshView.setOnClickListener(RefreshLabelsClick(this))

    try {
      // Ignore repeated show requests within one second.
      if (MoreTopicDialog.lastUpdateTime != 0L && System.currentTimeMillis() - MoreTopicDialog.lastUpdateTime < 1000) {
        return
      }
      dialog.setWindowAlpha(0.5f)
      MoreTopicDialog.lastUpdateTime = System.currentTimeMillis()
      dialog.getPopupWindow().showAtLocation(
          (dialog.context as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
    } catch (e: Exception) {
      // On failure the timestamp is cleared so the next request is not throttled, and the dimming
      // is undone.
      MoreTopicDialog.lastUpdateTime = 0L
      dialog.setWindowAlpha(1f)
    }
  }
}
