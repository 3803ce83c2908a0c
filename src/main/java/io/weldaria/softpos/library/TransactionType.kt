package io.weldaria.softpos.library

/** The transaction types a card read can be made for; the kernel has the same names. */
enum class TransactionType {
    PURCHASE,
    REFUND,
    MANUAL_CASH,
    PURCHASE_WITH_CASHBACK,
    QUASI_CASH,
    BALANCE_INQUIRY,
    CAPTURE,
    AUTHORIZATION,
    EXTENSION_AUTHORIZATION,
    AUTHORIZATION_VOID,
    PURCHASE_VOID,
    REFUND_VOID,
}
