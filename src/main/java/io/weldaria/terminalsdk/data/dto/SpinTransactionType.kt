/*
 * Maps transaction kinds to byte codes and back. Reverse lookup scans entries in declaration
 * order.
 */
package io.weldaria.terminalsdk.data.dto

enum class SpinTransactionType(private val spinType: Int) {
    PURCHASE(0),
    MANUAL_CASH(0),
    PURCHASE_WITH_CASHBACK(9),
    QUASI_CASH(17),
    REFUND(32),
    BALANCE_INQUIRY(49),
    AUTHORIZATION(0),
    AUTHORIZATION_VOID(34),
    CAPTURE(0),
    EXTENSION_AUTHORIZATION(0),
    PURCHASE_VOID(2),
    REFUND_VOID(2)
    ;

    /**
     * All codes are at most 49, so toByte keeps each value unchanged.
     */
    fun getByteCode(): Byte = spinType.toByte()

    companion object {
        // Codes are shared, so the first declared match wins. 0 gives PURCHASE, 2 gives
        // PURCHASE_VOID, and an unknown code gives null.
        fun fromByteCode(code: Byte): SpinTransactionType? =
            entries.find { it.getByteCode() == code }

        fun fromCode(code: Byte): SpinTransactionType? {
            return entries.find { it.getByteCode() == code }
        }
    }
}
