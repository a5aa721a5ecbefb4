/*
 * Edit text that records each watcher added through addTextChangedListener, so
 * removeAllTextWatchers can detach them in one call; single removals keep the record in step.
 */
package com.renrorel.german.widget

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that keeps the watchers added to it, so a recycled row can drop the previous item's
 * watchers with [removeAllTextWatchers] before it adds its own.
 */
class WatcherListEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    /**
     * Nullable and built on demand, because an add from the super constructor runs before this
     * field is initialised.
     */
    private var watchers: MutableList<TextWatcher>? = null

    override fun addTextChangedListener(watcher: TextWatcher) {
        // A watcher the super class adds while it is built is forgotten when this field is set to
        // null after it, so only the callers' watchers are removed below.
        (watchers ?: mutableListOf<TextWatcher>().also { watchers = it }).add(watcher)
        super.addTextChangedListener(watcher)
    }

    override fun removeTextChangedListener(watcher: TextWatcher) {
        // Removing a watcher that is not in the list leaves the list unchanged.
        watchers?.remove(watcher)
        super.removeTextChangedListener(watcher)
    }

    fun removeAllTextWatchers() {
        // Walks a copy and calls super directly, so the overridden remove does not change the list
        // mid-walk; the list is emptied afterwards.
        watchers?.toList()?.forEach { super.removeTextChangedListener(it) }
        watchers?.clear()
    }
}
