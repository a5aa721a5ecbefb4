/*
 * Each call returns a new, empty mutable list, exposed as a read-only List.
 */
package com.renrorel.german.ui.editor

/**
 * 创建空的临时内容列表。
 */
internal object TempContentListFactory : () -> List<String> {
    override fun invoke(): List<String> = mutableListOf()
}
