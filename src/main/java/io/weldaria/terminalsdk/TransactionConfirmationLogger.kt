/*
 * Confirmation listener that only writes log lines tagged with the transaction UUID it was built
 * with, and does nothing when the logging flag is off.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Confirmed
import io.weldaria.terminalsdk.listeners.SendConfirmationListener
import io.weldaria.terminalsdk.listeners.failures.ConfirmationFailure
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

/**
 * Logs the terminal confirmation result when logging is enabled.
 */
internal class TransactionConfirmationLogger(private val transactionUuid: String) : SendConfirmationListener {

    /**
     * Success logs at debug level with just the UUID.
     */
    override fun onSendConfirmationSuccess(confirmed: Confirmed) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("sendConfirmation").d("Confirmation success for transaction $transactionUuid")
        }
    }

    override fun onSendConfirmationFailure(error: ConfirmationFailure) {
        if (LoggerEnabler.enableLogs) {
            // Failures log at warning level and append the error's string form after the UUID.
            Timber.tag("sendConfirmation").w("Confirmation failed for transaction $transactionUuid: $error")
        }
    }
}
