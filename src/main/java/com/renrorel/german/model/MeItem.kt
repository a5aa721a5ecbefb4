/*
 * Row data with an Int icon, a name, an optional count and display flags; only visible,
 * newNumStyle and desc can change after creation.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class MeItem(
    val icon: Int,
    val name: String,
    val num: Int? = null,
    val newVersion: Boolean = false,
    var visible: Boolean = true,
    var newNumStyle: Boolean = false,
    var desc: String? = null,
    val showDivision: Boolean = false,
    val showUnreadDot: Boolean = false,
    val showLoading: Boolean = false
)
