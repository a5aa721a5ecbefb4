/*
 * Extension properties give the spacing of the editor's blocks, each worked out again on every
 * read from the view's context through dp2px, so there is no cached or shared state. The @JvmName
 * functions, the plain functions and the video block's names all return these same five values, so
 * changing a number in one getter reaches every form at once. The file also wraps Glide's load and
 * transform, and the parsed page's image getter, under the names the blocks call.
 */
package com.renrorel.german.ui.editor.main

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Transformation
import com.renrorel.german.api.http.UrlParseResponse
import androidx.annotation.DrawableRes
import com.renrorel.german.extension.dp2px

/*
 * The margins the rich editor's media blocks use: the normal ones, and the ones of order (drag)
 * mode, where the block's content gets the drag shadow (a nine-patch with its own inset). Blocks
 * read them in several forms (property, getter, static call), all given here.
 */

/** Horizontal margin of a block's content in normal mode. */
val View.defaultLrMargin: Int
    get() = context.dp2px(16f)

/** Horizontal margin of a block's content in order mode (inside the drag shadow). */
val View.lrMargin: Int
    get() = context.dp2px(10f)

/** Top margin of a block's content in order mode: the drag shadow's top inset. */
val View.ninePatchTopMargin: Int
    get() = context.dp2px(6f)

/** Top margin of a block's content in normal mode. */
val View.margin12: Int
    get() = context.dp2px(12f)

/** Padding of a block's content inside the drag shadow. */
val View.padding12: Int
    get() = context.dp2px(12f)

/**
 * On the JVM, the property getter above, this receiver function and the plain function below would
 * each be a static getDefaultLrMargin(View), so each one gets its own name; Kotlin callers still
 * use the source names.
 */
@JvmName("defaultLrMarginOf")
fun View.getDefaultLrMargin(): Int = defaultLrMargin

@JvmName("lrMarginOf")
fun View.getLrMargin(): Int = lrMargin

@JvmName("ninePatchTopMarginOf")
fun View.getNinePatchTopMargin(): Int = ninePatchTopMargin

@JvmName("padding12Of")
fun View.getPadding12(): Int = padding12

@JvmName("margin12Of")
fun View.getMargin12(): Int = margin12

/**
 * The plain forms take the view as an argument instead of a receiver and read the same properties,
 * so Java callers can pass any view of the block.
 */
@JvmName("defaultLrMarginFor")
fun getDefaultLrMargin(view: View): Int = view.defaultLrMargin

@JvmName("lrMarginFor")
fun getLrMargin(view: View): Int = view.lrMargin

@JvmName("ninePatchTopMarginFor")
fun getNinePatchTopMargin(view: View): Int = view.ninePatchTopMargin

@JvmName("padding12For")
fun getPadding12(view: View): Int = view.padding12

@JvmName("margin12For")
fun getMargin12(view: View): Int = view.margin12

/** The video block's names for the same margins. */
fun View.normalTopMargin(): Int = margin12

/**
 * Normal mode pairs margin12 on top with defaultLrMargin at the sides; drag mode pairs
 * ninePatchTopMargin with lrMargin.
 */
fun View.normalHorizontalMargin(): Int = defaultLrMargin

fun View.dragHorizontalMargin(): Int = lrMargin

fun View.dragTopMargin(): Int = ninePatchTopMargin

/** A drawable of the app (vector or bitmap), as the blocks' drag handles load it. */
fun View.loadDrawable(@DrawableRes id: Int): Drawable = getDrawable(id)

/** The blocks' receiver forms of hideDragIcons / showDragIcons: [this] is the editor's column. */
fun ViewGroup.hideDragIcons(view: View) = com.renrorel.german.ui.editor.main.hideDragIcons(this, view)

fun ViewGroup.showDragIcons() = com.renrorel.german.ui.editor.main.showDragIcons(this)

/** The web-video block's names for Glide's load / transform. */
internal fun RequestManager.loadUrl(url: String?): RequestBuilder<Drawable> = load(url)

/**
 * The builder Glide returns is passed back unchanged, so calls chain as they would with transform
 * itself.
 */
internal fun <T> RequestBuilder<T>.setTransFormToGlideTransform(transformation: Transformation<Bitmap>): RequestBuilder<T> =
    transform(transformation)

/** The link block reads the parsed page's picture as `imageUrl`. */
internal val UrlParseResponse.imageUrl: String?
    get() = getImageUrl()
