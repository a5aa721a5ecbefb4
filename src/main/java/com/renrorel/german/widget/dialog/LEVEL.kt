/*
 * Three ordered levels; @Keep stops code shrinking from removing them.
 */
package com.renrorel.german.widget.dialog

import androidx.annotation.Keep

@Keep
enum class LEVEL {
    first, second, third
}
