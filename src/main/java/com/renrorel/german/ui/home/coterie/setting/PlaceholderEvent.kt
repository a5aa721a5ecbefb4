/*
 * Declares an event class with no fields and no behavior.
 */
package com.renrorel.german.ui.home.coterie.setting

class PlaceholderEvent {}
