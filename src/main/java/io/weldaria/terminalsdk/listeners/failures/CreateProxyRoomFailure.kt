/*
 * Sealed proxy-room creation failure type; GeneralFailure's message may be null and has a default.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class CreateProxyRoomFailure {
    data class GeneralFailure(
        val message: String? = ""
    ) : CreateProxyRoomFailure()
}
