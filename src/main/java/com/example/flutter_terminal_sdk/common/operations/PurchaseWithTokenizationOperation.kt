/*
 * Checks the arguments of a purchase-with-tokenization request, finds the terminal by uuid through
 * the provider and starts the transaction on it. The immediate response only tells whether the
 * transaction was started or why it was refused. The outcome arrives later through the listener.
 * Completion and failure callbacks become "purchaseEvent" calls on the provider's method channel,
 * posted to the main looper and tagged with intentUUID so the Dart side can match each event to
 * its request.
 */
package com.example.flutter_terminal_sdk.common.operations

import android.os.Handler
import android.os.Looper

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import timber.log.Timber

internal class PurchaseWithTokenizationOperation(provider: TerminalSdkProvider) :
    BaseOperation(provider) {
    /**
     * Shared by the completion callback to turn the response object into a plain map.
     */
    private val gson = Gson()

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // Required arguments are checked in the order uuid, amount, intentUUID, tokenization id.
        // The first missing one sends its error and returns, so each call reports at most one
        // error.
        val uuid = filter.getString("uuid") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_UUID",
                    "Terminal uuid is required"
                )
            )
            return
        }

        val amount = filter.getLong("amount") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_AMOUNT",
                    "Amount is required"
                )
            )
            return
        }

        val intentUUID = filter.getString("intentUUID") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_INTENT_UUID",
                    "intent UUID is required"
                )
            )
            return
        }

        // Both key spellings are accepted for the tokenization id
        val tokenizationId =
            (filter.getString("tokenizationID") ?: filter.getString("tokenizationId")) ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_TOKENIZATION_ID",
                    "Tokenization id is required"
                )
            )
            return
        }

        // These three are optional and are passed to the terminal as null when absent.
        val customerReferenceNumber = filter.getString("customerReferenceNumber")
        val surchargeAmount = filter.getLong("surchargeAmount")
        val taxPercentage = filter.getLong("taxPercentage")

        val sdk = provider.terminalSdk
        val terminal = provider.activity?.let { sdk?.getTerminal(it, uuid) }

        // A null terminalSdk or activity also ends here as TERMINAL_NOT_FOUND.
        if (terminal == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $uuid = not found"
                )
            )
            return
        }

        try {
            // The amount goes over as its decimal string with no scaling, so 1500 becomes "1500".
            terminal.purchaseWithTokenization(
                amount.toString(),
                tokenizationId,
                intentUUID,
                customerReferenceNumber,
                surchargeAmount,
                taxPercentage,
                object : SendTransactionListener {
                    override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
                        // Serializing and parsing back yields an untyped map that the channel can
                        // carry. Gson reads numbers in such a map as Double, so a field of 1500
                        // arrives as 1500.0.
                        val dataMap = gson.fromJson(
                            gson.toJson(transactionResponse),
                            Map::class.java
                        ) as Map<String, Any?>
                        sendPurchaseEvent(
                            intentUUID,
                            "sendPurchaseTransactionCompleted",
                            data = dataMap
                        )
                    }

                    override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
                        sendPurchaseEvent(
                            intentUUID,
                            "sendTransactionFailure",
                            message = ResponseHandler.eventMessage(sendTransactionFailure)
                        )
                    }

                    // Only defers to the interface's default handling, and no purchaseEvent is
                    // sent for this case.
                    override fun onWeldariaException(weldariaException: WeldariaException) {
                        super.onWeldariaException(weldariaException)
                    }
                }
            )
            // Success here only means the call was issued without throwing; the purchase result
            // comes later through the listener.
            response(
                ResponseHandler.success(
                    "Purchase with tokenization operation started"
                )
            )
        } catch (e: Exception) {
            // Only exceptions thrown synchronously while starting the purchase reach this block;
            // later failures come through onSendTransactionFailure.
            Timber.tag("PurchaseWithTokenizationOperation")
                .e(e, "Purchase with tokenization failed")
            response(
                ResponseHandler.errorFromFailure(
                    "PURCHASE_WITH_TOKENIZATION_FAILED",
                    e,
                    "Purchase with tokenization failed"
                )
            )
        }
    }

    private fun sendPurchaseEvent(
        intentUUID: String,
        eventType: String,
        message: String? = null,
        data: Any? = null
    ) {
        // Every event carries intentUUID and type. The message and data keys are added only when
        // they are non-null, so a failure event has no data and a completion event has no message.
        val eventData = mutableMapOf<String, Any?>(
            "intentUUID" to intentUUID,
            "type" to eventType
        )

        message?.let { eventData["message"] = it }
        data?.let { eventData["data"] = it }

        try {
            // Flutter method channels must be invoked on the platform main thread, so the call is
            // posted to the main looper whatever thread the listener runs on.
            Handler(Looper.getMainLooper()).post {
                provider.methodChannel.invokeMethod("purchaseEvent", eventData)
            }
        } catch (e: Exception) {
            // This only covers errors raised while posting; the posted block itself runs later,
            // outside this try.
            Timber.e(e, "Failed to send purchase event: $eventType for intentUUID: $intentUUID with error: ${e.message}")
        }
    }
}
