package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.ProxyRoomResponse
import io.weldaria.terminalsdk.listeners.failures.CreateProxyRoomFailure

/**
 * Interface for handling room creation results.
 * Provides callback methods for both successful room creation and failures.
 */
interface CreateProxyRoomListener : WeldariaExceptionCallback {

    /**
     * Called when a proxy room is created successfully.
     *
     * @param proxyRoom Room creation response data
     */
    fun onCreateProxyRoomSuccess(proxyRoom: ProxyRoomResponse)

    /**
     * Called when room creation fails.
     *
     * @param error [CreateProxyRoomFailure] indicating the reason for the failure.
     */
    fun onCreateProxyRoomFailure(error: CreateProxyRoomFailure)
}
