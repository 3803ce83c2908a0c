/*
 * Models a failed refund opening; callers must supply a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class OpenRefundFailure {
    data class GeneralFailure(val message: String) : OpenRefundFailure()
}
