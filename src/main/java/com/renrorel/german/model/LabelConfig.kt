/*
 * Bundles a Label with display settings: an edit flag, a text colour, an optional colour, and
 * private enable and add flags that are read only through isEnabled and isAdd. Defaults are not
 * editing, text colour 0, enabled, not adding and no colour.
 */
package com.renrorel.german.model

/**
 * Each JvmName rename keeps the property getter from clashing with the explicit get method of the
 * same name.
 */
class LabelConfig(
    @get:JvmName("label") val label: Label,
    @get:JvmName("editStatus") val editStatus: Boolean = false,
    @get:JvmName("textColor") val textColor: Int = 0,
    private val enable: Boolean = true,
    private val add: Boolean = false,
    @get:JvmName("color") val color: Int? = null) {

    fun getLabel(): Label {
        return label
    }

    fun getEditStatus(): Boolean {
        return editStatus
    }

    fun getTextColor(): Int {
        return textColor
    }

    fun isEnabled(): Boolean {
        return enable
    }

    fun isAdd(): Boolean {
        return add
    }

    fun getColor(): Int? {
        return color
    }

}
