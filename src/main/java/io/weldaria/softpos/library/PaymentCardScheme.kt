package io.weldaria.softpos.library

/** The card schemes a read can be limited to; callers use the name. */
enum class PaymentCardScheme {
    MADA,
    VISA,
    MASTERCARD,
    AMEX,
    TROY,
}
