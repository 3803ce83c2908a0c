package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.ShareInvoiceFailure

/**
 * Callbacks for shareInvoice; implementers must also provide the members inherited from
 * WeldariaExceptionCallback.
 */
interface ShareInvoiceListener :WeldariaExceptionCallback{


    /**
     * This method is invoked on success call shareInvoice .
     */
     fun onShareInvoiceSuccess()

    /**
     * This method is invoked on Failure call shareInvoice.
     *
     * @param error object of type ShareInvoiceFailure.
     */
     fun onShareInvoiceFailure(error: ShareInvoiceFailure)
}
