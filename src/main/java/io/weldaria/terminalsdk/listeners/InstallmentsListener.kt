package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure

/**
 * Installments reuse the purchase types: success delivers PurchaseResponse and failure delivers
 * SendTransactionFailure, so purchase result handling applies here too.
 */
interface InstallmentsListener : WeldariaExceptionCallback {
    /**
     * Called when an installments transaction completes successfully.
     * @param transactionResponse Contains the transaction result details.
     */
    fun onInstallmentsCompleted(transactionResponse: PurchaseResponse)

    /**
     * Called when an installments transaction fails.
     * @param sendTransactionFailure Contains the error details for the failed transaction.
     */
    fun onInstallmentsFailure(sendTransactionFailure: SendTransactionFailure)
}
