/*
 * Unpacks the void parameters, including the customer reference number, and passes them with the
 * terminal's current reader envelope to its void-with-tap request.
 */
package io.weldaria.terminalsdk

internal suspend fun voidAuthorizationWithTapWhenReady(
    terminal: Terminal,
    params: Terminal.VoidAuthorizationWithTapParams
) {
    val amount = params.amount
    val uuid = params.uuid
    val authorizationUuid = params.authorizationUuid
    val customerReferenceNumber = params.customerReferenceNumber
    val voidListener = params.voidListener
    terminal.sendVoidAuthorizationWithTapRequest(
        amount,
        uuid,
        authorizationUuid,
        customerReferenceNumber,
        voidListener,
        terminal.readerEnvelope
    )
}
