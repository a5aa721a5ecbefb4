/*
 * Small helpers for List bounds and first/last access, plus a label that joins one or two
 * Condition names.
 */
package com.renrorel.german.extension

import com.renrorel.german.ui.im.event.Condition

/**
 * Each bound is clamped on its own side only: with size 5, (-2, 9) becomes subList(0, 5).
 */
fun <T> List<T>.subListSafe(from: Int, to: Int): List<T> = subList(if (from < 0) 0 else from, if (to > size) size else to)

fun <T> List<T>.safeLast(): T? {
    if (isEmpty()) return null
    return last()
}

fun <T> List<T>.safeFirst(): T? {
    if (isEmpty()) return null
    return first()
}

/**
 * Exactly one or two conditions produce a label, joined by "并且". An empty list or a list of three
 * or more gives "".
 */
fun List<Condition>.getName():String{
    var conditName = ""
    if (size == 1) {
        conditName = this[0].conditName
    } else if (size == 2) {
        conditName = "${this[0].conditName} 并且 ${this[1].conditName}"
    }
    return conditName
}
