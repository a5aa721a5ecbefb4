/*
 * Function object that sets SessionStore.shortcut to true when invoked.
 */
package com.renrorel.german.utils

import com.renrorel.german.store.SessionStore

object AddShortcutFlagSetter : () -> Unit {
    override fun invoke() {
        SessionStore.shortcut = true
    }
}
