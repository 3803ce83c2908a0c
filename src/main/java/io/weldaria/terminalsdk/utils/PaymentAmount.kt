package io.weldaria.terminalsdk.utils

const val MIN_PAYMENT_AMOUNT = 1L

const val MAX_PAYMENT_AMOUNT = 999999999999L

const val INVALID_PAYMENT_AMOUNT_MESSAGE =
    "Invalid payment amount. Must be between $MIN_PAYMENT_AMOUNT and $MAX_PAYMENT_AMOUNT minor units."

/** Valid card payment amount in minor units; range [MIN_PAYMENT_AMOUNT, MAX_PAYMENT_AMOUNT]. */
fun isValidPaymentAmount(amount: Long): Boolean =
    amount in MIN_PAYMENT_AMOUNT..MAX_PAYMENT_AMOUNT
