/*
 * Plain holder of one string value, using reference equality because it is not a data class.
 */
package com.renrorel.german.ui.home.coterie.setting

class ValueEvent(val string: String)
