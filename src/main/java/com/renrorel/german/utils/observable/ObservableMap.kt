/*
 * A HashMap that passes the key to one optional listener after each put.
 */
package com.renrorel.german.utils.observable

class ObservableMap<T, K> : HashMap<T, K>() {

    private var onChange: ((key: T) -> Unit)? = null

    override fun put(key: T, value: K): K? {
        val old = super.put(key, value)
        // Runs after storing, so the listener already sees the new value.
        onChange?.invoke(key)
        return old
    }

    /**
     * 设置变更监听器
     */
    fun setOnChange(change: ((key: T) -> Unit)) {
        this.onChange = change
    }

    /**
     * 清除变更监听器
     */
    fun clearOnChange() {
        this.onChange = null
    }
}
