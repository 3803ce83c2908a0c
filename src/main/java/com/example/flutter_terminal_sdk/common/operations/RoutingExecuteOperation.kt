/*
 * Executes a stored routing session on a terminal, using the acquirer terminal ID the caller
 * selected. It needs the terminal uuid, the selected acquirer ID and the session ID. It looks up
 * the session, then resolves the terminal, preferring the one stored with that session. Unlike a
 * started-style reply, the response callback is called only from the listener when the transaction
 * finishes, or from the catch block. The stored session is cleared on completion, on failure, or
 * when the execute call throws.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import timber.log.Timber

class RoutingExecuteOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    /**
     * Used to turn the purchase response into a map by writing it to JSON and reading it back.
     */
    private val gson = Gson()

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val uuid = filter.getString("uuid") ?: run {
            response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
            return
        }

        val selectedTerminalID = filter.getString("selectedAcquirerTerminalId") ?: run {
            response(ResponseHandler.error("MISSING_SELECTED_TERMINAL_ID", "Selected Acquirer Terminal ID is required"))
            return
        }

        // Optional; a missing value is passed through as null.
        val customerReference = filter.getString("customerReferenceNumber")
        val sessionId = filter.getString("sessionId") ?: run {
            response(ResponseHandler.error("MISSING_SESSION", "Session Id is required"))
            return
        }

        // The session must already be stored under this ID, or the call ends here with
        // SESSION_NOT_FOUND.
        val session = provider.getRoutingSession(sessionId) ?: run {
            response(ResponseHandler.error("SESSION_NOT_FOUND", "No session found for sessionId = $sessionId"))
            return
        }

        // The terminal stored with the session wins. The uuid lookup is used only when there is
        // none, and that lookup needs both an activity and the SDK.
        val terminal = provider.getRoutingTerminal(sessionId)
            ?: provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
            ?: run {
                response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
                return
            }

        Timber.d("Got Terminal successfully")

        // The try only wraps the routingExecute call itself. On a throw, the session is cleared
        // and an error is sent.
        try {
            Timber.tag("RoutingExecuteOperation")
                .d("Executing routing with sessionId: $sessionId, selectedAcquirerTerminalId: $selectedTerminalID, customerReferenceNumber: $customerReference")
            Timber.tag("RoutingExecuteOperation").d("Session details: $session")

            terminal.routingExecute(
                session,
                selectedTerminalID,
                customerReference,
                object : SendTransactionListener {
                    override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
                        // Clearing the session here means a second execute with the same sessionId
                        // would fail with SESSION_NOT_FOUND.
                        provider.clearRoutingSession(sessionId)
                        Timber.tag("RoutingExecuteOperation")
                            .d("Routing execute completed $transactionResponse")

                        val jsonString = gson.toJson(transactionResponse)
                        // Reading into a raw Map makes Gson turn JSON numbers into Double, so an
                        // amount of 1000 comes back as 1000.0.
                        val responseMap = gson.fromJson(jsonString, Map::class.java)
                        response(ResponseHandler.success("ROUTING_EXECUTE_SUCCESS", responseMap))
                    }

                    override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
                        Timber.tag("RoutingExecuteOperation")
                            .d("Routing execute failed $sendTransactionFailure")
                        // The session is also cleared on failure, so a failed routing cannot be
                        // retried with the same sessionId.
                        provider.clearRoutingSession(sessionId)
                        response(
                            ResponseHandler.errorFromFailure(
                                "ROUTING_EXECUTE_FAILURE",
                                sendTransactionFailure,
                                "Routing execute failed"
                            )
                        )
                    }

                    override fun onWeldariaException(exception: WeldariaException) {
                        super.onWeldariaException(exception)
                    }
                }
            )
        } catch (e: Exception) {
            Timber.tag("RoutingExecuteOperation").e(e, "ROUTING_EXECUTE_FAILED")
            // Clearing the session here as well keeps a session from being left stored after a
            // synchronous error.
            provider.clearRoutingSession(sessionId)
            response(ResponseHandler.errorFromFailure("ROUTING_EXECUTE_FAILED", e, "Routing execute failed"))
        }
    }
}
