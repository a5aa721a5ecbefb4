/*
 * Data class carrying avatar, title and subtitle strings plus three flags; equality compares all
 * six fields.
 */
package com.renrorel.german.widget.card

import java.io.Serializable

data class AvatarTitleWithSub(
    val avatar: String,
    val title: String,
    val subTitle: String,
    val priva: Boolean,
    val vip: Boolean,
    val allMember: Boolean
) : Serializable
