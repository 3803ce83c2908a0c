/*
 * Logs the result of sending a purchase with tip under the Terminal tag. Neither callback forwards
 * the result or changes any state, so with logging disabled both do nothing.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.utils.LoggerEnabler

import timber.log.Timber

internal class PurchaseWithTipResultListener() : TransactionResultListener {
    override fun onTransactionSuccess() {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").d("Purchase with tip sent successfully")
        }
    }

    override fun onTransactionError(throwable: Throwable) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Terminal").e("Purchase with tip failed: ${throwable.localizedMessage}")
        }
    }
}
