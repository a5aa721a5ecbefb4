/*
 * Plain holder of one type string, compared by reference because it is not a data class.
 */
package com.renrorel.german.ui.home.coterie.setting

class TypeEvent(val type: String)
