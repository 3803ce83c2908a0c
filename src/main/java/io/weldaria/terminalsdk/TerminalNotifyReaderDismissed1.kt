/*
 * Deferred action that only forwards a reader-dismissed notice to the ReadCardListener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class TerminalNotifyReaderDismissed1(
    private val callback: ReadCardListener
) : () -> Unit {
    override fun invoke() {
            callback.onReaderDismissed()
    }
}
