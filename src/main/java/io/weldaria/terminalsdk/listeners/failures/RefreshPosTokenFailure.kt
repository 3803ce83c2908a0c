/*
 * Models a failed POS token refresh; a non-null message is required.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class RefreshPosTokenFailure {
    data class GeneralFailure(val message: String) : RefreshPosTokenFailure()
}
