/*
 * Suspending wrapper that passes a capture's amount, both ids and listener unchanged to the
 * terminal's capture-request method.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationListener

internal suspend fun sendCaptureAuthorization(
    terminal: Terminal,
    amount: Long,
    uuid: String,
    authorizationUuid: String,
    listener: CaptureAuthorizationListener,
) {
    terminal.sendCaptureAuthorizationRequest(amount, uuid, authorizationUuid, listener)
}
