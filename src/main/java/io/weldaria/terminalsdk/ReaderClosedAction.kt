/*
 * Forwards a reader-closed event to the ReadCardListener when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class ReaderClosedAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onReaderClosed()
    }
}
