/*
 * Observer of nullable Label values whose empty onChanged ignores every update.
 */
package com.renrorel.german.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.german.model.Label

/**
 * 标签变更的观察者，不做任何处理。
 */
internal object LabelChangeObserver : Observer<Label?> {
    override fun onChanged(value: Label?) {
    }
}
