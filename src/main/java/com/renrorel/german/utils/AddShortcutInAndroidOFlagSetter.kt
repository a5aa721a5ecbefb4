/*
 * When invoked, marks SessionStore.shortcut true, same as AddShortcutFlagSetter.
 */
package com.renrorel.german.utils

import com.renrorel.german.store.SessionStore

object AddShortcutInAndroidOFlagSetter : () -> Unit {
    override fun invoke() {
        SessionStore.shortcut = true
    }
}
