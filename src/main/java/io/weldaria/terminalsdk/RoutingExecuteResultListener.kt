/*
 * Logs the outcome of a routing execute request under the Terminal tag, gated by
 * LoggerEnabler.enableLogs. It passes nothing on, so with logging off neither callback has any
 * effect.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

internal class RoutingExecuteResultListener : TransactionResultListener {
    override fun onTransactionSuccess() {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").d("Routing execute sent successfully")
        }
    }

    override fun onTransactionError(throwable: Throwable) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").e("Routing execute failed: ${throwable.localizedMessage}")
        }
    }
}
