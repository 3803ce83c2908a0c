/*
 * A deferred action that, when invoked, asks the terminal to end a stalled void-with-tap using the
 * request's uuid and listener.
 */
package io.weldaria.terminalsdk

internal class VoidWithTapStallAction(
    private val terminal: Terminal,
    private val params: Terminal.VoidAuthorizationWithTapParams
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledVoidWithTap(params.uuid, params.voidListener)
    }
}
