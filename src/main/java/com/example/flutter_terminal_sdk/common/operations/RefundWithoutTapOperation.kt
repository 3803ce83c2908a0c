/*
 * Starts a refund on a terminal without a card tap and reports the outcome later as an event. It
 * checks the required arguments and resolves the terminal, then hands the request to the terminal
 * along with a listener. It answers the caller straight away that the refund has started. The
 * listener later sends the result over the provider's method channel as a "refundEvent" call keyed
 * by the intent UUID. If an argument or the terminal is missing, the method returns early, so no
 * terminal call is made and no event follows.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import timber.log.Timber

class RefundWithoutTapOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    /**
     * Used to turn the SDK's refund response into a plain map by writing it to JSON and reading it
     * back.
     */
    private val gson = Gson()

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {

        val uuid = filter.getString("terminalUUID") ?: run {
            response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
            return
        }

        val intentUUID = filter.getString("intentUUID") ?: run {
            response(ResponseHandler.error("MISSING_TRANSACTION_UUID", "Transaction UUID is required"))
            return
        }

        // Either key spelling is accepted, and "refundUUID" is checked first.
        val refundUuid = filter.getString("refundUUID") ?: filter.getString("refundUuid") ?: run {
            response(ResponseHandler.error("MISSING_REFUND_UUID", "Refund UUID is required"))
            return
        }

        // Optional; a missing value is passed to the terminal as null.
        val customerReference = filter.getString("customerReferenceNumber")

        val amount = filter.getLong("amount")

        // Null when there is no activity or SDK. Then an error is returned and no refundEvent
        // will follow.
        val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) } ?: run {
            response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal not found"))
            return
        }

        // The listener's callbacks may fire after run has already returned, so results go through
        // sendRefundEvent, not through response.
        terminal.refundWithoutTap(
            intentUUID,
            refundUuid,
            customerReference,
            amount,
            object : RefundTransactionListener {
                override fun onRefundTransactionCompleted(refundResponse: RefundResponse) {
                    Timber.tag("RefundWithoutTapOperation")
                        .d("onRefundTransactionCompleted $refundResponse")
                    // Because the map is read back as Map<String, Any>, Gson turns JSON numbers
                    // into Double, so an amount of 500 arrives as 500.0.
                    val refundResponseJson = gson.toJson(refundResponse)
                    val refundResponseMap: Map<String, Any> = gson.fromJson(
                        refundResponseJson,
                        object : TypeToken<Map<String, Any>>() {}.type
                    )
                    sendRefundEvent(intentUUID, "sendRefundTransactionCompleted", null, refundResponseMap)
                }

                override fun onRefundTransactionFailure(refundTransactionFailure: RefundTransactionFailure) {
                    Timber.tag("RefundWithoutTapOperation")
                        .d("onRefundTransactionFailure $refundTransactionFailure")
                    // A failure event carries a message and no data, while a completed event
                    // carries data and no message.
                    sendRefundEvent(
                        intentUUID,
                        "sendTransactionFailure",
                        ResponseHandler.eventMessage(refundTransactionFailure),
                        null
                    )
                }

                override fun onWeldariaException(exception: WeldariaException) {
                    super.onWeldariaException(exception)
                }
            }
        )

        // This success only means the refund was handed to the terminal. The actual outcome comes
        // later as a refundEvent.
        response(ResponseHandler.success("Refund without tap operation started"))
    }

    /**
     * Null message or data is left out of the map rather than stored as null. For example, a
     * failure event holds only intentUUID, type and message.
     */
    private fun sendRefundEvent(intentUUID: String, eventType: String, message: String?, data: Any?) {
        val eventMap = mutableMapOf<String, Any>(
            "intentUUID" to intentUUID,
            "type" to eventType
        )
        if (message != null) {
            eventMap["message"] = message
        }
        if (data != null) {
            eventMap["data"] = data
        }
        // An exception from the channel is logged and not rethrown, so it never travels back into
        // the listener callback that called this method.
        try {
            provider.methodChannel.invokeMethod("refundEvent", eventMap)
        } catch (exception: Exception) {
            Timber.e(exception, "Failed to send refund event: $eventType for intentUUID: $intentUUID")
        }
    }
}
