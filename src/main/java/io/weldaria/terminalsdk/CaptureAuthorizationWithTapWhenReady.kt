/*
 * Unpacks the capture parameters and passes them to the terminal's capture-with-tap request, which
 * reports its outcome through the supplied listener.
 */
package io.weldaria.terminalsdk

internal suspend fun captureAuthorizationWithTapWhenReady(
    terminal: Terminal,
    params: Terminal.CaptureAuthorizationWithTapParams
) {
    val amount = params.amount
    val uuid = params.uuid
    val authorizationUuid = params.authorizationUuid
    val captureAuthorizationWithTapListener = params.captureAuthorizationWithTapListener
    // The reader envelope is read from the terminal at the moment of the call rather than taken
    // from params.
    terminal.sendCaptureAuthorizationWithTapRequest(
        amount,
        uuid,
        authorizationUuid,
        captureAuthorizationWithTapListener,
        terminal.readerEnvelope
    )
}
