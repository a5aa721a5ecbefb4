/*
 * Holds an optional badge number; count stays null when none is given.
 */
package com.renrorel.german.ui.notify

class BadgeCount(badgeCount: Int? = null) {
    val count = badgeCount
}
