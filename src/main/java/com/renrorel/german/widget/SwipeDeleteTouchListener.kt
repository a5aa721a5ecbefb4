/*
 * Lets RecyclerView rows that are SwipeDeleteLayout be dragged left to reveal action views, and
 * turns a tapped action past the first into a confirm state. On ACTION_DOWN, onInterceptTouchEvent
 * picks the row under the finger, measures its action children and closes a different row that was
 * left scrolled. Taps on an already scrolled row are resolved there from where the finger lands.
 * Once a horizontal drag passes the touch slop, interception turns on and onTouchEvent scrolls the
 * row while offsetting the trailing actions. On release, settleLayout snaps the row open or closed
 * through animateOpen, openLayout and closeLayout, using gesture state kept in fields between
 * events.
 */
package com.renrorel.german.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import kotlin.math.abs

class SwipeDeleteTouchListener : RecyclerView.OnItemTouchListener {
    /**
     * Distance in pixels the finger must travel before movement counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(MyApp.instance).scaledTouchSlop

    /**
     * previousLayout is the row touched in the last gesture and currentLayout the one under the
     * finger now; comparing them tells a tap on the same row from a new one.
     */
    private var previousLayout: ViewGroup? = null
    private var currentLayout: ViewGroup? = null

    private var isSwiping = false
    private var startScrollX = 0
    /**
     * Captured once, from child 2's width the first time it is seen visible; closeLayout restores
     * action views to this width.
     */
    private var actionWidth = 0
    /**
     * Scroll distance at which every action child is revealed, rebuilt on each ACTION_DOWN.
     */
    private var totalWidth = 0f
    private var isVerticalScroll = false
    private var wasOpen = false
    /**
     * Set when a tap closed the row; the rest of that gesture is then swallowed.
     */
    private var closingOnTap = false
    private var isOpening = false
    private var touchDownTime = 0L

    /**
     * True only while the row is in the confirm state set up by openLayout, not merely scrolled
     * open.
     */
    private var isOpen = false

    private val animDuration = 200L

    private var startPoint = PointF(0f, 0f)

    private val confirmText = string(MyApp.instance, R.string.confirm)

    /**
     * View tag key under which each action's original text is kept while the confirm prefix is
     * shown.
     */
    private val textTagId = R.id.default_text_id

    /**
     * Returning true makes RecyclerView send the rest of the gesture to onTouchEvent and cancel it
     * for the row's children.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownTime = System.currentTimeMillis()
                isVerticalScroll = false
                isSwiping = false
                isOpening = false
                // The row closed by the last tap is forgotten, so it is not treated as still open.
                if (closingOnTap) {
                    previousLayout = null
                    closingOnTap = false
                }
                wasOpen = isOpen
                // Indexed assignment calls PointF.set(x, y), recording where the gesture began.
                startPoint[ev.x] = ev.y
                previousLayout = currentLayout
                currentLayout = rv.findChildViewUnder(ev.x, ev.y) as? ViewGroup
                if (currentLayout !is SwipeDeleteLayout) {
                    currentLayout = null
                }
                val currentLayout = currentLayout ?: return false
                startScrollX = currentLayout.scrollX
                totalWidth = 0f
                // Child 0 is the row content, so only action children are summed. Example: visible
                // actions 80 and 120 wide, with zero margin and padding, give totalWidth 200.
                for (i in 1 until currentLayout.childCount) {
                    val childAt = currentLayout.getChildAt(i)
                    if (childAt.visibility == View.GONE) continue
                    if (i == 2 && actionWidth == 0) actionWidth = childAt.width
                    val layoutParams =
                        childAt.layoutParams as ViewGroup.MarginLayoutParams
                    totalWidth +=
                        (childAt.width + layoutParams.leftMargin - childAt.paddingRight).toFloat()
                }
                // Touching another row closes the old one. The flags were all just reset, so this
                // returns false and the new row gets the down event normally.
                if (previousLayout != null && previousLayout != currentLayout) {
                    settleLayout(previousLayout!!)
                    previousLayout = null
                    isOpen = false
                    wasOpen = false
                    return isSwiping || closingOnTap || isOpening
                }
                // scrollX + ev.x places the touch in the row's content, where anything beyond
                // width lies on the actions. Example: width 1000, scrollX 200, first action 80. At
                // ev.x 900 the sum is 1100, past 1080, so a later action opens the confirm state.
                // At ev.x 700 the sum is 900, on the content, so the row closes. Between 1000 and
                // 1080 the first action gets the touch uninterrupted.
                if (previousLayout == currentLayout && currentLayout.scrollX != 0 && currentLayout.childCount > 1) {
                    val width = currentLayout.width
                    val pre = currentLayout.getChildAt(1)
                    val state = if (pre.visibility == View.GONE) 0 else pre.width - pre.paddingRight
                    if (currentLayout.scrollX + ev.x > width + state) {
                        if (!isOpen) {
                            isOpening = true
                            openLayout(currentLayout)
                            return true
                        }
                        return isSwiping || closingOnTap || isOpening
                    } else if (currentLayout.scrollX + ev.x < width) {
                        settleLayout(currentLayout)
                        closingOnTap = true
                        return true
                    }
                }
                return isSwiping || closingOnTap || isOpening
            }
            // Reached when no drag was intercepted, which in practice means a tap. A tap that
            // already closed the row is consumed here.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (closingOnTap) return true
                val currentLayout = currentLayout ?: return false
                var settle = false
                if (currentLayout.scrollX != 0) {
                    val width = currentLayout.width
                    // A quick release with no drag counts as a tap on whichever region it landed
                    // in.
                    if (System.currentTimeMillis() - touchDownTime < ViewConfiguration.getTapTimeout()
                        && !isSwiping && currentLayout.childCount > 1
                    ) {
                        val pre = currentLayout.getChildAt(1)
                        val offset =
                            if (pre.visibility == View.GONE) 0 else pre.width - pre.paddingRight
                        if (currentLayout.scrollX + ev.x > width + offset) {
                            if (!isOpen) {
                                openLayout(currentLayout)
                                return true
                            }
                            // In the confirm state, a second tap on a later action closes the row
                            // only if it was already in that state when this gesture began.
                            settle = wasOpen
                        } else if (currentLayout.scrollX + ev.x > width) {
                            if (!isOpen) {
                                // Tapping the first action on a closed row closes the row, using
                                // the default wasOpen of true; the child still receives the click.
                                settleLayout(currentLayout)
                            } else {
                                settle = wasOpen
                            }
                        } else {
                            settle = true
                        }
                    } else {
                        settle = true
                    }
                } else {
                    settle = true
                }
                if (settle) {
                    // Passing isOpen makes a confirm-state row close, while any other row snaps to
                    // whichever side is nearer.
                    settleLayout(currentLayout, isOpen)
                }
                return isSwiping || closingOnTap || isOpening
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves only classify direction here; once isSwiping is set, the next intercept
                // call returns true.
                detectScrollDirection(ev)
            }
        }
        return isSwiping || closingOnTap || isOpening
    }

    override fun onTouchEvent(rv: RecyclerView, ev: MotionEvent) {
        // Gestures already decided by a tap in onInterceptTouchEvent take no further part.
        if (closingOnTap || isOpening) return
        val currentLayout = currentLayout ?: return
        when (ev.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                var settle = false
                if (currentLayout.scrollX != 0) {
                    val width = currentLayout.width
                    if (System.currentTimeMillis() - touchDownTime < ViewConfiguration.getTapTimeout()
                        && !isSwiping && currentLayout.childCount > 1
                    ) {
                        val pre = currentLayout.getChildAt(1)
                        val offset =
                            if (pre.visibility == View.GONE) 0 else pre.width - pre.paddingRight
                        if (currentLayout.scrollX + ev.x > width + offset) {
                            if (!isOpen) {
                                openLayout(currentLayout)
                                return
                            }
                            settle = wasOpen
                        } else if (currentLayout.scrollX + ev.x > width) {
                            if (!isOpen) {
                                settleLayout(currentLayout)
                            } else {
                                settle = wasOpen
                            }
                        } else {
                            settle = true
                        }
                    } else {
                        settle = true
                    }
                } else {
                    settle = true
                }
                if (settle) {
                    settleLayout(currentLayout, isOpen)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // A row in the confirm state does not follow the finger.
                if (isOpen) return
                // Leftward travel plus the scroll at touch-down gives the new scroll, floored at
                // 0.
                val scrollPos = startPoint.x - ev.x
                var delta = scrollPos + startScrollX
                if (delta < 0) delta = 0f
                var justFirst = false
                // Each trailing action is shifted right by its predecessor's visible width times
                // this fraction. Example: delta 100 and totalWidth 200 give 0.5, so a predecessor
                // 80 wide yields a 40 offset.
                val showRatio = delta / totalWidth
                val childCount = currentLayout.childCount
                if (childCount > 2) {
                    for (i in 2 until childCount) {
                        val previous = currentLayout.getChildAt(i - 1)
                        val offset =
                            if (previous.visibility == View.GONE) {
                                justFirst = true
                                0f
                            } else (previous.width - previous.paddingRight) * showRatio
                        val current = currentLayout.getChildAt(i)
                        current.translationX = offset
                    }
                }
                // If any preceding action is GONE, the row scrolls only half the finger travel.
                currentLayout.scrollTo(if (justFirst) delta.toInt() / 2 else delta.toInt(), 0)
            }
        }
    }

    /**
     * Child requests to stop interception are ignored.
     */
    override fun onRequestDisallowInterceptTouchEvent(b: Boolean) {}

    private fun detectScrollDirection(ev: MotionEvent) {
        if (isVerticalScroll) return
        val dx = abs(startPoint.x - ev.x)
        val dy = abs(startPoint.y - ev.y)
        // Vertical is checked first and latched, so when both axes pass the slop, the larger
        // vertical move wins. Example: slop 16, dx 20 and dy 30 mark the gesture as vertical.
        if (dy > touchSlop && dy > dx) {
            isVerticalScroll = true
            return
        }
        if (dx > touchSlop) {
            isSwiping = true
        }
    }

    private fun settleLayout(currentLayout: ViewGroup, wasOpen: Boolean = true) {
        // A row with content and at most one action jumps straight back to 0 without animation.
        if (currentLayout.childCount <= 2) {
            currentLayout.scrollTo(0, 0)
            return
        } else {
            if (wasOpen)
                closeLayout(currentLayout)
            else {
                // A row past half the reveal snaps open. Example: totalWidth 200 and scrollX 120
                // animate open.
                if (currentLayout.scrollX > totalWidth / 2)
                    animateOpen(currentLayout)
                else
                    closeLayout(currentLayout)
            }
        }
    }

    private fun openLayout(currentLayout: ViewGroup, isOpen: Boolean = true) {
        this.isOpen = true
        // Jumps straight to the fully revealed scroll before the action views animate.
        if (currentLayout.scrollX != totalWidth.toInt()) currentLayout.scrollTo(totalWidth.toInt(), 0)
        for (i in 2 until currentLayout.childCount) {
            val pre = currentLayout.getChildAt(i - 1)
            val current = currentLayout.getChildAt(i)
            val width = if (pre.visibility == View.GONE) actionWidth - current.paddingRight else pre.width - pre.paddingRight
            if (current is TextView) {
                // The original text is stored in the tag only once, so opening again does not
                // stack confirm prefixes.
                var text = current.getTag(textTagId) as? String ?: ""
                if (text.isEmpty()) {
                    text = current.text.toString()
                    current.setTag(textTagId, text)
                }
                current.text = "$confirmText$text"
            }
            // Each action slides from its drag offset to 0 while WidthUpdateListener widens it, so
            // it grows to cover the space its predecessor occupied.
            ObjectAnimator.ofFloat(current, "translationX", current.translationX, 0f)
                .setDuration(animDuration).run {
                addUpdateListener(WidthUpdateListener(current, width, pre, this@SwipeDeleteTouchListener, currentLayout))
                start()
            }
        }
    }

    fun closeLayout(viewGroup: ViewGroup) {
        // isOpen is cleared even when the row is already at 0 and no animation runs.
        isOpen = false
        if (viewGroup.scrollX == 0) return
        val animator =
            ObjectAnimator.ofInt(viewGroup, "scrollX", viewGroup.scrollX, 0)
                .setDuration(animDuration)
        animator.interpolator = DecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // After the scroll-back, each action's text, translation and width are reset to the
            // state before opening. The stored tag is kept for the next open.
            override fun onAnimationEnd(animation: Animator) {
                for (i in 2 until viewGroup.childCount) {
                    val current = viewGroup.getChildAt(i)
                    if (current is TextView) {
                        val text = current.getTag(textTagId) as? String ?: ""
                        if (text.isNotEmpty()) current.text = text
                    }
                    val layoutParams = current.layoutParams
                    if (current.translationX != 0f) current.translationX = 0f
                    if (layoutParams.width != actionWidth) {
                        layoutParams.width = actionWidth
                        current.layoutParams = layoutParams
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    /**
     * Scrolls the row fully open without setting isOpen, so actions are revealed but not in the
     * confirm state.
     */
    private fun animateOpen(currentLayout: ViewGroup) {
        val animator =
            ObjectAnimator.ofInt(currentLayout, "scrollX", currentLayout.scrollX, totalWidth.toInt())
                .setDuration(animDuration)
        // The overshoot carries scrollX past totalWidth briefly, so translations in
        // ScrollTranslateListener also exceed their offset before settling.
        animator.interpolator = OvershootInterpolator(3.0f)
        for (i in 2 until currentLayout.childCount) {
            val current = currentLayout.getChildAt(i)
            val pre = currentLayout.getChildAt(i - 1)
            val width = if (pre.visibility == View.GONE) 0 else pre.width - pre.paddingRight
            animator.addUpdateListener(ScrollTranslateListener(current, width, this@SwipeDeleteTouchListener, currentLayout, animator))
        }
        animator.start()
    }

    private class ScrollTranslateListener(private val view: View, private val offset: Int, private val listener: SwipeDeleteTouchListener, private val group: ViewGroup, private val animator: ObjectAnimator) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // Derived from the group's live scrollX rather than the animated fraction, so it
            // matches the drag mapping used in onTouchEvent.
            val value = group.scrollX / listener.totalWidth
            view.translationX = value * offset
        }
    }

    private class WidthUpdateListener(private val view: View, private val offset: Int, private val pre: View, private val listener: SwipeDeleteTouchListener, private val group: ViewGroup) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = view.translationX
            val lp = view.layoutParams
            // This simplifies to offset minus translationX plus actionWidth. Example: offset 80
            // and translation 40 give actionWidth + 40, and the width reaches actionWidth + 80
            // when the translation hits 0.
            lp.width = ((1 - (value / offset)) * offset).toInt() + listener.actionWidth
            view.layoutParams = lp
            // With the predecessor hidden, the row's scroll follows the growing width so the
            // widened action stays fully in view.
            if (pre.visibility == View.GONE) {
                val width = lp.width
                group.scrollX = width - view.paddingRight
            }
        }
    }

}
