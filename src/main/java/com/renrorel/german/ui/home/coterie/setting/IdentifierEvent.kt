/*
 * Plain holder of one identifier string; not a data class, so equality is by reference.
 */
package com.renrorel.german.ui.home.coterie.setting

class IdentifierEvent(val identifier: String)
