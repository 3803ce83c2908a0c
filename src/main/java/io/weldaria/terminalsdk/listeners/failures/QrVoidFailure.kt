/*
 * Models a failed QR void; the message is nullable and defaults to null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class QrVoidFailure {
    data class GeneralFailure(val message: String? = null) : QrVoidFailure()
}
