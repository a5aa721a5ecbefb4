/*
 * Two list kinds, OL and UL, and neither carries extra data.
 */
package com.renrorel.german.model

enum class ListType {
    OL,
    UL
}
