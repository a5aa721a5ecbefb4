/*
 * Declares the four text types P, H1, H2 and QUOTE.
 */
package com.renrorel.german.model

enum class TextType {
    P, H1, H2, QUOTE
}
