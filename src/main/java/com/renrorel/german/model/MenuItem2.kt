package com.renrorel.german.model

/**
 * Only the badge can change after construction; isEnable is stored but has no getter here.
 */
class MenuItem2(
    private val icon: Int? = null,
    private val text: String = "",
    private var badge: String = "",
    private val isEnable: Boolean = true) {

    fun getIcon(): Int? {
        return icon
    }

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
