/*
 * Logs the result of sending installments under the Terminal tag when LoggerEnabler.enableLogs is
 * true. Neither callback forwards the outcome or changes state, so with logging off both are
 * no-ops.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

internal class SendInstallmentsResultListener : TransactionResultListener {
    override fun onTransactionSuccess() {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").d("Installments sent successfully")
        }
    }

    override fun onTransactionError(throwable: Throwable) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").e("Installments failed: ${throwable.localizedMessage}")
        }
    }
}
