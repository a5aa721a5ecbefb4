/*
 * Declares a class that holds one private Int offset and nothing else.
 */
package com.renrorel.german.ui.home.coterie.label

class LabelOffset(private val offset: Int)
