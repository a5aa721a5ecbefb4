/*
 * A mutable counter for the add cell, readable under two names that share one field.
 */
package com.renrorel.german.ui.common.photopicker.data

/**
 * The "add" cell at the end of an editor's image list; count is how many items stand before it
 * (labelCount is the same number).
 */
class AddLabelModel(var count: Int) {
    /**
     * Reads and writes go through count, so the two names never differ.
     */
    var labelCount: Int
        get() = count
        set(value) {
            count = value
        }
}
