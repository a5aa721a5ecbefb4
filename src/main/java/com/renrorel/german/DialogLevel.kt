/*
 * Values compare by declaration order, from zero with the lowest ordinal to last with the highest.
 */
package com.renrorel.german

import androidx.annotation.Keep

/**
 * 弹窗优先级
 */
@Keep
enum class DialogLevel {
    zero,
    first,
    second,
    third,
    four,
    five,
    six,
    last
}
