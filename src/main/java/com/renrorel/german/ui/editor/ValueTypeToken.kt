package com.renrorel.german.ui.editor

import org.kodein.di.TypeReference

/**
 * 单例绑定所创建值的 String 类型引用。
 */
class ValueTypeToken : TypeReference<String>()
