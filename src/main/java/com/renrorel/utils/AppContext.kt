/*
 * Top-level accessors for App.instance; both throw until it is assigned.
 */
package com.renrorel.utils

import android.content.Context

fun getAppContext(): Context {
    return App.instance.applicationContext
}

fun getApp(): App {
    return App.instance
}
