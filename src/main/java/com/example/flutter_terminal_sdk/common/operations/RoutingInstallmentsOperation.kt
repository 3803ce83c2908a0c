/*
 * Runs the installments step that follows a routing lookup: it validates the arguments, converts
 * the raw installment list into option objects, fetches the routing session stored under the
 * session id, and asks the terminal to send the installment transaction. Each failed check answers
 * once through the response callback with an error code and returns early. The outcome arrives
 * through a listener, which clears the stored session and answers with a success map or a failure.
 * The session id is the intentUUID that the lookup step sent back as "sessionId".
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.softpos.reader_ui.InstallmentOption
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import timber.log.Timber

class RoutingInstallmentsOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    private val gson = Gson()

    /**
     * The suppression covers casting Gson's untyped Map result to Map<String, Any?> in the
     * completion callback.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    ) {

        val terminalUUID = filter.getString("uuid") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_UUID",
                    "Terminal uuid is required",
                )
            )
            return
        }

        val selectedAcquirerTerminalId = filter.getString("selectedAcquirerTerminalId") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_SELECTED_TERMINAL_ID",
                    "Selected Acquirer Terminal ID is required",
                )
            )
            return
        }

        // Optional; when absent, null is passed on to the terminal as the customer reference
        // number.
        val customerReferenceNumber = filter.getString("customerReferenceNumber")

        val sessionId = filter.getString("sessionId") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_SESSION",
                    "Session Id is required",
                )
            )
            return
        }

        val rawInstallmentOptions = filter.getList("installmentOptions")
        // The parser returns null for a missing list, an empty list, or any item that fails to
        // convert, so all three cases produce MISSING_INSTALLMENT_OPTIONS.
        val installmentOptions = parseInstallmentOptions(rawInstallmentOptions)

        if (installmentOptions == null) {
            response(
                ResponseHandler.error(
                    "MISSING_INSTALLMENT_OPTIONS",
                    "A non-empty list of installment options is required",
                )
            )
            return
        }

        // A session is found only if a lookup stored it and this step has not yet cleared it; a
        // repeat call after an outcome gets SESSION_NOT_FOUND.
        val routingSession = provider.getRoutingSession(sessionId) ?: run {
            response(
                ResponseHandler.error(
                    "SESSION_NOT_FOUND",
                    "No session found for sessionId = $sessionId",
                )
            )
            return
        }

        // Prefer the terminal saved during routing lookup, otherwise resolve it by uuid
        var terminal =
            provider.getRoutingTerminal(sessionId) ?: provider.activity?.let { activity ->
                provider.terminalSdk?.getTerminal(
                    activity,
                    terminalUUID,
                )
            }

        if (terminal == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $terminalUUID = not found",
                )
            )
            return
        }

        Timber.d("Got Terminal successfully")

        try {
            Timber.tag("RoutingInstallmentsOperation").d(
                "Executing routing installments with sessionId: $sessionId, selectedAcquirerTerminalId: $selectedAcquirerTerminalId, options: ${installmentOptions.size}, customerReferenceNumber: $customerReferenceNumber"
            )

            // The response is sent from the listener methods below, not when this call returns;
            // exceptions thrown by the call itself go to the catch.
            terminal.routingInstallments(
                routingSession = routingSession,
                selectedAcquirerTerminalId = selectedAcquirerTerminalId,
                installmentOptions = installmentOptions,
                customerReferenceNumber = customerReferenceNumber,
                object : SendTransactionListener {
                    override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
                        provider.clearRoutingSession(sessionId)
                        Timber.tag("RoutingInstallmentsOperation")
                            .d("Routing installments completed $transactionResponse")

                        // The Gson round trip turns the response object into a plain map for the
                        // method channel; numeric fields come back as Double, so a count of 3
                        // arrives as 3.0.
                        val jsonString = gson.toJson(transactionResponse)
                        val responseMap = gson.fromJson(jsonString, Map::class.java) as Map<String, Any?>
                        response(
                            ResponseHandler.success(
                                "ROUTING_INSTALLMENTS_SUCCESS",
                                responseMap
                            )
                        )
                    }

                    override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
                        Timber.tag("RoutingInstallmentsOperation")
                            .d("Routing installments failed $sendTransactionFailure")

                        // Failure clears the session as well, so a retry with this sessionId gets
                        // SESSION_NOT_FOUND until a lookup stores a session under it again.
                        this@RoutingInstallmentsOperation.provider.clearRoutingSession(sessionId)
                        response(
                            ResponseHandler.errorFromFailure(
                                "ROUTING_INSTALLMENTS_FAILURE",
                                sendTransactionFailure,
                                "Routing installments failed"
                            )
                        )
                    }

                    override fun onWeldariaException(e: WeldariaException) {
                        super.onWeldariaException(e)
                    }
                }
            )
        } catch (e: Exception) {
            Timber.tag("RoutingInstallmentsOperation").e(e, "ROUTING_INSTALLMENTS_FAILED")
            // A thrown exception also clears the session and uses ROUTING_INSTALLMENTS_FAILED, a
            // different code from the listener's ROUTING_INSTALLMENTS_FAILURE.
            provider.clearRoutingSession(sessionId)
            response(
                ResponseHandler.errorFromFailure(
                    "ROUTING_INSTALLMENTS_FAILED",
                    e,
                    "Routing installments failed"
                )
            )
        }
    }

    /**
     * Returns null for a null or empty list. Each item must be a map with numeric
     * installmentCount, installmentPercentage and totalCalculatedAmount and a string paymentPlan.
     * A missing key or wrong type throws inside map and is caught, so one bad item discards the
     * whole list. Any Number type is accepted: installmentCount 3.0 becomes 3, and 2.9 becomes 2
     * because toInt truncates.
     */
    private fun parseInstallmentOptions(raw: List<*>?): List<InstallmentOption>? {
        if (raw.isNullOrEmpty()) return null

        return try {
            raw.map { item ->
                val map = item as Map<*, *>
                InstallmentOption(
                    installmentCount = (map["installmentCount"] as Number).toInt(),
                    installmentPercentage = (map["installmentPercentage"] as Number).toDouble(),
                    paymentPlan = map["paymentPlan"] as String,
                    totalCalculatedAmount = (map["totalCalculatedAmount"] as Number).toDouble()
                )
            }
        } catch (e: Exception) {
            Timber.tag("RoutingInstallmentsOperation").e(e, "Failed to parse installment options")
            null
        }
    }
}
