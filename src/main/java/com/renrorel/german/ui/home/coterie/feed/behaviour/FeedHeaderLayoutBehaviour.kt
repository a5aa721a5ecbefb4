/*
 * Positions a view in a CoordinatorLayout against the first AppBarLayout it depends on, so that it
 * sits over that bar's labelLayout and follows the bar's scrolling. At layout time it sets the
 * label's top margin from the view's height, works out the resting top startTop, and places the
 * view there plus totalOffset. Each bar movement shifts the view by the bar's change since the
 * previous callback, clamped so its top stays between -8dp and startTop. Each shift is added to
 * totalOffset so that a later layout keeps the scrolled position.
 */
package com.renrorel.german.ui.home.coterie.feed.behaviour

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.logDebug

class FeedHeaderLayoutBehaviour : CoordinatorLayout.Behavior<View> {

    private var startTop: Int = 0
    /**
     * Holds the bar top seen in the previous change callback, so each callback works with a
     * movement delta and not an absolute position.
     */
    private var lastDependencyTop: Int = 0

    /**
     * Holds the sum of all offsets applied so far. onLayoutChild adds it back, so a new layout
     * pass does not snap the view back to startTop.
     */
    private var totalOffset: Int = 0

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        logDebug("FeedHeaderLayoutBehaviour", "=====layoutDependsOn====")
        return dependency is AppBarLayout
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {

        val dependencies = findDependencyView(parent, child) ?: return super.onLayoutChild(
            parent,
            child,
            layoutDirection
        )
        val labelLayout = dependencies.findViewById<View>(R.id.labelLayout)
        (labelLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
            child.measuredHeight - child.context.dp2px(16f)
        // The view's bottom ends 8dp below the label's top. With a label top of 300px, a view
        // height of 100px and 8dp = 24px, startTop = 300 - 100 + 24 = 224.
        startTop = labelLayout.top - child.measuredHeight + child.context.dp2px(8f)
        logDebug("FeedHeaderLayoutBehaviour", "=====onLayoutChild====mStartTop=${startTop},==realDependencyView.top=${labelLayout.top},===child.measuredHeight=${child.measuredHeight}")

        val layoutParams =
            child.layoutParams as? CoordinatorLayout.LayoutParams ?: return super.onLayoutChild(
                parent,
                child,
                layoutDirection
            )
        child.layout(0, startTop + totalOffset, child.measuredWidth, startTop + totalOffset + child.measuredHeight)
        return true
    }


    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val offset = when {
            // Take 8dp = 24px. With child.top at 10 and a bar move of -50, 10 + 24 - 50 = -16, so
            // offset = -34 and the view stops at top -24.
            child.top + child.context.dp2px(8f) + dependency.top - lastDependencyTop <= 0 -> {
                // 当 dependency.top 向上滑动的距离大于当前child.top上的距离加8时，此时的offset需要置为-(child.top+8)，否则使用dependency.top向上滑动的距离
                -(child.top + child.context.dp2px(8f))
            }
            // With startTop at 224, child.top at 200 and a bar move of +40, 240 >= 224, so offset
            // = 24 and the view lands exactly on startTop.
            child.top + dependency.top - lastDependencyTop >= startTop -> {
                // 当 dependency.top 向下滑动的距离大于初始的mStartTop的距离时，此时的offset需要置为mStart与当前child.top的差值，否则使用dependency.top向上滑动的距离
                startTop - child.top
            }
            // This case is reached only when the view already rests at -8dp and the bar moved down
            // or stayed put, because any upward move matches the first case.
            child.top + child.context.dp2px(8f) == 0 -> {
                // 当 dependency.top 向上滑动的距离大于初始化时的mStartTop时，此时的offset需要置为0，否则使用dependency.top向上滑动的距离
                if (Math.abs(dependency.top) > Math.abs(startTop + child.context.dp2px(8f))) {
                    0
                } else {
                    dependency.top - lastDependencyTop
                }
            }
            else -> {
                dependency.top - lastDependencyTop
            }
        }
        logDebug("FeedHeaderLayoutBehaviour", "=====onDependentViewChanged=====dependency.top=${dependency.top} , mStartTop =${startTop}======== , offset=$offset")
        ViewCompat.offsetTopAndBottom(child, offset)
        totalOffset += offset
        lastDependencyTop = dependency.top
        // This caps the remembered bar top. With startTop at 224 and 8dp = 24, a bar top of -300
        // is stored as -248, and the next delta is measured from -248.
        if (Math.abs(lastDependencyTop) > Math.abs(startTop + child.context.dp2px(8f))) {
            lastDependencyTop =  -Math.abs(startTop + child.context.dp2px(8f))
        }

        return false
    }

    override fun onRequestChildRectangleOnScreen(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        rectangle: Rect,
        immediate: Boolean
    ): Boolean {
        logDebug("FeedHeaderLayoutBehaviour","=====onRequestChildRectangleOnScreen====")
        return super.onRequestChildRectangleOnScreen(coordinatorLayout, child, rectangle, immediate)
    }

    /**
     * Takes the first view that layoutDependsOn accepted, which is an AppBarLayout. It returns
     * null when there is none, and onLayoutChild then falls back to the default layout.
     */
    private fun findDependencyView(layout: CoordinatorLayout, view: View): View? {
        val dependencies = layout.getDependencies(view)
        return if (dependencies.isNotEmpty()) dependencies[0] else null
    }

}
