/*
 * Prepares an InternalReader for a card read. It clears the closed, cancelled and message-ready
 * flags and one further flag, resets the card type, creates a device manager from the activity's
 * application context, then claims the NFC session. A missing device manager or a session that
 * cannot be acquired each hand a KernelState.Error to dispatch and return at once. Otherwise it
 * wires the SpinEMV message listener, the started callback and the card listener. It binds the
 * activity unless the device is vendor-managed, enables NFC and reports Waiting. A run that stops
 * before the end is cleaned up in the finally block.
 */
package io.weldaria.softpos.kernelsdk

import android.os.SystemClock
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.NfcSessionManager
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.ISpinEMV
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Body of `initReader`.
 */
internal fun runInitReader(self: InternalReader) {
    // Records whether setStartedCallback has run, so the cleanup in finally calls tryAgainStatic
    // only after the callback was installed.
    var callbackAssigned = false
    // runOnCardDataRetrieved sets closed to true and consumes messageSetReady with getAndSet, so
    // both must be cleared before a new read.
    InternalReader.getClosed(self).set(false)
    InternalReader.getCancelled(self).set(false)
    InternalReader.getMessageSetReady(self).set(false)

    // Reset a further state flag obtained through the dispatcher
    val freeMemory = Runtime.getRuntime().freeMemory().toInt()
    val startUptime = android.os.Process.getStartUptimeMillis().toInt()
    val cpuTime = android.os.Process.getElapsedCpuTime().toInt()
    (InternalReader.dispatch(
        android.os.Process.getElapsedCpuTime().toInt(),
        arrayOf<Any?>(self),
        -1227711255,
        freeMemory,
        startUptime,
        1227711261,
        cpuTime,
    ) as AtomicBoolean).set(false)
    // The card type from any earlier read is dropped, and the new card starts as UNDETERMINED.
    InternalReader.setCardType(self, CardType.UNDETERMINED)

    val deviceManager =
        WeldariaDeviceManager.create(InternalReader.getActivity(self).applicationContext)
    // The stored manager may be null, and the check below depends on that.
    InternalReader.setDeviceManager(self, deviceManager)

    // Fail fast when no usable NFC backend.
    if (InternalReader.getDeviceManager(self) == null) {
        // This return comes before the session is acquired and outside the try, so nothing needs
        // releasing.
        KernelLogger.warn("InternalReader unable to resolve NFC device")
        val state: KernelState = KernelState.Error(KernelError.UnsupportedNfcDeviceError)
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
        return
    }

    // Try to acquire the NFC session
    if (!NfcSessionManager.tryAcquire(self)) {
        // This return also skips the finally block, so a session held by another reader is left
        // untouched.
        KernelLogger.warn("InternalReader session already active")
        val state: KernelState = KernelState.Error(KernelError.CardNotReadyError)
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
        return
    }

    // The reader stays open only when setup succeeds; every failure path cleans up.
    var succeeded = false
    // The inner catch turns an Exception into an Error state, and the outer finally runs cleanup
    // even if that catch's own dispatch throws.
    try {
        try {
            InternalReader.getSpinEmv(self).setMessageListener(InternalReader.getMessageListener(self))
            KernelLogger.debug("InternalReader TrxData " + InternalReader.getTransactionData(self).dump())
            // The lambda reads the transaction data when it runs, not when it is assigned, so
            // later changes to the transaction data still take effect.
            InternalReader.setStartedCallback(self) { _: ISpinEMV ->
                InternalReader.getSpinEmv(self).startTransaction(InternalReader.getTransactionData(self))
            }
            callbackAssigned = true
            // The listener is whatever dispatch returns, cast to a nullable CardListener, so a
            // null result leaves no card listener set.
            InternalReader.getDeviceManager(self)?.let { manager ->
                val totalMemory = Runtime.getRuntime().totalMemory().toInt()
                val threadId = Thread.currentThread().id.toInt()
                val tid = android.os.Process.myTid()
                manager.setCardListener(
                    InternalReader.dispatch(
                        SystemClock.elapsedRealtime().toInt(),
                        arrayOf<Any?>(self),
                        -625305852,
                        totalMemory,
                        threadId,
                        625305860,
                        tid,
                    ) as CardListener?,
                )
            }
            val manager = InternalReader.getDeviceManager(self)
            // Vendor-managed devices skip bindActivity, and the log shows their device name. All
            // other devices, including a null manager, take the else branch, where the safe call
            // does nothing.
            if (manager != null && manager.isVendorManaged()) {
                KernelLogger.debug(
                    "InternalReader skipping pre-open disable for vendor-managed NFC reader (" +
                        InternalReader.getDeviceManager(self)?.getDeviceName() + ")",
                )
            } else {
                InternalReader.getDeviceManager(self)?.bindActivity(InternalReader.getActivity(self))
            }
            // NFC is enabled for both vendor-managed and other devices.
            InternalReader.getDeviceManager(self)?.setNfcEnabled(true, InternalReader.getActivity(self))
            val state: KernelState = KernelState.Waiting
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
            // Set only after the Waiting state has been dispatched, so an exception in any earlier
            // step leaves it false.
            succeeded = true
        } catch (e: Exception) {
            // Only Exception is caught. An Error still runs the cleanup in finally and then
            // propagates.
            KernelLogger.error("InternalReader initReader failed: $e")
            val state: KernelState = KernelState.Error(KernelError.InternalError(e.message))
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
    } finally {
        if (!succeeded) {
            if (callbackAssigned) InternalReader.tryAgainStatic(self)

            // Remove listeners
            InternalReader.getDeviceManager(self)?.setCardListener(null)
            // Cleanup rebinds the activity even on vendor-managed devices, which skipped
            // bindActivity during setup.
            InternalReader.getDeviceManager(self)?.bindActivity(InternalReader.getActivity(self))

            // Release the NFC session
            NfcSessionManager.release(self)
        }
    }
}
