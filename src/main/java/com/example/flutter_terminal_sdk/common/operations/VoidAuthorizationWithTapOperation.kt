/*
 * Checks the arguments for a tap-based void of an earlier authorization, finds the terminal and
 * starts the void on it. The caller gets one reply straight away: an error map, or a success map
 * that only means the void was started. Card reader progress and the final void result arrive
 * later through two listeners. Each callback becomes a map that is posted to the main thread and
 * sent over the provider's method channel as a "voidAuthorizationWithTapEvent" call, keyed by the
 * authorization UUID.
 */
package com.example.flutter_terminal_sdk.common.operations

import android.os.Handler
import android.os.Looper

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.VoidListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.listeners.failures.VoidFailure

import timber.log.Timber

class VoidAuthorizationWithTapOperation(
    provider: TerminalSdkProvider
) : BaseOperation(provider) {
    /**
     * Used only to round-trip the void response into a Map for the event data.
     */
    private val gson = Gson()

    /**
     * Checks run in order, and the first missing value ends the call with a single error response.
     */
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val terminalUuid = filter.getString("terminalUUID")
        // A missing terminalUUID and a missing uuid share the code MISSING_UUID; only the message
        // tells them apart.
        if (terminalUuid == null) {
            response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
            return
        }

        val amount = filter.getLong("amount")
        if (amount == null) {
            response(ResponseHandler.error("MISSING_AMOUNT", "Amount is required"))
            return
        }

        val uuid = filter.getString("uuid")
        if (uuid == null) {
            response(ResponseHandler.error("MISSING_UUID", "UUID is required"))
            return
        }

        // Both key spellings are accepted. When both are present, the lower-case
        // "authorizationUuid" wins.
        val authorizationUuid = filter.getString("authorizationUuid")
            ?: filter.getString("authorizationUUID")
        if (authorizationUuid == null) {
            response(ResponseHandler.error("MISSING_AUTHORIZATION_UUID", "Authorization UUID is required"))
            return
        }

        // This value is optional, and null is passed through to the terminal unchanged.
        val customerReferenceNumber = filter.getString("customerReferenceNumber")

        val currentActivity = provider.activity
        // A missing activity is reported with the same code and message as a missing terminal, so
        // the response cannot tell the two cases apart.
        if (currentActivity == null) {
            response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $terminalUuid = not found"))
            return
        }

        // If terminalSdk is null, the safe call yields null and falls into the not-found branch
        // below.
        val terminal = provider.terminalSdk?.getTerminal(currentActivity, terminalUuid)
        if (terminal == null) {
            response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $terminalUuid = not found"))
            return
        }

        try {
            // Each reader callback maps to a fixed event type string. Only reader errors, card
            // read success and card read failure add a message, and a null reader error becomes
            // "Unknown reader error".
            val readCardListener = object : ReadCardListener {
                override fun onReaderDisplayed() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerDisplayed")
                }

                override fun onReaderDismissed() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerDismissed")
                }

                override fun onReaderError(error: String?) {
                    val errorMessage = error ?: "Unknown reader error"
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerError", errorMessage)
                }

                override fun onReadingStarted() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readingStarted")
                }

                override fun onReadCardSuccess() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "cardReadSuccess", "Card read successfully")
                }

                override fun onReadCardFailure(readCardFailure: ReadCardFailure) {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "cardReadFailure", ResponseHandler.eventMessage(readCardFailure))
                }

                override fun onReaderClosed() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerClosed")
                }

                override fun onReaderWaiting() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerWaiting")
                }

                override fun onReaderReading() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerReading")
                }

                override fun onReaderRetry() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerRetry")
                }

                override fun onPinEntering() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "pinEntering")
                }

                override fun onReaderFinished() {
                    sendVoidAuthorizationWithTapEvent(authorizationUuid, "readerFinished")
                }
            }

            // The arguments are positional: amount, uuid, authorization UUID, the void listener,
            // the customer reference number, then the reader listener.
            terminal.voidAuthorizationWithTap(
                amount,
                uuid,
                authorizationUuid,
                object : VoidListener {
                    override fun onVoidCompleted(voidResponse: VoidAuthorizationResponse) {
                        Timber.tag("VoidAuthorizationWithTapOperation").d("onVoidCompleted")
                        // Serialising to JSON and parsing back as a Map leaves only plain maps,
                        // lists, strings, booleans and numbers. Gson parses untyped numbers as
                        // Double, so an integer field such as 1500 arrives as 1500.0.
                        sendVoidAuthorizationWithTapEvent(
                            authorizationUuid,
                            "voidWithTapCompleted",
                            data = gson.fromJson(gson.toJson(voidResponse), Map::class.java)
                        )
                    }

                    // A failure is sent under the type "sendTransactionFailure", and receivers
                    // must match that exact string.
                    override fun onVoidFailure(voidFailure: VoidFailure) {
                        Timber.tag("VoidAuthorizationWithTapOperation").d("onVoidFailure $voidFailure")
                        sendVoidAuthorizationWithTapEvent(
                            authorizationUuid,
                            "sendTransactionFailure",
                            ResponseHandler.eventMessage(voidFailure)
                        )
                    }
                },
                customerReferenceNumber,
                readCardListener,
            )
            // Reached only if voidAuthorizationWithTap returned without throwing. The void's
            // outcome comes later through the listener events.
            response(ResponseHandler.success("Void authorization with tap started"))
        } catch (error: Exception) {
            Timber.tag("VoidAuthorizationWithTapOperation").e(error, "Void authorization with tap failed")
            response(
                ResponseHandler.errorFromFailure(
                    "VOID_AUTHORIZATION_WITH_TAP_FAILED",
                    error,
                    "Void authorization with tap failed"
                )
            )
        }
    }

    private fun sendVoidAuthorizationWithTapEvent(
        authorizationUuid: String,
        eventType: String,
        message: String? = null,
        data: Any? = null
    ) {
        // Both "uuid" and "authorizationUuid" carry the authorization UUID, not the request's uuid
        // argument.
        val event = mutableMapOf<String, Any?>(
            "uuid" to authorizationUuid,
            "authorizationUuid" to authorizationUuid,
            "type" to eventType
        )
        // The message and data keys are left out when absent, rather than set to null.
        message?.let { event["message"] = it }
        data?.let { event["data"] = it }

        // This try covers only posting the block. An exception from invokeMethod happens later on
        // the main thread and is not caught here.
        try {
            // The method channel must be used from the main thread
            Handler(Looper.getMainLooper()).post {
                provider.methodChannel.invokeMethod("voidAuthorizationWithTapEvent", event)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to send voidAuthorizationWithTap event: $eventType for $authorizationUuid: ${e.message}")
            // The rethrow passes the error to whoever called this method, which is the SDK's
            // listener callback for every event.
            throw e
        }
    }
}
