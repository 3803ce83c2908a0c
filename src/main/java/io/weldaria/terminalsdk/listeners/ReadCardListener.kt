package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.Vas
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure

/** Reader events of a card read. */
interface ReadCardListener : WeldariaExceptionCallback {
    fun onReadCardSuccess()
    fun onReadCardFailure(readCardFailure: ReadCardFailure)
    fun onReaderWaiting()
    fun onReaderReading()
    fun onReaderRetry()
    fun onPinEntering()
    fun onReaderFinished()
    fun onReaderError(error: String?)
    fun onReadingStarted()
    fun onReaderClosed()
    fun onReaderDisplayed()
    fun onReaderDismissed()

    /** A VAS (loyalty) value read with the card; optional. */
    fun onVasCaptured(vas: Vas) {}
}
