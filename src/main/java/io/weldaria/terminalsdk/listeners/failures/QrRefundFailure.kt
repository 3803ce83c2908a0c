/*
 * Models a failed QR refund; the message is nullable and defaults to null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class QrRefundFailure {
    data class GeneralFailure(val message: String? = null) : QrRefundFailure()
}
