/*
 * One highlight match: its start and end offsets in the source text and the text between the tags.
 * Both offsets are -1 unless they are given.
 */
package com.renrorel.german.utils

class FileUtils(key: String = "") {
    var startIndex = -1
        private set
    var endIndex = -1
        private set
    var key: String = key
        private set

    constructor(startIndex: Int, endIndex: Int, key: String) : this(key) {
        this.startIndex = startIndex
        this.endIndex = endIndex
        this.key = key
    }
}
