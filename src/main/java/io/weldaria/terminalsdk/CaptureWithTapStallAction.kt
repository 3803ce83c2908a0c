/*
 * A deferred action that, when invoked, hands the capture's uuid and listener to the terminal so
 * it can end a stalled capture-with-tap.
 */
package io.weldaria.terminalsdk

internal class CaptureWithTapStallAction(
    private val terminal: Terminal,
    private val params: Terminal.CaptureAuthorizationWithTapParams
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledCaptureWithTap(
            params.uuid,
            params.captureAuthorizationWithTapListener
        )
    }
}
