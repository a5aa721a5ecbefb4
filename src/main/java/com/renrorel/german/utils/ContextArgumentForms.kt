/*
 * Each function forwards to the Context extension of the same name, passing its arguments through
 * and returning its result.
 */
package com.renrorel.german.utils

import android.content.Context

/*
 * The context helpers in the form many callers write them, with the context as the first argument.
 */

fun screenWidth(context: Context): Int = context.screenWidth()

fun screenHeight(context: Context): Int = context.screenHeight()

fun putString(context: Context, key: String, value: String) = context.putString(key, value)

fun externalImgDir(context: Context): String = context.externalImgDir()
