package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure

/**
 * Tip results come back as PurchaseResponse, not a tip-specific type; failures arrive wrapped in
 * TipTransactionFailure.
 */
interface TipTransactionListener :WeldariaExceptionCallback {

    /**
     * This method is invoked on Failure call TipTransaction.
     *
     * @param tipTransactionFailure object of type TipTransactionFailure.
     */
    fun onTipTransactionFailure(tipTransactionFailure: TipTransactionFailure)

    /**
     * This method is invoked on success call TipTransaction.
     *
     * @param tipResponse object of type PurchaseResponse..
     */
    fun onTipTransactionSuccess(tipResponse: PurchaseResponse)

}
