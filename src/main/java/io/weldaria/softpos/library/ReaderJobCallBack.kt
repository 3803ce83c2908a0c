/*
 * Receiver for a reader job's reports: state changes, transaction UI messages, errors and the
 * payment network as a string.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

import org.json.JSONException

interface ReaderJobCallBack {
    @Throws(JSONException::class)
    fun onReaderStateChanged(state: ReaderJobState)

    fun onTransactionUiMessage(state: TransactionUiMessage)

    fun onReaderError(error: WeldaRiaError)

    fun onPaymentNetwork(state: String)
}
