/*
 * Models a failed QR status check; the message is nullable and defaults to null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class QrStatusFailure {
    data class GeneralFailure(val message: String? = null) : QrStatusFailure()
}
