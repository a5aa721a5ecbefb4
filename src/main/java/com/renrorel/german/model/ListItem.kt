package com.renrorel.german.model

/**
 * Immutable row data: index, text and ListType are fixed at construction.
 */
class ListItem(
    private val index: Int,
    private val text: String,
    private val type: ListType) {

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
