/*
 * Forwards a reader-level WeldaRiaError to the listener, both as its message and as an exception
 * converted by fromReaderError.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PerformCardReadReaderError(
    private val readCardListener: ReadCardListener,
    private val error: WeldaRiaError
) : () -> Unit {
    override fun invoke() = readCardListener.run {
        // No onReadCardFailure call is made here, unlike the not-ready and in-progress cases.
        WeldariaException.fromReaderError(error).also {
            onReaderError(error.message)
            onWeldariaException(it)
        }
        Unit
    }
}
