/*
 * Handles provisioning results on the SDK's init path. Success stores the device token, completes
 * provisioningDeferred and reports initialization success. Other failures are logged and reported
 * as a WeldariaException, while a missing location permission triggers the permission flow and
 * provisions again with this same callback.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ProvisionCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.WeldariaException
import timber.log.Timber

internal class TerminalProvisionCallback(
    private val terminalSdk: TerminalSDK
) : ProvisionCallBack {

    override fun onFailure(error: WeldaRiaError) {
        if (error is WeldaRiaError.LocationPermissionNotGrantedError) {
            terminalSdk.handleLocationPermissionNotGranted {
                // Passing this reuses the callback, so a second permission refusal leads to
                // another permission request.
                terminalSdk.readerCoreUI.provision(this)
            }
            return
        }

        if (LoggerEnabler.enableLogs) {
            when (error) {
                is WeldaRiaError.ServerError ->
                    Timber.tag("ProvisionCallBack").d("Provisioning ServerError: ${error.message}")

                else ->
                    Timber.tag("ProvisionCallBack").d("Provisioning Error: ${error::class.java.name} ${error.message}")
            }
        }

        terminalSdk.notifyInitializationFailure(WeldariaException.fromReaderError(error))
    }

    override fun onSuccess(deviceToken: String) {
        if (LoggerEnabler.enableLogs) {
            Timber.d("ProvisionCallBack onSuccess in SDK in init function")
        }
        terminalSdk.storedDeviceToken = deviceToken
        // complete returns false and changes nothing if the deferred was already completed, so a
        // repeated success does not throw.
        terminalSdk.provisioningDeferred.complete(deviceToken)
        terminalSdk.notifyInitializationSuccess()
    }
}
