/*
 * Routes each SpinEMV message by its type: signals go to launchUiSignal, outcome sets go to
 * launchCardData, and every other type is ignored. Anything thrown while launching is logged and
 * turned into a KernelState.Error that carries the throwable's message, which is handed to
 * dispatch.
 */
package io.weldaria.softpos.kernelsdk

import android.os.SystemClock
import io.weldaria.spin.msg.SpinEMVMessage
import io.weldaria.spin.msg.SpinEMVMessageSignal
import io.weldaria.spin.msg.SpinEMVOutcomeSet
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger

/**
 * Handles a single `SpinEMVMessageListener` message.
 */
internal fun runOnMessage(
    message: SpinEMVMessage,
    self: InternalReader,
) {
    try {
        when (message) {
            is SpinEMVMessageSignal -> {
                InternalReader.launchUiSignal(self, message)
            }
            is SpinEMVOutcomeSet -> {
                InternalReader.launchCardData(self, message)
            }
            else -> Unit
        }
    } catch (t: Throwable) {
        // Catching Throwable rather than Exception means no failure here propagates back to the
        // listener's caller.
        KernelLogger.logException(t)
        val state: KernelState = KernelState.Error(KernelError.InternalError(t.message))
        val pid = android.os.Process.myPid()
        val uptime = SystemClock.uptimeMillis().toInt()
        val threadId = Thread.currentThread().id.toInt()
        InternalReader.dispatch(
            Thread.currentThread().priority,
            arrayOf<Any?>(self, state),
            -1534624968,
            pid,
            uptime,
            1534624969,
            threadId,
        )
    }
}
