/*
 * Forwards a reader-waiting event to the ReadCardListener when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class ReaderWaitingAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onReaderWaiting()
    }
}
