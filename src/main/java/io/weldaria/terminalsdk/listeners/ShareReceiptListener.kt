package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.ShareReceiptFailure

/**
 * Callbacks for shareReceipt; implementers must also provide the members inherited from
 * WeldariaExceptionCallback.
 */
interface ShareReceiptListener  :WeldariaExceptionCallback{


    /**
     * This method is invoked on success call shareReceipt .
     */
     fun onShareReceiptSuccess()

    /**
     * This method is invoked on Failure call shareReceipt.
     *
     * @param error object of type ShareReceiptFailure.
     */
     fun onShareReceiptFailure(error: ShareReceiptFailure)
}
