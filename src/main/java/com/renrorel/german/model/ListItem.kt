/*
 * Holds one list entry as an index, a text and a ListType, all fixed at construction.
 */
package com.renrorel.german.model

class ListItem(
    @get:JvmName("index") val index: Int,
    @get:JvmName("text") val text: String,
    @get:JvmName("type") val type: ListType) {

    fun getIndex(): Int {
        return index
    }

    fun getText(): String {
        return text
    }

    fun getType(): ListType {
        return type
    }

}
