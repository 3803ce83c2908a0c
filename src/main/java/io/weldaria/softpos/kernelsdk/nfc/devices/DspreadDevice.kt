/*
 * Drives a USB-attached dspread reader as the kernel's card device. On construction it lists
 * supported USB readers, retrying until no permission request is needed. It takes the first one
 * and opens it through the dspread QPOSService in CDC-ACM mode. transceive sends each APDU as hex
 * through the SDK and blocks until the RoundFunction listener pushes the response into a shared
 * rendezvous channel, so only one request may be in flight at a time. activate2 and bindActivity
 * switch the NFC field on and off, and the two decode helpers rebuild string constants such as the
 * device label at runtime.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioTrack
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.dspread.xpos.CQPOSService
import com.dspread.xpos.QPOSService
import decode.support.state.DecodeCursor
import decode.support.state.DecodeState
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.mixSeed
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.SpinUtils
import io.weldaria.spin.TransactionSequenceCounter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.ArrayList
import java.util.HashMap

class DspreadDevice(private val context: Context) : WeldariaDeviceManager() {
    private var posService: QPOSService? = null
    /**
     * Set only while onError is resetting the reader and retrying power-on, so a second
     * DEVICE_BUSY arriving during that work does not start another retry.
     */
    private var nfcBusy = false
    /**
     * Computed once per instance at construction and returned unchanged by getDeviceName.
     */
    private val label = decodeString(intArrayOf(), "", false).intern()
    private var cardListener: CardListener? = null

    /**
     * Rendezvous channel with no buffer. A response sent by the callback suspends its coroutine
     * until transceive receives it, so a late reply stays parked in that coroutine rather than in
     * the channel.
     */
    private val apduChannel = Channel<ByteArray>()
    /**
     * Bound to the looper of the constructing thread; it is null when that thread has no looper,
     * and it is handed to the SDK as the listener's handler.
     */
    private val mainHandler = android.os.Looper.myLooper()?.let { android.os.Handler(it) }
    /**
     * Parent of every coroutine launched from scope; bindActivity cancels its children but keeps
     * the job itself alive, so scope stays usable.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    private val posServiceListener = RoundFunction(this)
    /**
     * Chosen once in init; later reconnects do not re-pick a device.
     */
    private val usbDevice: UsbDevice?

    init {
        // listUsbDevices returns null after asking the user for permission, so this loop keeps
        // calling it until a list comes back.
        var list = USBClass().listUsbDevices(context)
        while (list == null) {
            list = USBClass().listUsbDevices(context)
        }

        // Maps the first reader name back to its UsbDevice through the shared deviceMap; an empty
        // list leaves usbDevice null.
        usbDevice = list.firstOrNull()?.let { USBClass.deviceMap.get(it) }
        initDevice()
    }

    override fun getDeviceName(): String {
        return label
    }

    /**
     * Sends an APDU command and waits for the response; a response that came after an earlier
     * command timed out is dropped first.
     */
    override fun transceive(request: ByteArray): ByteArray = runBlocking {
        // tryReceive succeeds only while a sender is suspended, so this drains responses whose
        // transceive already timed out and could otherwise be taken as the answer to this request.
        while (apduChannel.tryReceive().isSuccess) Unit
        // If no response arrives within 1500 ms, withTimeout throws and the caller gets the
        // exception instead of a byte array. An empty response is never sent to the channel, so it
        // also ends in a timeout.
        withTimeout(1500) {
            posService?.sendApduByNFC(SpinUtils.toHexString(request), 0) // send apdu to the device using dspread sdk and wait for the response
            apduChannel.receive()
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun setCardListener(listener: CardListener?) {
        cardListener = listener
    }

    /**
     * If getInstance gives null, posService stays null and every later posService call is skipped,
     * so transceive can only time out.
     */
    private fun initDevice() {
        posService = QPOSService.getInstance(QPOSService.CommunicationMode.USB_OTG_CDC_ACM)
        if (posService == null) {
            return
        }
        posService?.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM)
        posService?.setConext(context)
        posService?.initListener(mainHandler, posServiceListener)
        posService?.openUsb(usbDevice)
    }

    /**
     * With nfc false the activity is passed on but bindActivity ignores it and only powers the
     * field off.
     */
    override fun activate2(nfc: Boolean, activity: Activity?) {
        if (nfc) {
            posService?.powerOnNFC(0, 60000)
        } else {
            bindActivity(activity)
        }
    }

    /**
     * Cancelling children first stops any callback coroutines still waiting to hand a response to
     * the channel, before the field is powered off.
     */
    override fun bindActivity(activity: Activity?) {
        job.cancelChildren()
        posService?.powerOffNFC(0)
    }

    /**
     * Receives the dspread SDK callbacks: APDU responses are handed to the
     * pending [transceive] call and a successful NFC power-on is reported
     * to the card listener.
     */
    class RoundFunction : CQPOSService {
        companion object {
            init {
                // Runs once, when the companion is first initialized, so the native library is
                // present before p can be called.
                System.loadLibrary("")
            }

            @JvmStatic
            external fun p(
                p0: Any?,
                p1: Int,
                p2: Any?,
                p3: Any?
            ): Int

            // The decoders call the native step above under this name.
            @JvmStatic fun combine(p0: Any?, p1: Int, p2: Any?, p3: Any?): Int = p(p0, p1, p2, p3)
        }

        private val device : DspreadDevice

        constructor(device: DspreadDevice) : super() {
            this.device = device
        }

        /**
         * Launching keeps the SDK's callback thread from blocking on the rendezvous send.
         * Exceptions thrown while launching are only logged at debug level.
         */
        override fun onReturnNFCApduResult(isOK: Boolean, response: String, data: Int) {
            try {
                device.scope.launch {
                    // An empty response is dropped here, which leaves the waiting transceive to
                    // time out.
                    if(response.isNotEmpty()){
                        device.apduChannel.send(SpinUtils.hexStringToByteArray(response))
                    }
                }
            } catch (e: Throwable) {
                KernelLogger.debug(Log.getStackTraceString(e))
            }
        }

        override fun onRequestQposConnected() {
        }

        override fun onRequestQposDisconnected() {
        }

        override fun onReturnPowerOnNFCResult(isOpenSuccess: Boolean, error: String?, s1: String?, tlv: Int) {
            if (isOpenSuccess) {
                device.scope.launch {
                     device.cardListener?.reportError()
                }
            }

        }

        override fun onReturnPowerOffNFCResult(p0: Boolean) {
        }

        /**
         * On DEVICE_BUSY the reader status is reset and NFC power-on is retried with a 3000
         * argument; all other errors are ignored.
         */
        override fun onError(p0: QPOSService.Error?) {
            if(p0 == QPOSService.Error.DEVICE_BUSY) {
                if (!device.nfcBusy) {
                    device.nfcBusy = true
                    device.posService?.resetQPosStatus()
                    device.posService?.powerOnNFC(0, 3000)
                    device.nfcBusy = false
                }
            }
        }
    }

    /**
     * Lists USB readers and keeps name-to-device lookups in companion state shared by every
     * instance.
     */
    class USBClass {

        /**
         * Returns the names of the supported USB readers, or null when a
         * permission request had to be made first.
         */
        fun listUsbDevices(cx: Context): ArrayList<String>? {
            // The five decodeBytes arguments are computed from platform calls on each call;
            // together they select and unscramble the system service name.
            val serviceFlag = (-1 - TextUtils.lastIndexOf("", '0')).toByte()
            val serviceOffset = (68 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toShort()
            val serviceStart = 1857194126 - TextUtils.getTrimmedLength("")
            val serviceSeed = -2067206145 + (ViewConfiguration.getLongPressTimeout() shr 16)
            val serviceLength = ExpandableListView.getPackedPositionType(0L) - 112
            // The cast is unchecked and throws if the decoded name does not yield a UsbManager.
            usbManager = cx.getSystemService(
                decodeBytes(
                    serviceFlag,
                    serviceOffset,
                    serviceStart,
                    serviceSeed,
                    serviceLength
                ).intern()
            ) as UsbManager

            // Replaced on every call, so names from an earlier listing stop resolving once this
            // runs.
            deviceMap = HashMap()
            val deviceNames = ArrayList<String>()
            val actionFlag = TextUtils.indexOf("", "").toByte()
            val minVolume = AudioTrack.getMinVolume()
            val actionOffset =
                ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) - 76).toShort()
            val actionStart = 1857194129 + (ViewConfiguration.getKeyRepeatDelay() shr 16)
            val actionSeed = MotionEvent.axisFromString("") - 2067206162
            val actionLength = View.MeasureSpec.getSize(0) - 112
            val action = decodeBytes(
                actionFlag,
                actionOffset,
                actionStart,
                actionSeed,
                actionLength
            ).intern()
            // Broadcast intent that carries the user's answer to any permission request made
            // below.
            permissionIntent = PendingIntent.getBroadcast(
                cx,
                0,
                Intent(action),
                0
            )

            // The first vendor 2965 or 1003 device without permission ends the scan with null. A
            // vendor 1027 device without permission gets a request but is still read, so its name
            // may come back empty.
            for (usbDevice in usbManager.deviceList.values) {
                if (!usbManager.hasPermission(usbDevice)) {
                    if (usbDevice.vendorId == 2965 || usbDevice.vendorId == 1003) {
                        //Enter in this section of code if to a pop up to request permission of the user
                        usbManager.requestPermission(usbDevice, permissionIntent)
                        return null
                    }
                }

                //This is where we identify the USB devices
                if (usbDevice.vendorId != 2965 && usbDevice.vendorId != 1003 && usbDevice.vendorId != 1027) {
                    continue
                }

                if (!usbManager.hasPermission(usbDevice)) {
                    usbManager.requestPermission(usbDevice, permissionIntent)
                }

                // Reads string descriptor 2 (language 0x0409) and skips its two header bytes; a failed read gives an empty name
                val connection = usbManager.openDevice(usbDevice)
                val bArr = ByteArray(255)
                val a2 = connection?.controlTransfer(128, 6, 770, 1033, bArr, 255, 60)
                // maxOf keeps the range valid when the transfer fails and returns a negative count
                // or null. For example, a2 = 10 keeps bytes 2 to 9, and a2 = -1 gives an empty
                // array.
                val aabb = bArr.copyOfRange(2, maxOf(2, a2 ?: 0))
                val usbToken2 = String(aabb)
                deviceNames.add(usbToken2)
                // Two readers with the same name both appear in the list, but the map keeps only
                // the later device.
                deviceMap[usbToken2] = usbDevice
            }
            return deviceNames
        }

        companion object {
            /**
             * XOR key applied to the table entries, the start key and the length key throughout
             * decodeBytes.
             */
            private const val KEY = -0x8e5201095fc3bb2L

            private lateinit var usbManager: UsbManager

            private var permissionIntent: PendingIntent? = null

            lateinit var deviceMap: HashMap<String, UsbDevice>

            private val startKey = -78728388
            private val lengthKey = 1778631713
            private val stepKey = 288674872
            private val encodedBytes: ByteArray? = byteArrayOf()
            private val encodedShorts: ShortArray? = null

            // Decodes an obfuscated string constant from the encoded table
            private fun decodeBytes(xorMask: Byte, offsetAdd: Short, start: Int, seedIndex: Int, lengthSeed: Int): String {
                val state = DecodeState()
                val builder = StringBuilder()
                // mixSeed of lengthSeed with lengthKey gives the character count. A result of -1
                // means the count must be read from the table instead.
                var count = mixSeed(lengthSeed, lengthKey)
                val fromTable = if (count == -1) 1 else 0

                if (fromTable != 0) {
                    var table = encodedBytes
                    if (table != null) {
                        val unmasked = ByteArray(table.size)
                        for (k in unmasked.indices) {
                            unmasked[k] = KernelError.unmaskByte(table[k])
                        }
                        table = unmasked
                    }
                    // The count comes from one table entry, XORed with KEY and added to the
                    // decoded lengthKey. It uses encodedBytes when that table exists and
                    // encodedShorts otherwise.
                    count = if (table != null) {
                        ((encodedBytes!![mixSeed(start, startKey)].toLong() xor KEY).toInt().toByte() +
                                (lengthKey.toLong() xor KEY).toInt()).toByte().toInt()
                    } else {
                        ((encodedShorts!![(startKey.toLong() xor KEY).toInt() + start].toLong() xor KEY).toInt().toShort() +
                                (lengthKey.toLong() xor KEY).toInt()).toShort().toInt()
                    }
                }

                if (count > 0) {
                    // Sets where the backward read starts; startDecode then supplies the first
                    // character in state.current.
                    state.offset = start + count - 2 + (startKey.toLong() xor KEY).toInt() + fromTable
                    (ConnectCallbackSteps.startDecode(state, seedIndex, stepKey, builder) as StringBuilder)
                        .append(state.current)
                    state.previous = state.current

                    var table = encodedBytes
                    if (table != null) {
                        val copy = ByteArray(table.size)
                        for (k in copy.indices) {
                            copy[k] = (table[k].toLong() xor KEY).toInt().toByte()
                        }
                        table = copy
                    }
                    // Depends only on whether encodedBytes is non-null; the copied table itself is
                    // not read afterwards.
                    val useBytes = table != null

                    state.position = 1
                    // Each later character is the previous one plus the XOR-masked table value.
                    // For example, previous 'A' (65), value + offsetAdd = 3 and xorMask 0 gives
                    // 'D' (68). The offset moves one entry back per character.
                    while (state.position < count) {
                        if (useBytes) {
                            val value = (encodedBytes!![state.offset--].toLong() xor KEY).toInt().toByte()
                            state.current =
                                (state.previous.code + ((value + offsetAdd).toByte().toInt() xor xorMask.toInt())).toChar()
                        } else {
                            val value = (encodedShorts!![state.offset--].toLong() xor KEY).toInt().toShort()
                            state.current =
                                (state.previous.code + ((value + offsetAdd).toShort().toInt() xor xorMask.toInt())).toChar()
                        }
                        builder.append(state.current)
                        state.previous = state.current
                        state.position++
                    }
                }
                return builder.toString()
            }
        }
    }

    companion object {
        private val encodedChars = charArrayOf()

        // Decodes an obfuscated string constant from the shared character table
        private fun decodeString(params: IntArray, mask: String?, reverse: Boolean): String {
            // params needs at least four entries: start, length, shift and rotation. A non-null
            // mask needs at least length bytes.
            val maskBytes = mask?.toByteArray(Charsets.ISO_8859_1)
            val cursor = DecodeCursor()
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]

            val table = CharArray(encodedChars.size)
            for (k in table.indices) {
                table[k] = TransactionSequenceCounter.unmaskChar(encodedChars[k])
            }
            var chars = CharArray(length)
            // Throws if start + length runs past the end of the table.
            System.arraycopy(table, start, chars, 0, length)

            if (maskBytes != null) {
                val unmasked = CharArray(length)
                cursor.index = 0
                var previous = '\u0000'
                while (cursor.index < length) {
                    // A mask byte of 1 picks chainChar and any other value picks unchainChar; both
                    // take the previously unmasked character, so each result depends on the one
                    // before it.
                    if (maskBytes[cursor.index] == 1.toByte()) {
                        unmasked[cursor.index] = KernelState.PinRequested.chainChar(chars[cursor.index], previous)
                    } else {
                        unmasked[cursor.index] = VasMerchant.unchainChar(chars[cursor.index], previous)
                    }
                    previous = unmasked[cursor.index]
                    KernelState.PinRequested.advanceCursor(cursor, cursor)
                }
                chars = unmasked
            }

            // Rotates left by rotation, which must not exceed length. For example, length 5 and
            // rotation 2 turn "abcde" into "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }

            // Reversal happens after rotation, so the order of these two steps changes the result.
            if (reverse) {
                val reversed = CharArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    reversed[cursor.index] = chars[length - cursor.index - 1]
                    cursor.index = cursor.index + 1
                }
                chars = reversed
            }

            // Subtracts shift from every character code; for example, shift 3 turns 'd' into 'a'.
            if (shift > 0) {
                cursor.index = 0
                while (cursor.index < length) {
                    chars[cursor.index] = chars[cursor.index] - shift
                    cursor.index++
                }
            }
            return String(chars)
        }
    }
}
