/*
 * Defines the contract each card-reader backend implements (name, availability, command exchange,
 * activity binding, listener, activation), and its companion picks one backend for the running
 * hardware and caches it. create compares the build model against a series of decoded strings in a
 * fixed order and returns the first backend whose check matches, with a generic Android backend as
 * the last resort; the choice is logged and kept in one static instance. The decoders rebuild text
 * through native functions loaded in the companion init and read key fields assigned there, so
 * that init must finish before any decode. Callers start and stop a reader through setNfcEnabled
 * or setReaderMode, which both forward to activate2.
 */
package io.weldaria.softpos.kernelsdk.nfc

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import d.b.a.InternalReaderinitKernelOnly1started1
import d.b.a.InternalReaderinitReader1
import d.b.a.InternalReaderonMessage1

import io.weldaria.softpos.kernelsdk.InternalReader
import io.weldaria.softpos.kernelsdk.advanceIndex
import io.weldaria.softpos.kernelsdk.nfc.devices.AndroidDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.DspreadDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.KozenDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.NewlandDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.DorvovanDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.SunmiPayDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.TianyuDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.MelveliaDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.UrovoDevice
import io.weldaria.softpos.kernelsdk.nfc.devices.WiseasyV2Device
import io.weldaria.softpos.kernelsdk.nfc.devices.feitian.FeitianDevice
import io.weldaria.softpos.kernelsdk.utils.KernelLogger

import java.lang.ref.WeakReference

abstract class WeldariaDeviceManager {

    /**
     * Defaults to false, so a backend reports readiness only if it overrides this.
     */
    open fun isInitialized(): Boolean = false

    abstract fun getDeviceName(): String

    /**
     * Device-specific availability check
     */
    abstract fun isAvailable(): Boolean

    /**
     * Sends a command to the device.
     * @param command The command to send
     * @return Response data from the device
     */
    abstract fun transceive(command: ByteArray): ByteArray?

    open fun checkActivity(activity: Activity?): Boolean = false

    /**
     * The activity is nullable, so implementations must cope with being given none.
     */
    abstract fun bindActivity(activity: Activity?)

    abstract fun setCardListener(listener: CardListener?)

    /**
     * Both public aliases below forward here with the same arguments, so overriding this one
     * method changes the behavior of both.
     */
    abstract fun activate2(enabled: Boolean, activity: Activity?)

    /** True for readers whose vendor service owns the NFC field, so the activity is not bound before opening. */
    open fun isVendorManaged(): Boolean = false

    // Callers start and stop the reader under these names.
    fun setNfcEnabled(enabled: Boolean, activity: Activity) = activate2(enabled, activity)

    /**
     * Behaves exactly like setNfcEnabled; the two names are interchangeable.
     */
    fun setReaderMode(enabled: Boolean, activity: Activity) = activate2(enabled, activity)

    /**
     * Checks if an activity is alive and not destroyed.
     * @return true if the activity is alive, false otherwise
     */
    fun Activity?.isActivityAlive(): Boolean {
        // A null receiver counts as not alive, so an optional activity can be checked directly;
        // only isDestroyed is tested, so an activity that is finishing but not yet destroyed still
        // counts as alive.
        return this != null && !this.isDestroyed
    }

    companion object {

        /**
         * Each update stores a sum modulo 128, keeping these counters in 0..127; the parity of the
         * sums picks between branches in the decoders.
         */
        private var decodeCounter: Int = 0
        private var decodeCounterPeer: Int = 1

        /**
         * Updated as create runs; the counter updates between device checks do not change which
         * backend is chosen.
         */
        private var createCounter: Int = 0
        private var createCounterPeer: Int = 1

        /**
         * Key material read by the decoders: xorKey by decodeString and the four cipher keys by
         * decodeStringWithKey; all stay zero until the init block assigns them.
         */
        private var xorKey: Long = 0
        private var cipherKey0: Char = '\u0000'
        private var cipherKey1: Char = '\u0000'
        private var cipherKey2: Char = '\u0000'
        private var cipherKey3: Char = '\u0000'


        /**
         * Loads the native library that backs the external functions below, so it must run before
         * the first call to any of them.
         */
        init {
            System.loadLibrary("")
            createCounter = 0
            createCounterPeer = 1
            // These assignments must precede the first decode, since both decoders read the keys
            // on every character.
            xorKey = 7318428631371024587L
            cipherKey0 = 0x8097.toChar()
            cipherKey1 = 0x84b7.toChar()

            cipherKey2 = 0x06ac.toChar()
            cipherKey3 = 0x13e7.toChar()
        }


        /**
         * One native mixing step of decodeStringWithKey: it takes a character code, a mixed term,
         * a shifted term and a key code, and returns one character.
         */
        external fun B(value: Int, mix: Int, shift: Int, key: Int): Char

        /**
         * Native integer and character mappings, reached through the wrappers below.
         */
        external fun b(value: Int): Int
        external fun e(value: Int): Char

        // The decoders call the native steps above under these names.
        @JvmStatic fun decryptStep(value: Char, mix: Int, shift: Int, key: Char): Char = B(value.code, mix, shift, key.code)
        /**
         * Each wrapper forwards to one of the three natives, so wrappers of the same group give
         * identical results for the same arguments.
         */
        @JvmStatic fun mixHalf(value: Char, mix: Int, shift: Int, key: Char): Char = B(value.code, mix, shift, key.code)
        @JvmStatic fun mapKey(value: Int): Int = b(value)
        @JvmStatic fun decodeKey(value: Int): Int = b(value)
        @JvmStatic fun unmaskKey(value: Int): Int = b(value)
        @JvmStatic fun mapChar(value: Char): Char = e(value.code)
        @JvmStatic fun decodeTableChar(value: Char): Char = e(value.code)
        @JvmStatic fun mapTableChar(value: Char): Char = e(value.code)
        @JvmStatic fun unmaskChar(value: Char): Char = e(value.code)
        @JvmStatic fun mixChar(value: Char): Char = e(value.code)
        @JvmStatic fun mixChar(value: Char, mix: Int, shift: Int, key: Char): Char = B(value.code, mix, shift, key.code)
        @JvmStatic fun unmixRound(value: Char): Char = e(value.code)
        @JvmStatic fun unmixRound(value: Char, mix: Int, shift: Int, key: Char): Char = B(value.code, mix, shift, key.code)

        // The device checks compare the build model, as matchesBuildModel does.
        private fun isDevice(model: String): Boolean = model.matchesBuildModel()
        
        /**
         * Once non-null, create returns it without repeating detection, even for another context;
         * a failed detection leaves it null, so the next call detects again.
         */
        private var instance: WeldariaDeviceManager? = null

        /**
         * Returns the cached backend or detects one; the result is null if the context is null or
         * if any step of detection or logging throws.
         */
        fun create(context: Context): WeldariaDeviceManager? {
            if (instance != null) {
                return instance
            }
            // The weak reference is read at once while the parameter still holds the context
            // strongly, so it yields that same context.
            val contextTmp = WeakReference(context).get()
            var deviceManagerTmp: WeldariaDeviceManager? = null
            // A null context returns null without touching the cache.
            if (contextTmp == null) {
                val step = createCounter + 83
                createCounterPeer = step % 128
                if (step % 2 == 0) {
                    throw NullPointerException()
                }
                return null
            }
            // Any Throwable from a decode, a backend constructor or the logger is logged as a
            // warning, and null is then cached and returned.
            try {
                // Each return@detect ends detection with that backend, so the order of checks
                // matters: the first match wins and later checks never run.
                val detected: WeldariaDeviceManager = run detect@{
                    // Check if current device is Newland
                    if (isDeviceGenuine()) {
                        val newland = NewlandDevice(contextTmp)
                        val step = createCounter + 7
                        createCounterPeer = step % 128
                        return@detect newland
                    }

                    // The checks are joined with ||, so evaluation stops at the first model that
                    // matches; the seed and length arguments come from framework calls on empty or
                    // zero inputs, which fix their values on a given platform.
                    val feitianFamily =
                        isDevice((arrayOfNulls<Any>(1).also { decodeString("", 62422 - ExpandableListView.getPackedPositionChild(0L), it) }[0] as String).intern()) ||
                            run {
                                val step = createCounter + 95
                                createCounterPeer = step % 128
                                if (step % 2 == 0) {
                                    isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 2 shr TextUtils.lastIndexOf("", '&', 0, 0), it) }[0] as String).intern())
                                } else {
                                    isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", TextUtils.lastIndexOf("", '0', 0, 0) + 5, it) }[0] as String).intern())
                                }
                            } ||
                            isDevice((arrayOfNulls<Any>(1).also { decodeString("", (ViewConfiguration.getTapTimeout() shr 16) + 1543, it) }[0] as String).intern()) ||
                            run {
                                val step = createCounter + 107
                                createCounterPeer = step % 128
                                if (step % 2 == 0) {
                                    isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 0 / ExpandableListView.getPackedPositionChild(1L), it) }[0] as String).intern())
                                } else {
                                    isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 1 - ExpandableListView.getPackedPositionChild(0L), it) }[0] as String).intern())
                                }
                            } ||
                            isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 2, it) }[0] as String).intern()) ||
                            isDevice((arrayOfNulls<Any>(1).also { decodeString("", TextUtils.lastIndexOf("", '0', 0, 0) + 51110, it) }[0] as String).intern()) ||
                            isDevice((arrayOfNulls<Any>(1).also { decodeString("", 49390 - TextUtils.lastIndexOf("", '0', 0), it) }[0] as String).intern())
                    // Even within this family, a device whose Build.TYPE and Build.MODEL both
                    // equal the decoded strings gets the generic backend instead.
                    if (feitianFamily) {
                        return@detect if (Build.TYPE == (arrayOfNulls<Any>(1).also { decodeString("", 54037 - View.getDefaultSize(0, 0), it) }[0] as String).intern() &&
                            Build.MODEL == (arrayOfNulls<Any>(1).also { decodeString("", TextUtils.indexOf("", '0') + 1544, it) }[0] as String).intern()
                        ) {
                            AndroidDevice(contextTmp)
                        } else {
                            FeitianDevice(contextTmp)
                        }
                    }

                    // Check if current device is Kozen
                    if (isRuntimeGenuine()) {
                        return@detect KozenDevice(contextTmp)
                    }
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", TextUtils.getOffsetBefore("", 0) + 16, it) }[0] as String).intern())) {
                        return@detect DspreadDevice(contextTmp)
                    }
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeString("", (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 54469, it) }[0] as String).intern())) {
                        return@detect TianyuDevice(contextTmp)
                    }
                    // groupSign reduces the packed position to -1, 0 or 1 and is added to the
                    // seed; uptimeSign and volumeSign below work the same way.
                    val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                    val groupSign = if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeString("", groupSign + 54851, it) }[0] as String).intern())) {
                        return@detect WiseasyV2Device(contextTmp)
                    }

                    // This backend is also reachable through the two checks further down, so any
                    // of three models selects it.
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 4, it) }[0] as String).intern())) {
                        return@detect DorvovanDevice(contextTmp)
                    }
                    val dorvovanStep = createCounter + 87
                    createCounterPeer = dorvovanStep % 128
                    // Either model here selects the same backend as the check above.
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 3 - Drawable.resolveOpacity(0, 0), it) }[0] as String).intern()) ||
                        isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", TextUtils.indexOf("", '0', 0, 0) + 4, it) }[0] as String).intern())
                    ) {
                        return@detect DorvovanDevice(contextTmp)
                    }

                    if (isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", TextUtils.indexOf("", "") + 4, it) }[0] as String).intern())) {
                        return@detect MelveliaDevice(contextTmp)
                    }

                    // Check if current device is Sunmi
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeString("", (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 19309, it) }[0] as String).intern())) {
                        // Three separate model checks, here and below, all lead to the same
                        // backend.
                        return@detect SunmiPayDevice(contextTmp)
                    }
                    val sunmiStep = createCounter + 77
                    createCounterPeer = sunmiStep % 128
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeString("", 25423 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), it) }[0] as String).intern())) {
                        return@detect SunmiPayDevice(contextTmp)
                    }
                    // uptimeMillis is positive on a running device, so uptimeSign is normally 1
                    // and the seed is 61651.
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val uptimeSign = if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeString("", 61652 - uptimeSign, it) }[0] as String).intern())) {
                        return@detect SunmiPayDevice(contextTmp)
                    }

                    // The final if-else is the value of the run block: a match gives this backend,
                    // anything else the generic one.
                    if (isDevice((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 7 - KeyEvent.getDeadChar(0, 0), it) }[0] as String).intern())) {
                        UrovoDevice(contextTmp)
                    } else {
                        AndroidDevice(contextTmp)
                    }
                }

                // The log line interleaves decoded labels with the chosen device name and the
                // manufacturer, brand, model and device fields of Build.
                val minVolume = AudioTrack.getMinVolume()
                val volumeSign = if (minVolume > 0.0F) 1 else if (minVolume == 0.0F) 0 else -1
                KernelLogger.info(
                    StringBuilder()
                        .append((arrayOfNulls<Any>(1).also { decodeString("", volumeSign + 34819, it) }[0] as String).intern())
                        .append(detected.getDeviceName())
                        .append((arrayOfNulls<Any>(1).also { decodeString("", 45317 - (ViewConfiguration.getScrollBarFadeDuration() shr 16), it) }[0] as String).intern())
                        .append(Build.MANUFACTURER)
                        .append((arrayOfNulls<Any>(1).also { decodeString("", 23311 - TextUtils.getOffsetAfter("", 0), it) }[0] as String).intern())
                        .append(Build.BRAND)
                        .append((arrayOfNulls<Any>(1).also { decodeStringWithKey("", (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 8, it) }[0] as String).intern())
                        .append(Build.MODEL)
                        .append((arrayOfNulls<Any>(1).also { decodeStringWithKey("", 9 - View.combineMeasuredStates(0, 0), it) }[0] as String).intern())
                        .append(Build.DEVICE)
                        .toString()
                )
                // Assigned only after logging succeeds, so a failure while logging also leaves the
                // result null.
                deviceManagerTmp = detected
            } catch (e: Throwable) {
                KernelLogger.warn(Log.getStackTraceString(e))
            }

            // The cache is written even when detection failed, which stores null.
            instance = deviceManagerTmp
            return instance
        }

        /**
         * Decodes a string character by character through the reader's scrambling function.
         */
        private fun decodeString(input: String?, seed: Int, result: Array<Any?>) {
            // A null input leaves source null, and the non-null cast below then fails; the
            // caller's catch handles that.
            var source: Any? = input
            if (input != null) {
                val step = decodeCounter + 15
                decodeCounterPeer = step % 128
                if (step % 2 == 0) {
                    source = input.toCharArray()
                    78 / 0
                } else {
                    source = input.toCharArray()
                }
            }
            val inputChars = source as CharArray
            // The context holds the seed and the running index; scrambleChar reads both and
            // advanceIndex moves the index, so the loops depend on advanceIndex to finish.
            val context = InternalReaderinitKernelOnly1started1()
            context.seed = seed

            val length = inputChars.size
            // The first pass stores each scrambled character as a Long combined with xorKey; the
            // counter parity chooses between an and-based and an xor-based combination.
            val scrambled = LongArray(length)
            context.index = 0
            while (context.index < inputChars.size) {
                val step = decodeCounterPeer + 47
                decodeCounter = step % 128
                if (step % 2 != 0) {
                    scrambled[context.index] =
                        InternalReader.scrambleChar(inputChars[context.index], context, context) and (xorKey * -4445487239956203145L)
                } else {
                    val index = context.index
                    val scrambledChar = InternalReader.scrambleChar(inputChars[context.index], context, context)
                    scrambled[index] = -0x3db18b176f1f0689L xor xorKey xor scrambledChar
                }
                advanceIndex(context, context)
            }

            // The second pass keeps only the low 16 bits of each Long: for example 0x10041 becomes
            // 0x0041, the character A.
            val output = CharArray(length)
            context.index = 0
            while (context.index < inputChars.size) {
                val step = decodeCounterPeer + 65
                decodeCounter = step % 128
                if (step % 2 != 0) {
                    output[context.index] = scrambled[context.index].toInt().toChar()
                    advanceIndex(context, context)
                    throw NullPointerException()
                }
                output[context.index] = scrambled[context.index].toInt().toChar()
                advanceIndex(context, context)
            }

            // The result is returned through the caller's one-element array, which the call sites
            // read back as a String.
            result[0] = String(output)
        }


        /**
         * Decodes pairs of characters over 16 rounds of the native mixing function
         * and keeps the first [length] characters.
         */
        private fun decodeStringWithKey(
            inputString: String?,
            length: Int,
            result: Array<Any?>
        ) {
            // The input must have an even number of characters, since each step reads the
            // character at index and the one after it.
            val inputChars = inputString?.toCharArray() as CharArray
            val message = InternalReaderonMessage1()
            val output = CharArray(inputChars.size)

            message.index = 0
            val now = CharArray(2)
            while (message.index < inputChars.size) {
                val step = decodeCounterPeer + 7
                decodeCounter = step % 128
                now[0] = inputChars[message.index]
                now[1] = inputChars[message.index + 1]

                // sum starts at 58224 and drops by 40503 per round, so after 16 rounds it reaches
                // 58224 - 16 * 40503 = -589824.
                var sum = 58224
                for (round in 0 until 16) {
                    val roundStep = decodeCounter + 55
                    decodeCounterPeer = roundStep % 128
                    // Each round first rebuilds the second character from the first, then the
                    // first from the new second, each time mixing in a key character XORed with a
                    // constant and cut to 16 bits.
                    val second = now[1]
                    val first = now[0]
                    val mixed = B(
                        second.code,
                        (first.code + sum) xor ((first.code shl 4) + (cipherKey2.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        first.code ushr 5,
                        cipherKey3.code
                    )
                    now[1] = mixed
                    now[0] = B(
                        now[0].code,
                        (mixed.code + sum) xor ((mixed.code shl 4) + (cipherKey0.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        mixed.code ushr 5,
                        cipherKey1.code
                    )
                    sum -= 40503
                }

                // Convert back to characters
                output[message.index] = now[0]
                output[message.index + 1] = now[1]

                // advancePair moves the index past the pair just written, so each pair is decoded
                // exactly once.
                InternalReaderinitReader1.advancePair(
                    message,
                    message
                )
            }
            // Only the first length characters are kept, so length must not exceed the decoded
            // size; for example 8 decoded characters with length 5 give a 5-character string.
            result[0] = String(output, 0, length)
        }

    }
}
