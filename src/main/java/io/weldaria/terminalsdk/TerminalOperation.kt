/*
 * Lists the terminal operations as enum constants, pairing each one with a camel-case string held
 * in operationName.
 */
package io.weldaria.terminalsdk

/**
 * operationName is a separate string from the constant's name, so renaming a constant leaves its
 * operationName unchanged; every value listed here is distinct.
 */
enum class TerminalOperation(val operationName: String) {
    PURCHASE("purchase"),
    PURCHASE_WITH_TIP("purchaseWithTip"),
    PURCHASE_WITH_TOKENIZATION("purchaseWithTokenization"),
    PURCHASE_VOID("purchaseVoid"),
    INSTALLMENTS("installments"),
    REFUND("refund"),
    REFUND_WITHOUT_TAP("refundWithoutTap"),
    REFUND_VOID("refundVoid"),
    OPEN_REFUND("openRefund"),
    REVERSE_TRANSACTION("reverseTransaction"),
    RECONCILE("reconcile"),
    TIP_TRANSACTION("tipTransaction"),
    AUTHORIZE("authorize"),
    INCREMENT_AUTHORIZATION("incrementAuthorization"),
    CAPTURE_AUTHORIZATION("captureAuthorization"),
    CAPTURE_AUTHORIZATION_WITH_TAP("captureAuthorizationWithTap"),
    VOID_AUTHORIZATION("voidAuthorization"),
    VOID_AUTHORIZATION_WITH_TAP("voidAuthorizationWithTap"),
    ROUTING_LOOKUP("routingLookup"),
    ROUTING_EXECUTE("routingExecute"),
    ROUTING_INSTALLMENTS("routingInstallments"),
    GENERATE_QR_CODE("generateQrCode"),
    QR_REFUND("qrRefund"),
    QR_VOID("qrVoid"),
    /**
     * QR_STATUS ends the list without a semicolon, which is allowed because the enum declares no
     * members after its constants.
     */
    QR_STATUS("qrStatus")
}
