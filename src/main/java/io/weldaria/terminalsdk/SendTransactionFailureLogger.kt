/*
 * Serves as the failure callback for one intent's backend purchase and only writes a debug trace
 * with the uuid and failure, nothing when logging is disabled.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

/**
 * Logs a failed backend purchase for the given intent.
 */
internal class SendTransactionFailureLogger(
    private val uuid: String,
) : (SendTransactionFailure) -> Unit {
    override fun invoke(it: SendTransactionFailure) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace")
                .d("intent=%s backend purchase failed failure=%s", uuid, it)
        }
    }
}
