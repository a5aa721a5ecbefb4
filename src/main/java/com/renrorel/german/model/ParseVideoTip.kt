/*
 * Serializable holder exposing one read-only data string, empty by default.
 */
package com.renrorel.german.model

import java.io.Serializable

class ParseVideoTip: Serializable {
    private var data: String = ""
    fun getData(): String {
        return data
    }
}
