/*
 * Forwards a PIN-entry event to the ReadCardListener when invoked and does nothing else.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class PinEnteringAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onPinEntering()
    }
}
