/*
 * Forwards a reader-reading event to the ReadCardListener when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class ReaderReadingAction(private val readCardListener: ReadCardListener) : () -> Unit {
    override fun invoke() {
        readCardListener.onReaderReading()
    }
}
