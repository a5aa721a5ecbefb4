/*
 * Orders string keys by integer value, so "2" precedes "10".
 */
package com.renrorel.german.model

class SubjectIdComparator: Comparator<String> {

    override fun compare(p0: String, p1: String): Int {
        return compareValues(p0.toInt(), p1.toInt())
    }
}
