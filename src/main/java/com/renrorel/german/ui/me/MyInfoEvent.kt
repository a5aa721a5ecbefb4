/*
 * Event payload carrying a name, with a default when none is passed.
 */
package com.renrorel.german.ui.me

data class MyInfoEvent(val name: String = "")
