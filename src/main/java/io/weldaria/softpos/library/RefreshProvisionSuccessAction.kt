/*
 * Parameterless action that reports the device token fixed at construction to onSuccess.
 */
package io.weldaria.softpos.library

internal class RefreshProvisionSuccessAction(private val provisionCallBack: ProvisionCallBack, private val deviceToken: String) : () -> Unit {
    override operator fun invoke() {
        provisionCallBack.onSuccess(deviceToken)
    }
}
