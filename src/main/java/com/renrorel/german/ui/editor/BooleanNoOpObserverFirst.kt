/*
 * Observer of nullable Booleans whose onChanged ignores every value it receives.
 */
package com.renrorel.german.ui.editor

import androidx.lifecycle.Observer

/**
 * 空操作的布尔型观察者，目前没有额外逻辑。
 */
internal object BooleanNoOpObserverFirst : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) = Unit
}
