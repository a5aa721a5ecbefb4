/*
 * Reacts to focus changes of the inner edit text when a toolbar callback is set: it records the
 * focus flag on the editor view. On gaining focus, it resets the editor state and shows the soft
 * keyboard; after layout, it scrolls the surrounding scroll view if the editor sits within 50dp of
 * its container's bottom.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.widget.ScrollView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.showSoft as focusAndShowKeyboard

internal class FocusChangeListener(private val editView: KoalaEditTextView):View.OnFocusChangeListener{
    override fun onFocusChange(view: View?, focused: Boolean) {
        // Focus events from other views, or with no toolbar callback set, are ignored.
        if (editView.toolbarCallback != null && view === editView.findViewById<KoalaEditText>(ViewIds.edit_text)) {
            editView.editTextFocused = focused
            if (focused) {
                // Posted so positions are read after the pending layout pass.
                editView.post(Runnable {
                    val parent = editView.parent as? EditorContainer
                    if (parent != null) {
                        // Gap between the editor and the container bottom; e.g. a 30dp gap is
                        // under 50dp, so the view scrolls to the container bottom plus 50dp.
                        val distanceFromBottom = parent.bottom - editView.bottom
                        if (distanceFromBottom < editView.context.dp2px(50f)) {
                            val scrollView: ScrollView? = parent.findScrollView(parent.parent)
                            scrollView?.smoothScrollTo(
                                0,
                                parent.bottom + editView.context.dp2px(50f)
                            )
                        }
                    }
                })
                editView.resetEditorState()
                editView.findViewById<KoalaEditText>(ViewIds.edit_text).focusAndShowKeyboard()
            }
        }
    }
}
