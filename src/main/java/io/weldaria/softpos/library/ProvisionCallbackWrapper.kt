/*
 * Forwards provisioning results to another ProvisionCallBack by posting each call to a given
 * Handler. The wrapped callback therefore runs on that Handler's thread, not the reporting one.
 */
package io.weldaria.softpos.library

import android.os.Handler

import io.weldaria.softpos.utils.WeldaRiaError

class ProvisionCallbackWrapper(private val callerHandler: Handler, private val provisionCallBack: ProvisionCallBack) : ProvisionCallBack {
    override fun onSuccess(deviceToken: String) {
        val back = provisionCallBack
        // post only queues the call, so this method returns before the wrapped onSuccess runs.
        callerHandler.post { back.onSuccess(deviceToken) }
    }

    override fun onFailure(error: WeldaRiaError) {
        val back = provisionCallBack
        callerHandler.post { back.onFailure(error) }
    }
}
