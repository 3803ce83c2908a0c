/*
 * Connects the callback-based ProvisionCallBack to a suspended coroutine. Success resumes the
 * CancellableContinuation with the device token, and failure resumes it with a
 * ProvisioningException. Both paths log through Timber only when LoggerEnabler.enableLogs is true.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ProvisionCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.ProvisioningException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import timber.log.Timber

internal class ProvisioningCallBack(
    private val continuation: CancellableContinuation<String>,
) : ProvisionCallBack {
    override fun onFailure(error: WeldaRiaError) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Provisioning").d("Provisioning failed: $error")
        }
        // isActive is false once the continuation has been cancelled or already resumed, so a late
        // or repeated callback cannot resume it a second time.
        if (continuation.isActive) {
            continuation.resumeWithException(
                ProvisioningException(error.message ?: "Provisioning failed")
            )
        }
    }

    override fun onSuccess(deviceToken: String) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("Provisioning").d("Provisioning successful")
        }
        if (continuation.isActive) {
            continuation.resume(deviceToken)
        }
    }
}
