/*
 * Two message kinds, warning and success, as named enum constants.
 */
package com.renrorel.german.ui.browser

 enum class EmitType {
    warning,
    success
}
