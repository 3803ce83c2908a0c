package io.weldaria.terminalsdk.data.dto

/**
 * Holds the PIN entry status.
 */
data class PaymentPinIndicator(
    /** Indicates whether a PIN has been entered */
    var entered: Boolean
)
