/*
 * Empty Application subclass that other application classes can extend.
 */
package com.renrorel.german.common

import android.app.Application

open class CommonApplication : Application() {
}
