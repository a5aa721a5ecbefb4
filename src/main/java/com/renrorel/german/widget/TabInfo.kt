/*
 * Holds one tab's title, optional icon id and a changeable subtitle.
 */
package com.renrorel.german.widget

data class TabInfo(
        val title: String,
        val icon: Int? = null,
        var subTitle: String? = null
)
