/*
 * Reports a failed reader job, using the error's niceError message for both onReaderError and a
 * local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PerformCardReadReaderJobError(
    private val readCardListener: ReadCardListener,
    private val state: ReaderJobState
) : () -> Unit {
    override fun invoke() = readCardListener.run {
        // The state must be ReaderJobState.Reader.Error; any other state makes this cast throw
        // ClassCastException on invoke.
        WeldariaException.local((state as ReaderJobState.Reader.Error).niceError.message).also {
            onReaderError((state as ReaderJobState.Reader.Error).niceError.message)
            onWeldariaException(it)
        }
        Unit
    }
}
