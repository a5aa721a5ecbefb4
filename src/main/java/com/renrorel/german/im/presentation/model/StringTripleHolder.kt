/*
 * Mutable holder grouping three string values, each settable on its own.
 */
package com.renrorel.german.im.presentation.model

class StringTripleHolder {
    var firstValue: String = ""
    var secondValue: String = ""
    var thirdValue: String = ""
}
