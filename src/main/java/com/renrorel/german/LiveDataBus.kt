/*
 * Keeps one shared MutableLiveData per string key, created on the first getLiveData call for that
 * key. post only reaches keys already created, so a value posted earlier is dropped; after remove,
 * the next getLiveData creates a fresh instance.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData

object LiveDataBus {

    private val liveDataMap = HashMap<String, MutableLiveData<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getLiveData(key: String): MutableLiveData<T> {
        if (!liveDataMap.containsKey(key)) {
            liveDataMap[key] = MutableLiveData()
        }
        // The cast is unchecked, so every caller of a key must use the same type argument.
        return liveDataMap[key]!! as MutableLiveData<T>
    }

    fun post(key: String, value: Any) {
        liveDataMap[key]?.postValue(value)
    }

    fun remove(key: String) {
        liveDataMap.remove(key)
    }
}
