/*
 * Generates a QR code on a terminal for a given id and amount, with an optional customer reference
 * and an optional location. Arguments are checked in order (uuid, id, then amount), and the first
 * missing one is reported as a coded error. The terminal is then looked up through the provider,
 * and the SDK call answers through a listener. On success the QR result is flattened into a map
 * tagged with responseType. An SDK exception becomes a coded error, and a throw while starting the
 * call is logged and reported under GENERATE_QR_CODE_FAILED.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import timber.log.Timber

/** Generates a QR code through the terminal. */
internal class GenerateQrCodeOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    private val gson = Gson()

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // The terminal id is read from the key uuid here, while the create and delete operations
        // read terminalUUID.
        val uuid = filter.getString("uuid")
            ?: return response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
        val id = filter.getString("id")
            ?: return response(ResponseHandler.error("MISSING_ID", "ID is required"))
        // amount may arrive as a String or a Long; it is passed on as a String.
        val amount = filter.getString("amount")
            ?: filter.getLong("amount")?.toString()
            ?: return response(ResponseHandler.error("MISSING_AMOUNT", "Amount is required"))
        // Optional: a null reference is passed to generateQrCode as it is.
        val customerReferenceNumber = filter.getString("customerReferenceNumber")
        val lat = filter.getDouble("lat")
        val long = filter.getDouble("long")
        val isLocationFromMock = filter.getBoolean("isLocationFromMock")
        // A location is built only when both lat and long are present; if either is missing, null
        // is sent and isLocationFromMock is not used.
        val location = if (lat != null && long != null) {
            Location(long, lat, isLocationFromMock)
        } else {
            null
        }
        val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
            ?: return response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
        try {
            terminal.generateQrCode(
                id,
                amount,
                location,
                customerReferenceNumber,
                object : GenerateQrCodeListener {
                    override fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode) {
                        // Convert the result to a plain map.
                        val json = gson.toJson(qrCode)
                        // The TypeToken keeps the Map<String, Any?> type for Gson, and
                        // toMutableMap gives a copy that can take an added key.
                        val type = object : TypeToken<Map<String, Any?>>() {}.type
                        val map = gson.fromJson<Map<String, Any?>>(json, type).toMutableMap()
                        // If the QR object itself produces a responseType field, this value
                        // replaces it.
                        map["responseType"] = "GenerateQrCode"
                        response(ResponseHandler.success("QR code generated", map))
                    }

                    override fun onWeldariaException(weldaRiaException: WeldariaException) {
                        response(
                            ResponseHandler.errorFromFailure(
                                "GENERATE_QR_CODE_FAILURE",
                                weldaRiaException,
                                "Generate QR code failed"
                            )
                        )
                    }

                    override fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure) {}
                }
            )
        } catch (e: Exception) {
            Timber.tag("GenerateQrCodeOperation").e(e, "Generate QR code failed")
            response(ResponseHandler.errorFromFailure("GENERATE_QR_CODE_FAILED", e, "Generate QR code failed: ${e.message}"))
        }
    }
}
