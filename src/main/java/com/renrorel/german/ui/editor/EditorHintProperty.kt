/*
 * Delegated String property that copies every assigned value onto the hint of the activity's
 * editor view.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R.id as ViewIds
import com.renrorel.german.R
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class EditorHintProperty(val delegateHolder: Any, value: String, private val activity: EditorPNoteActivity)
    : ObservableProperty<String>(value) {
    /**
     * Runs after each assignment, even when the new value equals the old one, and looks up the
     * view by id each time; the initial value passed to the constructor is never pushed to the
     * view.
     */
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        activity.findViewById<KoalaRichEditorView>(ViewIds.editor).hint = newValue
    }
}
