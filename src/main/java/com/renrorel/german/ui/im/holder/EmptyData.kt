/*
 * Description of an empty page, kept from shrinking: icon and text resource ids plus an optional
 * icon size.
 */
package com.renrorel.german.ui.im.holder

import androidx.annotation.Keep

@Keep
data class EmptyData(
    val icon: Int,
    val iconWidth: Int = 0,
    val iconHeight: Int = 0,
    val text: Int
)
