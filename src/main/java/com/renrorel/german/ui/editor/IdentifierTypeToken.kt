package com.renrorel.german.ui.editor

import org.kodein.di.TypeReference

/**
 * 绑定 "identifier" 时使用的 String 类型引用。
 */
class IdentifierTypeToken : TypeReference<String>()
