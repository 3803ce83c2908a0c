/*
 * Forwards a reader-finished event to the ReadCardListener each time it is invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class ReaderFinishedAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onReaderFinished()
    }
}
