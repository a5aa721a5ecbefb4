/*
 * Defines an enum type holding exactly one constant, ALL.
 */
package com.renrorel.german.ui.common

enum class AtType {
    ALL
}
