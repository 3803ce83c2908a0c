/*
 * Reports a not-ready terminal to a ReadCardListener. onReaderError gets the plain text, then
 * onWeldariaException gets a local WeldariaException with the same text.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingLookupTerminalNotReady(
    private val readCardListener: ReadCardListener
) : () -> Unit {

    override fun invoke() {
        val e = WeldariaException.local("Terminal not ready")
        readCardListener.run {
            readCardListener.onReaderError("Terminal not ready")
            onWeldariaException(e)
        }
    }
}
