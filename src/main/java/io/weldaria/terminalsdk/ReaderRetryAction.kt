/*
 * Forwards a reader-retry event to the ReadCardListener when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class ReaderRetryAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onReaderRetry()
    }
}
