/*
 * Holds one shared map; Codes returns that same instance.
 */
package com.renrorel.german.utils.video

object StatusCodeMap {

    @get:JvmName("codes") val codes: MutableMap<String, Int> = mutableMapOf()

    val Codes: MutableMap<String, Int>
    get() = codes

}
