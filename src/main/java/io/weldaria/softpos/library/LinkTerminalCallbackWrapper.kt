/*
 * Forwards link results to another LinkDeviceCallBack by posting each call to a given Handler. The
 * wrapped callback therefore runs on that Handler's thread, and each method returns before it
 * does.
 */
package io.weldaria.softpos.library

import android.os.Handler

import io.weldaria.softpos.utils.WeldaRiaError

class LinkTerminalCallbackWrapper(private val callerHandler: Handler, private val linkDeviceCallBack: LinkDeviceCallBack) : LinkDeviceCallBack {
    override fun onSuccess(terminalId: String) {
        val back = linkDeviceCallBack
        // post only queues the call, so the wrapped onSuccess runs later on the Handler's looper.
        callerHandler.post { back.onSuccess(terminalId) }
    }

    override fun onFailure(error: WeldaRiaError) {
        val back = linkDeviceCallBack
        callerHandler.post { back.onFailure(error) }
    }
}
