/*
 * Observer for nullable TypeEditorExtModel values; its empty onChanged leaves every received
 * value, including null, unused.
 */
package com.renrorel.german.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.german.ui.editor.main.TypeEditorExtModel

/**
 * TypeEditorExtModel 的观察者，不做任何处理。
 */
internal object TypeEditorExtObserver : Observer<TypeEditorExtModel?> {
    override fun onChanged(value: TypeEditorExtModel?) {
    }
}
