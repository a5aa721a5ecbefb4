/*
 * Wraps a single text string as a parameter object for dispatch.
 */
package com.renrorel.german.im.presentation.dispatch

class TextParams(val text: String)
