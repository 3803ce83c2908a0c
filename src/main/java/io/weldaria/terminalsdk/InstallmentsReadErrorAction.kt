package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Handle outer exceptions in installments flow
 * Connected to InstallmentsListener.onInstallmentsFailure
 */
internal class InstallmentsReadErrorAction(
    private val readCardListener: ReadCardListener,
    private val e: Exception,
    private val installmentsListener: InstallmentsListener,
) : Function0<Unit> {
    override fun invoke() {
        // One exception reaches both listeners: first the card listener as a reader error, then
        // the installments listener as a failure.
        val readerException = WeldariaException.fromThrowable(e)
        readCardListener.onReaderError(e.message)
        readCardListener.onWeldariaException(readerException)
        // A separate WeldariaException is built for each listener. e.message may be null, so the
        // failure below falls back to fixed text.
        val installmentsException = WeldariaException.fromThrowable(e)
        installmentsListener.onInstallmentsFailure(
            SendTransactionFailure.TransactionFailure(e.message ?: "Unknown installments error")
        )
        installmentsListener.onWeldariaException(installmentsException)
    }
}
