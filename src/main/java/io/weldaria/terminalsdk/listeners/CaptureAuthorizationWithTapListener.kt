package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.CaptureResponse
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure

/**
 * This is the tap variant of capture. Success reuses CaptureResponse like
 * CaptureAuthorizationListener, while failures arrive as the separate
 * CaptureAuthorizationWithTapFailure type.
 */
interface CaptureAuthorizationWithTapListener : WeldariaExceptionCallback {
    /**
     * Called when authorization captured completed
     * @param captureAuthorization [CaptureResponse] when the authorization capture is successfully performed
     */
    fun onCaptureAuthorizationWithTapCompleted(captureAuthorization: CaptureResponse)

    /**
     * Called when authorization capture failed
     * @param captureAuthorizationFailure [CaptureAuthorizationWithTapFailure] indicate that authorization capture failed
     */
    fun onCaptureAuthorizationWithTapFailure(captureAuthorizationFailure: CaptureAuthorizationWithTapFailure)

}
