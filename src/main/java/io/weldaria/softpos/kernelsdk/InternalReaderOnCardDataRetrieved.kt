package io.weldaria.softpos.kernelsdk

import android.os.SystemClock
import io.weldaria.softpos.kernelsdk.utils.toHexString
import io.weldaria.spin.msg.SpinEMVCVM
import io.weldaria.spin.msg.SpinEMVOutcomeSet

/**
 * Top-level Kotlin counterpart for [InternalReader.onCardDataRetrieved].
 */
internal fun runOnCardDataRetrieved(
    set: SpinEMVOutcomeSet,
    self: InternalReader,
) {
    // Handle PIN entry
    val pinRequested =
        set.isOnlinePinRequired || InternalReader.isPinSkipped(self) ||
            InternalReader.getMessageSetReady(self).getAndSet(false)

    // PIN requested on the Android reader
    val isAndroidCDCVM =
        if (pinRequested) {
            // Exact string match on the device name. Any other name, or no device manager, leaves
            // this false.
            InternalReader.getDeviceManager(self)?.getDeviceName() == "AndroidReader"
        } else {
            false
        }
    // The flag is the inverse: true unless a PIN is wanted on the device named AndroidReader.
    InternalReader.setFlag(self, !isAndroidCDCVM)

    // Notify state change
    val finishedState: KernelState = KernelState.Finished
    val pid = android.os.Process.myPid()
    val uptime = SystemClock.uptimeMillis().toInt()
    val threadId = Thread.currentThread().id.toInt()
    // Finished is sent before the PinRequested or ReaderResult state, so listeners see it first.
    InternalReader.dispatch(
        Thread.currentThread().priority,
        arrayOf<Any?>(self, finishedState),
        -1534624968,
        pid,
        uptime,
        1534624969,
        threadId,
    )

    // CVM result: online PIN when a PIN is requested
    val cvmType =
        if (pinRequested) {
            // Any PIN request, including a skipped PIN or a ready message set, is reported as
            // online PIN. The getAndSet clears the ready flag only when the first two checks are
            // false.
            SpinEMVCVM.SP_MSG_CVM_OBTAIN_ONLINE.id
        } else {
            // Without a PIN request, the kernel's own CVM result byte is passed through unchanged.
            set.cvr
        }

    // Handle PIN or ReaderResult
    if (pinRequested) {
        // PIN required state
        val state: KernelState =
            KernelState.PinRequested(
                set.dataRecord,
                byteArrayOf(cvmType).toHexString(),
                byteArrayOf(set.getKernelID().id).toHexString(),
                InternalReader.getTransactionEnded(self),
            )
        // PinRequested and ReaderResult carry the same fields; only the state type differs.
        val statePid = android.os.Process.myPid()
        val stateUptime = SystemClock.uptimeMillis().toInt()
        val stateThreadId = Thread.currentThread().id.toInt()
        InternalReader.dispatch(
            Thread.currentThread().priority,
            arrayOf<Any?>(self, state),
            -1534624968,
            statePid,
            stateUptime,
            1534624969,
            stateThreadId,
        )
    } else {
        // Final state
        val state: KernelState =
            KernelState.ReaderResult(
                set.dataRecord,
                byteArrayOf(cvmType).toHexString(),
                byteArrayOf(set.getKernelID().id).toHexString(),
                InternalReader.getTransactionEnded(self),
            )
        val statePid = android.os.Process.myPid()
        val stateUptime = SystemClock.uptimeMillis().toInt()
        val stateThreadId = Thread.currentThread().id.toInt()
        InternalReader.dispatch(
            Thread.currentThread().priority,
            arrayOf<Any?>(self, state),
            -1534624968,
            statePid,
            stateUptime,
            1534624969,
            stateThreadId,
        )
    }

    // Mark as closed
    InternalReader.getClosed(self).set(true)

    // Once the outcome set processed, we call the clean method to release used memory
    // The outcome set is consumed here, so we have to release memory.
    set.destroy()
}
