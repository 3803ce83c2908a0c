/*
 * Read-card listener whose every overridden callback has an empty body, so any reader event,
 * success, failure or error text sent to it is dropped without side effects.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure

/**
 * No-op [ReadCardListener] used by [Terminal] as its default read-card listener.
 */
internal class DefaultReadCardListener : ReadCardListener {
    override fun onPinEntering() {}
    override fun onReaderReading() {}
    override fun onReaderWaiting() {}
    override fun onReadingStarted() {}
    override fun onReadCardSuccess() {}
    /**
     * Read failures are swallowed here, neither logged nor rethrown.
     */
    override fun onReadCardFailure(readCardFailure: ReadCardFailure) {}
    override fun onReaderClosed() {}
    /**
     * A null error string is ignored like any other.
     */
    override fun onReaderError(error: String?) {}
    override fun onReaderFinished() {}
    override fun onReaderDisplayed() {}
    override fun onReaderDismissed() {}
    override fun onReaderRetry() {}
}
