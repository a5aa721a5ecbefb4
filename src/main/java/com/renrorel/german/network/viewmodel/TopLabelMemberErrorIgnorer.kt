/*
 * Drops every error from a member lookup, so no callback runs.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object TopLabelMemberErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
