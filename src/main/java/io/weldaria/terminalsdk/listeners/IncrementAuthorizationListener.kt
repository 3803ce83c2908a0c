package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IncrementResponse
import io.weldaria.terminalsdk.listeners.failures.IncrementAuthorizationFailure

/**
 * Reports an authorization increment. Success carries IncrementResponse, not the capture
 * listeners' CaptureResponse, and failures use IncrementAuthorizationFailure.
 */
interface IncrementAuthorizationListener : WeldariaExceptionCallback {
    /**
     * Called when authorization increment completed
     * @param incrementAuthorization [IncrementResponse] when the authorization increment is successfully performed
     */
    fun onIncrementAuthorizationCompleted(incrementAuthorization: IncrementResponse)

    /**
     * Called when authorization increment failed
     * @param incrementAuthorizationFailure [IncrementAuthorizationFailure] indicate that authorization increment failed
     */
    fun onIncrementAuthorizationFailure(incrementAuthorizationFailure: IncrementAuthorizationFailure)
}
