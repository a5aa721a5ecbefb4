/*
 * Swallows every Throwable, so a failed role update calls nothing.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object TopLabelRoleErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
