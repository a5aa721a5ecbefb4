/*
 * Enum with two values, CREATE and SETTING, kept from renaming by @Keep.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
enum class ColorType {
    CREATE,
    SETTING
}
