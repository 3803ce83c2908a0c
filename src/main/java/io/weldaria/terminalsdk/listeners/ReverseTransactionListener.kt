/*
 * Completion carries the ReverseResponse and failure a typed ReverseTransactionFailure; neither
 * has a default body, so implementers must supply both.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.ReverseResponse
import io.weldaria.terminalsdk.listeners.failures.ReverseTransactionFailure

/** Outcome of a reversal. */
interface ReverseTransactionListener : WeldariaExceptionCallback {
    fun onReverseTransactionCompleted(reverseTransactionResponse: ReverseResponse)
    fun onReverseTransactionFailure(reverseTransactionFailure: ReverseTransactionFailure)
}
