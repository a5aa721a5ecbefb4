/*
 * Factory that returns a fresh MoreAdapter on each invocation for label lists.
 */
package com.renrorel.german.ui.editor

import com.werb.library.MoreAdapter

/**
 * 创建标签列表使用的适配器。
 */
internal object LabelAdapterFactory : () -> MoreAdapter {
    override fun invoke(): MoreAdapter = MoreAdapter()
}
