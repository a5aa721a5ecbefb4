/*
 * Animation that resizes a view's layout height on every frame and requests layout, so surrounding
 * views move with it.
 */
package com.renrorel.german.widget

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class HeightAnimation(private var view: View, private val targetHeight: Int, private var startHeight: Int) :
    Animation() {

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        // This is a linear step; going from 100 to 300, an interpolated time of 0.25 gives 150.
        val newHeight = (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()
        view.layoutParams.height = newHeight
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
