/*
 * Keeps string types by string key in an observable map; put overwrites any earlier type for the
 * same key.
 */
package com.renrorel.german

import com.renrorel.german.utils.observable.ObservableMap
import io.reactivex.Observable

object TypeStore {
    private val map = ObservableMap<String, String>()

    private val changes = Observable.create<String> { emitter ->
        emitter.setCancellable {
            map.clearOnChange()
        }

        map.setOnChange {
            emitter.onNext(it)
        }
    }.share()

    fun put(key: String, type: String) {
        map[key] = type
    }
}
