/*
 * Each function forwards to the Context extension of the same name with the same id or value, so
 * the results, dp2px's rounding included, are the extension's own.
 */
package com.renrorel.german.extension

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

/*
 * The context helpers in the form many callers write them, with the context as the first argument.
 */

fun string(context: Context, @StringRes id: Int): String = context.string(id)

fun color(context: Context, @ColorRes id: Int): Int = context.color(id)

fun svgDrawable(context: Context, @RawRes id: Int): Drawable = context.svgDrawable(id)

fun dimen(context: Context, @DimenRes id: Int): Int = context.dimen(id)

fun dp2px(context: Context, dp: Float): Int = context.dp2px(dp)
