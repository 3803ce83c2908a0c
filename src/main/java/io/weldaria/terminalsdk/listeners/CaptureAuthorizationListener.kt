package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.CaptureResponse
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure

/**
 * Result of capturing an earlier authorization. It shares CaptureResponse with the tap variant but
 * has its own failure type, CaptureAuthorizationFailure.
 */
interface CaptureAuthorizationListener : WeldariaExceptionCallback {
    /**
     * Called when authorization captured completed
     * @param captureAuthorization [CaptureResponse] when the authorization capture is successfully performed
     */
    fun onCaptureAuthorizationCompleted(captureAuthorization: CaptureResponse)

    /**
     * Called when authorization capture failed
     * @param captureAuthorizationFailure [CaptureAuthorizationFailure] indicate that authorization capture failed
     */
    fun onCaptureAuthorizationFailure(captureAuthorizationFailure: CaptureAuthorizationFailure)

}
