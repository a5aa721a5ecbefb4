/*
 * Stores values of any type by string key and lets callers observe one key, receiving the value
 * read from the map after each change to that key.
 */
package com.renrorel.german

import com.renrorel.german.utils.observable.ObservableMap
import io.reactivex.Observable

object KeyValueStore {
    private val map = ObservableMap<String, Any>()

    // Emits the key of every entry that changes in the map
    private val changes = Observable.create<String> { emitter ->
        emitter.setCancellable {
            map.clearOnChange()
        }

        map.setOnChange {
            emitter.onNext(it)
        }
    }.share()

    fun <T> observe(key: String): Observable<T> {
        // Emits only for later changes, not the current value.
        return changes.filter { it == key }.map {
            map[key] as T
        }
    }

    fun put(key: String, value: Any) {
        map[key] = value
    }
}
