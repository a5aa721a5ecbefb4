/*
 * Declares an empty class with no properties, constructor parameters or methods.
 */
package com.renrorel.german.ui.home.coterie.label

class LabelMarker
