package io.weldaria.terminalsdk.data.dto

/** Card scheme a routing lookup may be limited to. */
enum class PaymentScheme {
    MADA,
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    JCB,
    UNIONPAY,
    TROY,
    MEEZA,
}
