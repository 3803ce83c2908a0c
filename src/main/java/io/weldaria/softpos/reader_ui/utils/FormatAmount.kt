/*
 * Formats a nullable Long, scaled down by 10^precision, as a US-locale grouped string with exactly
 * precision fraction digits.
 */
package io.weldaria.softpos.reader_ui.utils

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

internal fun Long?.formatAmount(precision: Int): String {
    // Null counts as zero; for example, 123456 with precision 2 becomes 1234.56, printed as
    // "1,234.56".
    val amountValue = (this ?: 0L).toDouble() / 10.0f.pow(precision)
    val numberFormat = NumberFormat.getNumberInstance(Locale.US).apply {
        minimumFractionDigits = precision
        maximumFractionDigits = precision // Ensures no extra decimals
    }
    return numberFormat.format(amountValue)
}
