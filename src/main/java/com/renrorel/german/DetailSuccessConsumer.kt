/*
 * A shared Void? consumer for detail calls whose accept ignores the value it receives.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

internal class DetailSuccessConsumer<T: Void?> : Consumer<Void?> {
    companion object {
        val instance = DetailSuccessConsumer<Void?>()
    }

    override fun accept(t: Void?) {
    }
}
