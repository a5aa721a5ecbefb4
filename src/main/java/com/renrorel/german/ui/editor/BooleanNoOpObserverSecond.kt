/*
 * A second nullable Boolean observer; onChanged returns Unit and discards each value.
 */
package com.renrorel.german.ui.editor

import androidx.lifecycle.Observer

/**
 * 另一个空操作的布尔型观察者。
 */
internal object BooleanNoOpObserverSecond : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) = Unit
}
