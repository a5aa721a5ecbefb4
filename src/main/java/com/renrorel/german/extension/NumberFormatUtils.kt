/*
 * Turns numbers into display strings for badges, megabyte sizes and comma-grouped counts.
 */
package com.renrorel.german.extension

import java.text.DecimalFormat

/**
 * Returns null for zero or negative counts. 150 gives "99+".
 */
fun formatBadgeCount(count: Int): String? {
    if (count <= 0) return null
    return if (count > 99) {
        "99+"
    } else {
        count.toString()
    }
}

/**
 * Divides twice by 1024 in float and keeps two decimals: 1572864 gives "1.50". Zero gives "0" with
 * no decimals.
 */
fun formatMegabytes(bytes: Long): String {
    return if (bytes == 0L) {
        "0"
    } else {
        DecimalFormat("0.00").format(bytes / 1024.0f / 1024)
    }
}

/**
 * Splits the decimal string from the right into groups of three: 1234567 gives "1,234,567", and
 * 999 is returned as it is.
 */
fun formatThousands(number: Int): String {
    val sb = StringBuilder()
    val digits: Int = number.toString().length
    return if (number >= 1000000) {
        sb.append(number.toString().substring(0, digits - 6)).append(",")
        sb.append(number.toString().substring(digits - 6, digits - 3)).append(",")
        sb.append(number.toString().substring(digits - 3)).toString()
    } else if (number >= 1000) {
        sb.append(number.toString().substring(0, digits - 3)).append(",")
        sb.append(number.toString().substring(digits - 3)).toString()
    } else {
        number.toString()
    }
}
