/*
 * Immutable holder of five non-null Strings, none with a default value.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchContentEvent (
    val requiredNote: String,
    val word: String,
    val image: String,
    val audio: String,
    val video: String)
