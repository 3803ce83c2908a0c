/*
 * Starts a QR payment on a terminal and relays its progress to the Flutter side over a method
 * channel. run reads and checks the arguments, builds an optional Location, and looks up the
 * terminal through the provider. It then calls generateQrCodeWithUi with a listener and answers
 * the caller once, right after the start. Each listener callback turns its SDK object into a map
 * through Gson and passes it to sendPurchaseWithQREvent, which posts a purchaseWithQREvent call
 * tagged with the id and an event type onto the main looper. The caller therefore gets one
 * immediate response, followed by a stream of events.
 */
package com.example.flutter_terminal_sdk.common.operations

import android.os.Handler
import android.os.Looper
import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.IntentDetails
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.utils.WeldariaException
import timber.log.Timber

class PurchaseWithQROperation (

    provider: TerminalSdkProvider,
) : BaseOperation(provider) {

    /**
     * One Gson instance is shared by every listener callback created by this operation.
     */
    private val gson = Gson()

    /**
     * Arguments are checked in the order uuid, id, amount, and the first missing one ends the call
     * with its own error code before anything starts.
     */
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val uuid = filter.getString("uuid")
        if (uuid == null) {
            response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
            return
        }

        val id = filter.getString("id")
        if (id == null) {
            response(ResponseHandler.error("MISSING_id", "Terminal id is required"))
            return
        }

        // Amount stays a string and is handed to the SDK unparsed.
        val amount = filter.getString("amount")
        if (amount == null) {
            response(ResponseHandler.error("MISSING_AMOUNT", "Amount is required"))
            return
        }

        val customerReferenceNumber = filter.getString("customerReferenceNumber")
        // enableUiDismiss defaults to true when absent, while isLocationFromMock may stay null and
        // is passed on as is.
        val enableUiDismiss = filter.getBoolean("enableUiDismiss") ?: true
        val latitude = filter.getDouble("lat")
        val longitude = filter.getDouble("long")
        val isLocationFromMock = filter.getBoolean("isLocationFromMock")

        // A location is built only when both coordinates arrive, so a lat of 24.7 with no long
        // yields null and no location is sent.
        val location = if (latitude != null && longitude != null) {
            Location(
                longitude = longitude,
                latitude = latitude,
                isLocationFromMock = isLocationFromMock,
            )
        } else null

        // A null terminalSdk, a missing activity and an unknown uuid all end in TERMINAL_NOT_FOUND.
        provider.activity?.let { activity -> provider.terminalSdk?.getTerminal(activity, uuid) }?.let { terminal ->
            Timber.d("Got Terminal successfully")
            // This try covers only building the listener and the start call, so a throw from
            // generateQrCodeWithUi becomes PURCHASE_FAILED. Callbacks that fire after run has
            // returned are outside it.
            try {
                // Every callback captures id, so each event carries the caller's id as intentUUID.
                val qrPaymentUiListener = object : QrPaymentUiListener {
                    override fun onQrUiPresented(qrCode: GeneratedQRCode) {
                        // The JSON round trip turns the SDK object into plain maps, lists,
                        // strings, numbers and booleans that the channel codec can carry. Gson
                        // reads numbers into a raw Map as Double, so an integer field 5 arrives as
                        // 5.0.
                        val jsonString = gson.toJson(qrCode)
                        Timber.tag("PurchaseWithQrOperation").d("onQrUiPresented : $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent( id, "qrUiPresented", null, dtoMap)
                    }

                    override fun onQrPaymentStatusUpdated(status: QrStatusResponse) {
                        val jsonString = gson.toJson(status)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentStatusUpdated: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent(id, "qrPaymentStatusUpdated", null, dtoMap)
                    }

                    override fun onQrPaymentStatusExpired(status: QrStatusResponse) {
                        val jsonString = gson.toJson(status)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentStatusExpired: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent(id, "qrPaymentStatusExpired", null, dtoMap)
                    }

                    override fun onQrPaymentStatusCompleted(status: QrStatusResponse) {
                        val jsonString = gson.toJson(status)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentStatusCompleted: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent(id, "qrPaymentStatusCompleted", null, dtoMap)
                    }

                    override fun onQrPaymentApproved(intent: IntentDetails) {
                        val jsonString = gson.toJson(intent)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentApproved: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent(id, "qrPaymentApproved", null, dtoMap)
                    }

                    override fun onQrPaymentDeclined(intent: IntentDetails?) {
                        val jsonString = gson.toJson(intent)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentDeclined: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java) as Map<*, *>
                        sendPurchaseWithQREvent(id, "qrPaymentDeclined", null, dtoMap)
                    }

                    // A failure carries only a message and no data map.
                    override fun onQrPaymentFailure(message: String) {
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentFailure: $message")
                        sendPurchaseWithQREvent(id, "qrPaymentFailure", message, null)
                    }

                    override fun onQrPaymentStatusFailed(status: QrStatusResponse) {
                        val jsonString = gson.toJson(status)
                        Timber.tag("PurchaseWithQrOperation").d("onQrPaymentStatusFailed: $jsonString")
                        val dtoMap = gson.fromJson(jsonString, Map::class.java)
                        sendPurchaseWithQREvent(id, "qrPaymentStatusFailed", null, dtoMap)
                    }

                    override fun onUiClosed() {
                        Timber.tag("PurchaseWithQrOperation").d("onUiClosed")
                        // uiClosed sends neither message nor data, so the payload holds just
                        // intentUUID and type.
                        sendPurchaseWithQREvent(id, "uiClosed", null, null)
                    }

                    // SDK exceptions reuse the type qrPaymentFailure, so the receiver sees them
                    // the same as onQrPaymentFailure. A fixed text stands in when the exception
                    // has no message.
                    override fun onWeldariaException(weldaRiaException: WeldariaException) {
                        val message = weldaRiaException.message ?: "QR payment failed"
                        Timber.tag("PurchaseWithQrOperation").e("onWeldariaException: $message")
                        sendPurchaseWithQREvent(id, "qrPaymentFailure", message, null)
                    }
                }

                // Both calls differ only in the location argument, which is null in the else
                // branch.
                if (location != null) {
                    terminal.generateQrCodeWithUi(
                        id,
                        amount,
                        location,
                        customerReferenceNumber,
                        enableUiDismiss,
                        qrPaymentUiListener
                    )
                } else {
                    terminal.generateQrCodeWithUi(
                        id,
                        amount,
                        null,
                        customerReferenceNumber,
                        enableUiDismiss,
                        qrPaymentUiListener
                    )
                }

                // Success here means the flow was started, not that the payment went through; the
                // outcome comes later as events.
                response(ResponseHandler.success("Purchase with QR operation started"))
            } catch (e: Exception) {
                Timber.tag("PurchaseWithQrOperation").e(e, "Purchase operation failed")
                response(ResponseHandler.errorFromFailure("PURCHASE_FAILED", e, "Purchase with qr failed"))
            }
        } ?: run {
            // The error text includes the uuid the caller sent.
            response(ResponseHandler.error("TERMINAL_NOT_FOUND" , "Terminal with uuid = $uuid = not found"))
        }
    }

    private fun sendPurchaseWithQREvent(
        id: String,
        eventType: String,
        message: String?,
        data: Any?
    ) {
        // intentUUID and type are always present. message and data are added only when non-null,
        // so the receiver sees missing keys rather than null values.
        val arguments = mutableMapOf<String, Any?>(
            "intentUUID" to id,
            "type" to eventType
        )

        if (message != null) {
            arguments["message"] = message
        }

        if (data != null) {
            arguments["data"] = data
        }

        try {
            // Method channel calls must run on the platform main thread, and callbacks may arrive
            // on other threads, so the call is posted to the main looper. post returns at once, so
            // this catch sees only failures in creating the Handler or posting, not in
            // invokeMethod itself. Any such failure is logged and rethrown into the SDK callback
            // that called this method.
            Handler(Looper.getMainLooper()).post {
                provider.methodChannel.invokeMethod("purchaseWithQREvent", arguments)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to send purchase with qr event: $eventType for id: $id with error: ${e.message}")
            throw e
        }
    }
}
