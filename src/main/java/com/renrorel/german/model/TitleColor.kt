/*
 * Pairs a title that can change with an optional colour. setTitle and the renamed setter write the
 * same field.
 */
package com.renrorel.german.model

class TitleColor(@get:JvmName("title") @set:JvmName("title") var title: String,
                 @get:JvmName("color") val color: Int? = null) {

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
