/*
 * Pairs a text string with an untyped type value of any kind.
 */
package com.renrorel.german.im.presentation.dispatch

class TextTypeParams(val text: String, val type: Any)
