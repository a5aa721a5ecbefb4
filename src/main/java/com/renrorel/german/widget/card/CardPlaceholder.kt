/*
 * Declares an empty class with no members or behavior.
 */
package com.renrorel.german.widget.card

class CardPlaceholder
