/*
 * Describes a menu entry with an optional icon, a text and a badge string that can change later.
 * By default it has no icon, empty text and an empty badge.
 */
package com.renrorel.german.model

class MenuItem2(
    @get:JvmName("icon") val icon: Int? = null,
    @get:JvmName("text") val text: String = "",
    @get:JvmName("badge") @set:JvmName("badge") var badge: String = "",
    private val isEnable: Boolean = true) {

    fun getIcon(): Int? {
        return icon
    }

    /**
     * This method and the renamed property setter both write the same badge field.
     */
    fun setBadge(badge: String) {
        this.badge = badge
    }

    fun getText(): String {
        return text
    }

    fun getBadge(): String {
        return badge
    }

}
