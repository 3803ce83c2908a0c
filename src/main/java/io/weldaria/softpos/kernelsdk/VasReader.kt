/*
 * Runs one VAS read over NFC for an activity and reports its progress to a callback. Construction
 * starts setup on the reader's own scope: it creates the device manager, acquires the NFC session,
 * installs the listener, cycles reader mode and then reports Waiting. A contactless report in
 * onError starts the read, which reports Reading, parses with the merchant, reports Result and
 * releases the session.
 */
package io.weldaria.softpos.kernelsdk

import android.app.Activity
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.NfcSessionManager
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VasReader internal constructor(
    private val merchant: VasMerchant,
    private val activity: Activity,
    private val callBack: VasCallBack,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Parent of every coroutine this reader launches. Together with the dispatcher it forms the
     * scope, and the dispatcher is Default unless one is injected.
     */
    private val job = Job()
    private val scope = CoroutineScope(dispatcher + job)
    private var deviceManager: WeldariaDeviceManager? = null
    private var sessionActive = AtomicBoolean(false)

    private val cardListener = object : CardListener {
        init {
            System.loadLibrary("")
        }

        override fun onCardDetected() {
            sessionActive.set(true)
        }

        // VAS reads start from the contactless report in onError; card data is not used here.
        override fun onCardRead(data: String) = Unit

        // Only codes that CardType maps to CONTACTLESS start a read; any other code is ignored and
        // the reader keeps waiting.
        override fun onError(code: Int) {
            if (CardType.getType(code) == CardType.CONTACTLESS) {
                startNfcCommunication()
            }
        }

        external fun o(arg0: Any?, arg1: Any?, arg2: Int, arg3: Int, arg4: Any?, arg5: Any?, arg6: Int, arg7: Int, arg8: Any?, arg9: Int, arg10: Any?): Int
    }

    init {
        scope.launch {
            deviceManager = WeldariaDeviceManager.create(activity.applicationContext)
            if (deviceManager == null) {
                KernelLogger.warn("VasReader unable to resolve device")
                callBack.updateState(VasState.Result(null))
                return@launch
            }
            // If the session cannot be acquired, reader mode is left untouched and the callback
            // just gets Result(null), as it does when no device is found.
            if (!NfcSessionManager.tryAcquire(this@VasReader)) {
                KernelLogger.warn("VasReader session already active")
                callBack.updateState(VasState.Result(null))
                return@launch
            }
            try {
                deviceManager?.setCardListener(cardListener)
                deviceManager?.setReaderMode(false, activity)
                deviceManager?.setReaderMode(true, activity)
                callBack.updateState(VasState.Waiting)
            } catch (throwable: Throwable) {
                NfcSessionManager.release(this@VasReader)
                throw throwable
            }
        }
    }

    /**
     * The session is released last, after the result is delivered and the activity is rebound. A
     * null parse result is passed on to the callback unchanged.
     */
    private fun startNfcCommunication() = scope.launch {
        callBack.updateState(VasState.Reading)
        val vas = VasParser.parse(deviceManager, merchant)
        KernelLogger.info("VasReader result = " + vas?.data)
        callBack.updateState(VasState.Result(vas))
        deviceManager?.bindActivity(activity)
        NfcSessionManager.release(this@VasReader)
    }
}
