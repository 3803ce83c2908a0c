/*
 * Cancels a transaction by id on a terminal. Inputs are checked in order (transaction id, terminal
 * UUID, activity, terminal), and the first missing one ends the call with an error response. The
 * terminal's cancel use case is then fetched and called reflectively as a suspend function, with a
 * listener and a hand-built Continuation. Listener callbacks, a failed continuation result and
 * thrown exceptions all become responses. The settled flag keeps only the first asynchronous
 * outcome.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.CancelTransactionListener
import io.weldaria.terminalsdk.listeners.failures.CancelTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import timber.log.Timber

class CancelTransactionOperation(
    provider: TerminalSdkProvider
) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // Three key spellings are accepted and tried in this order; the first present as a String
        // is used.
        val transactionId = filter.getString("id")
            ?: filter.getString("transactionUUID")
            ?: filter.getString("transactionUuid")

        // Trimming turns a whitespace-only id such as "  " into an empty string, which is rejected
        // just like a missing one.
        val resolvedTransactionId = transactionId?.trim().orEmpty()
        if (resolvedTransactionId.isEmpty()) {
            return response(
                ResponseHandler.error(
                    "MISSING_ID",
                    "Transaction ID is required"
                )
            )
        }

        // An explicit terminalUUID argument takes priority over the provider's connected terminal.
        val terminalUUID = filter.getString("terminalUUID")
            ?: provider.getConnectedTerminalUUID()
            ?: return response(
                ResponseHandler.error(
                    "NO_TERMINAL",
                    "No connected terminal"
                )
            )

        val activity = provider.getActivity() ?: return response(
            ResponseHandler.error(
                "NO_ACTIVITY",
                "Activity reference is null"
            )
        )

        val terminal = provider.getTerminalSdk()?.getTerminal(activity, terminalUUID)
            ?: return response(
                ResponseHandler.error(
                    "INVALID_TERMINAL",
                    "No terminal found for UUID: $terminalUUID"
                )
            )

        // Shared by the listener and the continuation below; whichever fires first flips it, and
        // later outcomes are dropped.
        val settled = AtomicBoolean(false)

        // Ensures the response is delivered at most once.
        fun safeResolve(block: () -> Unit) {
            if (settled.compareAndSet(false, true)) {
                block()
            }
        }

        try {
            // The cancel use case is reached through reflection on the terminal.
            val cancelUseCaseMethod = terminal.javaClass
                .getDeclaredMethod("provideCancelTransactionUseCase")
            // getDeclaredMethod can return a non-public method, so access must be enabled first or
            // invoke throws IllegalAccessException.
            cancelUseCaseMethod.isAccessible = true
            // A null use case is reported directly, since no callback has been registered yet.
            val useCase = cancelUseCaseMethod.invoke(terminal)
                ?: return response(
                    ResponseHandler.error(
                        "CANCEL_FAILED",
                        "Cancel transaction use case is unavailable"
                    )
                )

            // These four types match the JVM form of a Kotlin suspend function, whose parameter
            // list ends with a Continuation.
            val invokeMethod = useCase.javaClass.getDeclaredMethod(
                "invoke",
                String::class.java,
                String::class.java,
                CancelTransactionListener::class.java,
                Continuation::class.java
            )
            invokeMethod.isAccessible = true

            // The first String argument is passed as null and the trimmed id as the second.
            invokeMethod.invoke(
                useCase,
                null,
                resolvedTransactionId,
                object : CancelTransactionListener {
                    // Only canceled = true is reported; the PurchaseResponse data is not
                    // forwarded.
                    override fun onCancelTransactionSuccess(responseData: PurchaseResponse) {
                        safeResolve {
                            response(
                                ResponseHandler.success(
                                    "Transaction cancelled",
                                    mapOf("canceled" to true)
                                )
                            )
                        }
                    }

                    override fun onCancelTransactionFailure(reason: CancelTransactionFailure) {
                        safeResolve {
                            response(
                                ResponseHandler.errorFromFailure(
                                    code = "CANCEL_FAILED",
                                    failure = reason,
                                    fallbackMessage = "Cancel transaction failed"
                                )
                            )
                        }
                    }

                    // SDK exceptions share the CANCEL_FAILED code with listener failures, so
                    // callers see one code for failures after the terminal is found.
                    override fun onWeldariaException(weldaRiaException: WeldariaException) {
                        safeResolve {
                            response(
                                ResponseHandler.errorFromFailure(
                                    code = "CANCEL_FAILED",
                                    failure = weldaRiaException,
                                    fallbackMessage = "Cancel transaction failed"
                                )
                            )
                        }
                    }
                },
                object : Continuation<Unit> {
                    override val context: CoroutineContext = EmptyCoroutineContext
                    // A successful result sends nothing, because the outcome arrives through the
                    // listener; only an exception delivered here becomes a response.
                    override fun resumeWith(result: Result<Unit>) {
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            safeResolve {
                                response(
                                    ResponseHandler.errorFromFailure(
                                        code = "CANCEL_FAILED",
                                        failure = error,
                                        fallbackMessage = "Cancel transaction failed"
                                    )
                                )
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Timber.tag("CancelTransactionOperation").e("Cancel transaction failed: ${e.message}")
            // Reflection lookup failures land here, and so do exceptions thrown inside the invoked
            // call, wrapped in InvocationTargetException; this path responds directly.
            response(
                ResponseHandler.errorFromFailure(
                    code = "CANCEL_FAILED",
                    failure = e,
                    fallbackMessage = "Cancel transaction failed"
                )
            )
        }
    }
}
