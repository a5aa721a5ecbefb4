/*
 * Property-style wrappers that call the model functions. They let the diff callbacks read a
 * notice's title and read state, and a goods item's coupon flag.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.isRead
import com.renrorel.german.model.title
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.hasCoupon

/*
 * Property forms of the notification and goods helpers the diff callbacks compare.
 */

internal val NewNotify.title: String get() = title()

internal val NewNotify.isRead: Boolean get() = isRead()

internal val GoodsInfo.hasCoupon: Boolean get() = hasCoupon()
