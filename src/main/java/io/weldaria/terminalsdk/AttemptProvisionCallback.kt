/*
 * Bridges the provisioning callback into a suspended coroutine. TerminalSDK.attemptProvision
 * supplies the continuation, and this callback either resumes it or hands a retry of
 * attemptProvision, with the same continuation, to handleLocationPermissionNotGranted. On success
 * the token is stored before the continuation resumes and before initialization success is
 * reported.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ProvisionCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.ProvisioningException
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Resumes the waiting provisioning coroutine with the device token or the failure
internal class AttemptProvisionCallback(
    private val terminalSdk: TerminalSDK,
    private val continuation: CancellableContinuation<String>
) : ProvisionCallBack {
    override fun onFailure(error: WeldaRiaError) {
        // A missing location permission is not treated as a failure: the continuation stays
        // suspended for the retry, and the return stops it from also being resumed with an
        // exception.
        if (error is WeldaRiaError.LocationPermissionNotGrantedError) {
            terminalSdk.handleLocationPermissionNotGranted {
                TerminalSDK.attemptProvision(
                    continuation,
                    terminalSdk
                )
            }
            return
        }
        if (LoggerEnabler.enableLogs) Timber.tag("ProvisionCallBack").d("Provisioning failed: ${error.message}")
        // Skips resuming once the continuation is cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resumeWithException(
                ProvisioningException(error.message ?: "Unknown provisioning error")
            )
        }
    }

    override fun onSuccess(deviceToken: String) {
        if (LoggerEnabler.enableLogs) Timber.d("ProvisionCallBack onSuccess")
        terminalSdk.storedDeviceToken = deviceToken
        if (continuation.isActive) {
            continuation.resume(deviceToken)
        }
        terminalSdk.notifyInitializationSuccess()
    }
}
