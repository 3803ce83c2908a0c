/*
 * Failure callback for a purchase with tip that only writes a debug line under the ReceiptNfcTrace
 * tag and takes no other action on the failure.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.LoggerEnabler
import timber.log.Timber

internal class SendPurchaseWithTipFailureLogger(
    private val uuid: String?
) : (SendTransactionFailure) -> Unit {

    override fun invoke(failure: SendTransactionFailure) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace")
                .d("intent=%s backend purchase-with-tip failed failure=%s", uuid, failure)
        }
    }
}
