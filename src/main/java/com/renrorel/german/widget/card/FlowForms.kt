/*
 * Extension aliases that map the names the label-flow and goods rows call onto existing members.
 * selectedLabels returns MoreTopicDialog's shared currentLabels list itself, so changes made
 * through it change that list.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.model.Label
import com.renrorel.german.widget.RMBView
import com.renrorel.german.widget.dialog.MoreTopicDialog

/*
 * Names the label-flow and goods rows use for members declared under other names.
 */

/** The labels the flow row shows. */
internal val LabelConfig.labels: List<Label> get() = datas

/** The label panel's chosen labels (its working copy of the topic's labels). */
internal val MoreTopicDialog.Companion.selectedLabels: MutableList<Label> get() = currentLabels

/**
 * Coupon visibility and price colour are passed straight to RMBView's own setter and property.
 */
internal fun RMBView.setShowCoupon(show: Boolean) = setCouponShown(show)

internal fun RMBView.setPriceColor(color: Int) {
    priceColor = color
}
