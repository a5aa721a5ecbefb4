/*
 * Holds layout settings for one view: width, height, four margins, gravity, visibility and colour,
 * each private behind a getter and a setter. Every setter except setVisible returns the same
 * instance, so calls can be chained, as in ViewStyle().setWidth(10).setMarginTop(4). The defaults
 * are zero size and zero margins, centred gravity, visible and the accent colour.
 */
package com.renrorel.german.model

import android.view.Gravity
import com.renrorel.german.R
import com.renrorel.german.extension.color

class ViewStyle {

    /**
     * Width, height and all four margins start at 0 until a setter changes them.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var marginTop: Int = 0
    private var marginEnd: Int = 0
    private var marginStart: Int = 0
    private var marginBottom: Int = 0
    /**
     * Content stays centred unless setGravity replaces this with another Gravity value.
     */
    private var gravity: Int = Gravity.CENTER
    private var visible: Boolean = true
    /**
     * The default colour is resolved through color when each instance is built, so that call
     * must already work wherever a ViewStyle is created.
     */
    private var color: Int = color(R.color.colorAccent)

    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }

    fun getMarginTop(): Int {
        return marginTop
    }

    fun getMarginEnd(): Int {
        return marginEnd
    }

    fun getGravity(): Int {
        return gravity
    }


    fun getMarginStart(): Int {
        return marginStart
    }

    fun getMarginBottom(): Int {
        return marginBottom
    }

    /**
     * This setter returns Unit, so it cannot sit inside a chain of setters and has to be called on
     * its own.
     */
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isVisible(): Boolean {
        return this.visible
    }

    fun getColor(): Int {
        return color
    }

    /**
     * Each chained setter changes this object in place and returns it, so a ViewStyle shared by
     * several views passes every change to all of them.
     */
    fun setWidth(width: Int): ViewStyle {
        this.width = width
        return this
    }

    fun setColor(color: Int): ViewStyle {
        this.color = color
        return this
    }

    fun setHeight(height: Int): ViewStyle {
        this.height = height
        return this
    }

    fun setMarginStart(marginStart: Int): ViewStyle {
        this.marginStart = marginStart
        return this
    }

    fun setMarginBottom(marginBottom: Int): ViewStyle {
        this.marginBottom = marginBottom
        return this
    }

    fun setMarginTop(marginTop: Int): ViewStyle {
        this.marginTop = marginTop
        return this
    }

    fun setMarginEnd(marginEnd: Int): ViewStyle {
        this.marginEnd = marginEnd
        return this
    }

    fun setGravity(gravity: Int): ViewStyle {
        this.gravity = gravity
        return this
    }


}
