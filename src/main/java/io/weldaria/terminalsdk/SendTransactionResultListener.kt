/*
 * Logs the result of sending a transaction under the Terminal tag when LoggerEnabler.enableLogs is
 * true. Neither callback passes the outcome on or alters any state, so with logging off both do
 * nothing.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

internal class SendTransactionResultListener : TransactionResultListener {
    override fun onTransactionSuccess() {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").d("Transaction sent successfully")
        }
    }

    override fun onTransactionError(throwable: Throwable) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").e("Transaction failed: ${throwable.localizedMessage}")
        }
    }
}
