/*
 * Read-only extension properties that expose Coterie.Fee's snake_case fields and getter methods
 * under camelCase names, plus a Long receiver form of the month-day-hour-minute formatter. Each
 * value is recomputed on every access.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.model.Coterie.Companion.Fee

/*
 * Property forms of the coterie fee the space preview card reads, and a time helper of the user row.
 */

internal val Fee.availableAt: Long get() = available_at

internal val Fee.expireAt: Long get() = expire_at

internal val Fee.formattedAmount: String get() = getFormattedAmount()

internal val Fee.isRefundable: Boolean get() = isRefundable()

/** A timestamp as month, day, hour and minute (the time helper in receiver form). */
internal fun Long.formatMonthDayHm(): String = TimeFormatUtils.formatMonthDayHm(this)
