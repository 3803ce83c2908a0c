/*
 * Receives the result of a routing installments request. Success is only logged, while an error is
 * also published to the shared UIStateManager transaction state.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

internal class RoutingInstallmentsResultListener : TransactionResultListener {
    override fun onTransactionSuccess() {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").d("Routing installments sent successfully")
        }
    }

    override fun onTransactionError(throwable: Throwable) {
        // The Error state is emitted whether or not logging is enabled, so the UI learns of the
        // failure even in silent builds.
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(throwable),
        )
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").e("Routing installments failed: ${throwable.localizedMessage}")
        }
    }
}
