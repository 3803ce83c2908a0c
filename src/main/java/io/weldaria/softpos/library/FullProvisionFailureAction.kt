/*
 * Callable that passes a provisioning error unchanged to the ProvisionCallBack it was built with,
 * via onFailure.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

internal class FullProvisionFailureAction(private val provisionCallBack: ProvisionCallBack) : (WeldaRiaError) -> Unit {
    override operator fun invoke(error: WeldaRiaError) {
        provisionCallBack.onFailure(error)
    }
}
