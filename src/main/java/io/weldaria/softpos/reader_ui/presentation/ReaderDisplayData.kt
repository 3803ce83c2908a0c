/*
 * Carries the amount, currency, payment labels, scheme codes and environment for the reader
 * display. Every field is nullable, so data missing from the Bundle stays absent instead of being
 * defaulted.
 */
package io.weldaria.softpos.reader_ui.presentation

import android.os.Bundle

data class ReaderDisplayData(
    val amount: Long?,
    val defaultFractionDigits: Int?,
    val currencyCode: String?,
    val paymentType: String?,
    val paymentTextEn: String?,
    val paymentTextAr: String?,
    val schemeCodes: Array<String>?,
    val environment: String?,
) {
    companion object {
        /**
         * The containsKey checks are needed because getLong and getInt return 0 for a missing key.
         * Without them, a missing amount would show as zero instead of null. getString and
         * getStringArray already return null when a key is missing.
         */
        fun from(bundle: Bundle): ReaderDisplayData =
            ReaderDisplayData(
                amount = if (bundle.containsKey("amount")) bundle.getLong("amount") else null,
                defaultFractionDigits =
                    if (bundle.containsKey("fraction")) bundle.getInt("fraction") else null,
                currencyCode = bundle.getString("currency"),
                paymentType = bundle.getString("payment_type"),
                paymentTextEn = bundle.getString("payment_text_en"),
                paymentTextAr = bundle.getString("payment_text_ar"),
                schemeCodes = bundle.getStringArray("scheme_codes"),
                environment = bundle.getString("environment"),
            )
    }
}
