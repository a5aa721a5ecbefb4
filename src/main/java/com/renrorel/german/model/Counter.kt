/*
 * Holds a count fixed at zero, readable through getCount.
 */
package com.renrorel.german.model

class Counter {

    /**
     * The JvmName rename stops this getter's JVM name from clashing with getCount below.
     */
    @get:JvmName("count") val count: Int = 0

    fun getCount(): Int {
        return count
    }


}
