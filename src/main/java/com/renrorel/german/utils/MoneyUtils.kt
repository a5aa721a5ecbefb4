/*
 * Display formatting is done here. The server form, validation and comma removal go to String
 * extensions.
 */
package com.renrorel.german.utils

import java.text.DecimalFormat

/**
 * Amounts as the wallet, bill, recharge and pay screens show and send them.
 */
object MoneyUtils {
    /** Grouped, at most two decimals: "12345.6" as "12,345.6", "2.50" as "2.5"; text that is no number stays as it is. */
    fun formatMoney(amount: String?): String {
        // Commas are removed before parsing, and null gives an empty string. DecimalFormat rounds
        // half-even with the default locale's symbols, so "1234.567" shows as "1,234.57".
        val value = amount?.replace(",", "")?.toBigDecimalOrNull() ?: return amount.orEmpty()
        return DecimalFormat("#,##0.##").format(value)
    }

    fun format(amount: String?) = formatMoney(amount)

    fun formatNumber(number: String?) = formatMoney(number)

    /** At most two decimals, without grouping (the form sent to the server). */
    fun formatAmount(amount: String) = amount.formatAmount()

    fun isAmountValid(amount: String) = isValidAmount(amount)

    /** The amount typed with grouping commas, without them. */
    fun normalizeAmount(amount: String) = amount.removeNumberFormat()
}
