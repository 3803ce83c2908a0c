package io.weldaria.softpos.library

/** The payment line the reader screen shows, in the local language and in English. */
data class PaymentText(
    val localizedPaymentText: String?,
    val englishPaymentText: String?,
)
