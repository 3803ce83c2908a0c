/*
 * Starts a routing lookup on a terminal, which reads a card and requests routing, and streams its
 * progress back to the caller as events. The run method validates the arguments, builds an
 * optional payment scheme and location, resolves the terminal, and answers as soon as the lookup
 * has started. Card-reader and lookup callbacks then each send a "RoutingLookupEvent" over the
 * method channel, tagged with the intentUUID so the caller can match events to its request. A
 * completed lookup stores the routing session and terminal under the intentUUID for the
 * installments step, which receives that id as "sessionId".
 */
package com.example.flutter_terminal_sdk.common.operations

import android.os.Handler
import android.os.Looper

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.terminalsdk.RoutingSession
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.PaymentScheme
import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import java.util.Locale

import timber.log.Timber

class RoutingLookupOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    private val gson = Gson()

    override fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    ) {

        val terminalUuid = filter.getString("uuid") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_UUID",
                    "Terminal uuid is required",
                )
            )
            return
        }

        // The amount is read as a Long and passed on unchanged; this operation sets no bounds of
        // its own.
        val amount = filter.getLong("amount") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_AMOUNT",
                    "Amount is required",
                )
            )
            return
        }

        // The intentUUID identifies this lookup in every event sent back and is the key for the
        // saved session and terminal.
        val intentUUID = filter.getString("intentUUID") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_INTENT_UUID",
                    "intent UUID is required",
                )
            )
            return
        }

        val schemeString = filter.getString("scheme")
        // Optional. Locale.ROOT keeps the case mapping independent of the device locale. An
        // unrecognised name makes valueOf throw IllegalArgumentException, which is answered with
        // an error response here.
        val scheme = try {
            // A lower- or mixed-case name is matched against the enum constant names after
            // upper-casing. An absent scheme leaves scheme null, and null is passed on as the
            // payment scheme.
            schemeString?.uppercase(Locale.ROOT)?.let { PaymentScheme.valueOf(it) }
        } catch (e: IllegalArgumentException) {
            response(
                ResponseHandler.error(
                    "INVALID_SCHEME",
                    "Payment scheme $schemeString is not supported",
                )
            )
            return
        }

        val lat = filter.getDouble("lat")
        val lon = filter.getDouble("long")
        val isLocationFromMock = filter.getBoolean("isLocationFromMock")
        // A location is built only when both lat and long are present; for example, lat 24.7 with
        // no long gives null, and the overload without a location is used.
        val location = if (lat != null && lon != null) {
            Location(longitude = lon, latitude = lat, isLocationFromMock = isLocationFromMock)
        } else null

        // The result is null when the activity or the SDK instance is missing, or when the SDK
        // finds no terminal for the uuid.
        val terminal = provider.activity?.let { activity ->
            provider.terminalSdk?.getTerminal(
                activity,
                terminalUuid,
            )
        }

        if (terminal == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $terminalUuid = not found",
                )
            )
            return
        }
        Timber.d("Got Terminal successfully")

        // Each reader callback maps to one event type string, sent with the intentUUID. Only
        // card-read failures, reader errors and card-read success carry a message, and no reader
        // event carries data.
        val readCardListener = object : ReadCardListener {
            override fun onReaderClosed() {
                Timber.tag("RoutingLookupOperation").d("onReaderClosed")
                sendRoutingLookupEvent(intentUUID, "readerClosed", null, null)
            }

            override fun onReaderDismissed() {
                Timber.tag("RoutingLookupOperation").d("onReaderDismissed")
                sendRoutingLookupEvent(intentUUID, "readerDismissed", null, null)
            }

            override fun onReaderDisplayed() {
                Timber.tag("RoutingLookupOperation").d("onReaderDisplayed")
                sendRoutingLookupEvent(intentUUID, "readerDisplayed", null, null)
            }

            override fun onReadCardSuccess() {
                Timber.tag("RoutingLookupOperation").d("onReadCardSuccess")
                sendRoutingLookupEvent(intentUUID, "cardReadSuccess", "Card read successfully", null)
            }

            override fun onReadCardFailure(readCardFailure: ReadCardFailure) {
                Timber.tag("RoutingLookupOperation").d("onReadCardFailure $readCardFailure")
                sendRoutingLookupEvent(
                    intentUUID,
                    "cardReadFailure",
                    ResponseHandler.eventMessage(readCardFailure),
                    null
                )
            }

            override fun onReaderWaiting() {
                Timber.tag("RoutingLookupOperation").d("onReaderWaiting")
                sendRoutingLookupEvent(intentUUID, "readerWaiting", null, null)
            }

            override fun onReaderReading() {
                Timber.tag("RoutingLookupOperation").d("onReaderReading")
                sendRoutingLookupEvent(intentUUID, "readerReading", null, null)
            }

            override fun onReaderRetry() {
                Timber.tag("RoutingLookupOperation").d("onReaderRetry")
                sendRoutingLookupEvent(intentUUID, "readerRetry", null, null)
            }

            override fun onPinEntering() {
                Timber.tag("RoutingLookupOperation").d("onPinEntering")
                sendRoutingLookupEvent(intentUUID, "pinEntering", null, null)
            }

            override fun onReaderFinished() {
                Timber.tag("RoutingLookupOperation").d("onReaderFinished")
                sendRoutingLookupEvent(intentUUID, "readerFinished", null, null)
            }

            override fun onReaderError(error: String?) {
                Timber.tag("RoutingLookupOperation").d("onReaderError $error")
                // A null error text is replaced, so a readerError event always has a message.
                sendRoutingLookupEvent(intentUUID, "readerError", error ?: "Unknown reader error", null)
            }

            override fun onReadingStarted() {
                Timber.tag("RoutingLookupOperation").d("onReadingStarted")
                sendRoutingLookupEvent(intentUUID, "readingStarted", null, null)
            }

            override fun onWeldariaException(e: WeldariaException) {
                super.onWeldariaException(e)
            }

        }

        // Only a completed lookup stores state. A failure sends an event with a message built from
        // the failure object and saves nothing, so a later installments call with this id answers
        // SESSION_NOT_FOUND.
        val routingLookupListener = object : RoutingLookupListener {

            override fun onRoutingLookupCompleted(routingResponse: RoutingResponse,session: RoutingSession) {
                Timber.tag("RoutingLookupOperation").d("onRoutingLookupCompleted $routingResponse")
                Timber.tag("RoutingLookupOperation").d("onRoutingLookupCompleted session: ${session.toString()}")
                val jsonString = gson.toJson(routingResponse)
                // The Gson round trip turns the routing response into a plain map that the method
                // channel can carry.
                val responseMap = gson.fromJson(jsonString, Map::class.java) as Map<String, Any?>

                // Keep session and terminal so the installments step can pick them up by intentUUID
                provider.saveRoutingSession(intentUUID, session)
                provider.saveRoutingTerminal(intentUUID, terminal)
                // The sessionId in the event is the same intentUUID used as the storage key above,
                // which is what the installments operation looks up.
                val data = mapOf("response" to responseMap, "sessionId" to intentUUID)
                sendRoutingLookupEvent(intentUUID, "routingLookupCompleted", null, data)
            }

            override fun onRoutingLookupFailure(routingLookupFailure: RoutingLookupFailure) {
                Timber.tag("RoutingLookupOperation").d("onRoutingLookupFailure $routingLookupFailure")
                sendRoutingLookupEvent(
                    intentUUID,
                    "routingLookupFailure",
                    ResponseHandler.eventMessage(routingLookupFailure),
                    null
                )
            }

            override fun onWeldariaException(e: WeldariaException) {
                super.onWeldariaException(e)
            }
        }

        // Which routingLookup overload runs depends only on whether a location was built.
        try {
            if (location != null) {
                terminal.routingLookup(
                    amount = amount,
                    intentUUID = intentUUID,
                    paymentScheme = scheme,
                    location = location,
                    readCardListener = readCardListener,
                    routingLookupListener = routingLookupListener
                )
            } else {
                // Without a location the SDK's default is used
                terminal.routingLookup(
                    amount = amount,
                    intentUUID = intentUUID,
                    paymentScheme = scheme,
                    readCardListener = readCardListener,
                    routingLookupListener = routingLookupListener
                )
            }


            // This success only means the lookup has started; its outcome arrives later as
            // RoutingLookupEvent messages, not through this response.
            response(
                ResponseHandler.success(
                    "Routing lookup started"
                )
            )
        } catch (e: Exception) {
            Timber.tag("RoutingLookupOperation").e(e, "Exception during routing lookup: ${e.message}")
            // Exceptions thrown while starting the lookup are answered here and produce no event.
            response(ResponseHandler.errorFromFailure("PURCHASE_FAILED", e, "Routing lookup failed"))
        }
    }

    /**
     * Builds the event map and delivers it on the main thread. The map always holds intentUUID and
     * type, and message and data are added only when non-null, so the receiver sees a missing key
     * rather than a null value. For example, readerError with text "x" yields intentUUID, type
     * "readerError" and message "x".
     */
    private fun sendRoutingLookupEvent(
        intentUUID: String,
        eventType: String,
        message: String?,
        data: Any?
    ) {

        val eventData = mutableMapOf<String, Any?>(
            "intentUUID" to intentUUID,
            "type" to eventType
        )

        message?.let { eventData["message"] = it }
        data?.let { eventData["data"] = it }

        try {
            // Posting to the main looper runs invokeMethod on the main thread, whichever thread
            // the callback came from. The catch surrounds only creating the handler and posting,
            // because invokeMethod runs later inside the posted block.
            Handler(Looper.getMainLooper()).post {
                provider.methodChannel.invokeMethod("RoutingLookupEvent", eventData)
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Failed to send RoutingLookup event: $eventType for intentUUID: $intentUUID with error: ${e.message}"
            )
            // The exception is rethrown after logging, so it reaches the listener callback that
            // called this method.
            throw e
        }
    }
}
