/*
 * Singleton factory that returns a new empty mutable String list on each call.
 */
package com.renrorel.german.ui.editor

internal object TempContentListInitializer : () -> MutableList<String> {
    override fun invoke(): MutableList<String> = createTempContentList()
    
    fun createTempContentList() = mutableListOf<String>()
}
