package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse
import io.weldaria.terminalsdk.listeners.failures.VoidFailure

/**
 * Success is named onVoidCompleted, not onVoidSuccess, and carries a VoidAuthorizationResponse;
 * failures arrive as VoidFailure.
 */
interface VoidListener:WeldariaExceptionCallback {

    /**
     * This method is invoked on Failure call void.
     *
     * @param voidFailure object of type VoidFailure.
     */
    fun onVoidFailure(voidFailure: VoidFailure)

    /**
     * This method is invoked on success call void.
     *
     * @param voidResponse object of type VoidAuthorizationResponse..
     */
    fun onVoidCompleted(voidResponse: VoidAuthorizationResponse)

}
