package com.renrorel.german.model

/**
 * Only label is required; colour stays null when not provided, unlike textColor, which defaults to
 * 0.
 */
class LabelConfig(
    private val label: Label,
    private val editStatus: Boolean = false,
    private val textColor: Int = 0,
    private val enable: Boolean = true,
    private val add: Boolean = false,
    private val color: Int? = null) {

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
