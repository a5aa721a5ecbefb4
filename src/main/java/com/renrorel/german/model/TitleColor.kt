package com.renrorel.german.model

/**
 * The title can be replaced later, while a null colour means no colour was given.
 */
class TitleColor(private var title: String,
                 private val color: Int? = null) {

    fun getTitle(): String {
        return title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getColor(): Int? {
        return color
    }
}
