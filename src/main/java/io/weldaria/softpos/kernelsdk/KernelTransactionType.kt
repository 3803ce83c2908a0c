package io.weldaria.softpos.kernelsdk

/** The transaction types the kernel knows; [TransactionTypeByteRegistry] gives their EMV codes. */
enum class KernelTransactionType {
    PURCHASE,
    MANUAL_CASH,
    CAPTURE,
    CASH,
    PURCHASE_VOID,
    REFUND_VOID,
    REVERSAL,
    SADAD_BILL_PAYMENT,
    PURCHASE_WITH_CASHBACK,
    QUASI_CASH,
    REFUND,
    AUTHORIZATION_VOID,
    BALANCE_INQUIRY,
    AUTHORIZATION,
    EXTENSION_AUTHORIZATION,
}
