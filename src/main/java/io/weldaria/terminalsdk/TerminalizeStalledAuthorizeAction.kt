/*
 * Wraps terminal.terminalizeStalledAuthorize for one intent and listener as a no-argument
 * callable, so the call can run later or elsewhere.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.AuthorizeListener

internal class TerminalizeStalledAuthorizeAction(
    private val terminal: Terminal,
    private val intentUUID: String,
    private val authorizeListener: AuthorizeListener,
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledAuthorize(intentUUID, authorizeListener)
    }
}
