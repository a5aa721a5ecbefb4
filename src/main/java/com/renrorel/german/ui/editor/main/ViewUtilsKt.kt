/*
 * Editor view helpers: a touch hit test, showing and hiding the soft keyboard for whichever view
 * holds focus in a hierarchy, a window-location lookup with a fallback, dp-based spacing values,
 * drawable loading that tries vector drawables first, and toggling drag handles on a container's
 * children. The drag functions work as a pair: hideDragIcons hides the handles of every child
 * except the given view, and showDragIcons makes all handles visible again. Each child type finds
 * its handle under its own id.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px

internal val defaultDuration = 100L

/**
 * MotionEvent x/y are relative to the view that received the event, while left/right/top/bottom
 * are in the parent's coordinates, so the test matches only when the event comes from the parent
 * of view. The comparisons are strict, so a point on an edge counts as outside: with left = 0, x =
 * 0 gives false.
 */
fun isPointInsideView(ev: MotionEvent, view: View): Boolean {
    val x = ev.x + 0
    val y = ev.y + 0
    //point is inside view bounds
    return x > view.left && x < view.right && y > view.top && y < view.bottom
}

/**
 * Focus is searched across the whole hierarchy from rootView, not just this view; with nothing
 * focused no request is made. SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
 */
fun View.showSoft() {
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val focusedView = rootView?.findFocus()
    focusedView?.let {
        imm.showSoftInput(it, InputMethodManager.SHOW_FORCED)
    }
}

fun View.hideSoft() {
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Skips the hide request when the input method is not active.
    if (imm.isActive) {
        rootView?.findFocus()?.let {
            // A view not attached to a window has no token, and hiding needs one.
            if (it.windowToken != null) {
                imm.hideSoftInputFromWindow(rootView.findFocus().windowToken, 0)
            }
        }
    }
}

/**
 * Returns [x, y] in window coordinates. When y is 0, only y is replaced by the top of the global
 * visible rect and x is kept, e.g. (16, 0) with a rect top of 120 becomes (16, 120).
 */
fun getWindowLocation(view: View): IntArray {
    val location = IntArray(2)
    view.getLocationInWindow(location)
    // fall back to the visible rect when the window location reports no top offset
    if (location[1] == 0) {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        location[1] = rect.top
    }

    return location
}

/**
 * These spacing values are converted from dp with the view's context on every read and are not
 * cached.
 */
val View.MARGIN_8: Int
    get() = dp2px(context, 8f)

val View.MARGIN_12: Int
    get() = dp2px(context, 12f)

/**
 * Negative, so applying it as a margin pulls the view up by 4dp.
 */
val View.NINE_PATCH_TOP_MARGIN: Int
    get() = -dp2px(context, 4f)

val View.PADDING: Int
    get() = dp2px(context, 10f)

val View.PADDING_12: Int
    get() = dp2px(context, 12f)

val View.DEFAULT_LR_MARGIN: Int
    get() = dp2px(context, 20f)

val View.LR_MARGIN: Int
    get() = dp2px(context, 10f)

fun View.getDrawable(@DrawableRes id: Int): Drawable {
    // VectorDrawableCompat.create returns null for resources that are not vector drawables, which
    // sends those to Resources.getDrawable.
    return VectorDrawableCompat.create(resources, id, null)
        ?: resources.getDrawable(id)
}

fun hideDragIcons(container: ViewGroup, view: View) {
    // Copies the children into a list before their handles are changed.
    val children = (0 until container.childCount).map { container.getChildAt(it) }
    children.filter { it != view }.forEach {
        // Branches are tried in order, so KBaseView matches only children that fit none of the
        // earlier types; children of other types are left untouched.
        when (it) {
            is KoalaEditTextView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.edit_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaAudioView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.audio_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaVideoView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.video_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaFileView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.file_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaLinkView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.link_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaHtmlVideoView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.html_video_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KoalaImageView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.image_icon_drag)
                dragIcon.visibility = View.GONE
            }
            is KBaseView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.icon_drag)
                dragIcon.visibility = View.GONE
            }
        }
    }
}

fun showDragIcons(container: ViewGroup) {
    val children = (0 until container.childCount).map { container.getChildAt(it) }
    // Unlike hideDragIcons, this excludes no child.
    children.forEach {
        when (it) {
            is KoalaEditTextView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.edit_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaAudioView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.audio_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaVideoView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.video_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaFileView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.file_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaLinkView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.link_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaHtmlVideoView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.html_video_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KoalaImageView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.image_icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
            is KBaseView -> {
                val dragIcon = it.findViewById<AppCompatImageView>(R.id.icon_drag)
                dragIcon.visibility = View.VISIBLE
            }
        }
    }
}
