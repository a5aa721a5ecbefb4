/*
 * An AskDialog preset with the edit-partition title and the go-update text. Its sure callback runs
 * the update listener and then onUpdated, skipping either one if it is unset.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string

/**
 * Shown when a topic has come back from the area list (RequestCodes.areaUpdate): asks whether the
 * space's area should be updated; the sure button runs the update listener, then the onUpdated
 * callback, so the caller can reload.
 */
class AreaUpdateDialog : AskDialog() {

    companion object {
        fun newInstance(): AreaUpdateDialog {
            return AreaUpdateDialog()
        }
    }

    /** The space the area belongs to. */
    var identifier: String = ""

    private var onUpdateListener: (() -> Unit)? = null
    private var onUpdated: (() -> Unit)? = null

    init {
        title = MyApp.instance.string(R.string.edit_partition)
        sureText = MyApp.instance.string(R.string.go_update)
        // The lambdas are read when the button is pressed, so setters called after construction
        // still take effect.
        sureCallback = {
            onUpdateListener?.invoke()
            onUpdated?.invoke()
        }
    }

    /**
     * The JvmName keeps this function from clashing on the JVM with the identifier property's own
     * setter.
     */
    @JvmName("applyIdentifier")
    fun setIdentifier(identifier: String) {
        this.identifier = identifier
    }

    fun setOnUpdateListener(listener: () -> Unit) {
        onUpdateListener = listener
    }

    fun setOnUpdated(callback: () -> Unit) {
        onUpdated = callback
    }
}
