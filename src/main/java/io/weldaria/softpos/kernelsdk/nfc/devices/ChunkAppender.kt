/*
 * Connection callback for a SunmiPayDevice that restores the device's card-reading state whenever
 * the pay SDK connects or disconnects. On connect it stores the kernel's ReadCardOptV2 on the
 * device, clears its checking, notification and flag state, and logs a message. If check modes are
 * still pending, it then starts a card check. On disconnect it drops the read option and calls
 * restartInit. Every log message comes from decodeString, which walks the companion's encoded
 * tables and calls the native f for the first character of each message.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2
import d.b.a.InternalReadernfcCommunicationRunner1
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.softpos.kernelsdk.vasIndex
import java.util.Random
import sunmi.paylib.SunmiPayKernel

class ChunkAppender internal constructor(private val device: SunmiPayDevice) :
    SunmiPayKernel.ConnectCallback {
    override fun onConnectPaySDK() {
        SunmiPayDevice.setReadCardOpt(device, SunmiPayDevice.getPayKernel(device)?.mReadCardOptV2)
        SunmiPayDevice.clearChecking(device)
        SunmiPayDevice.clearListenerNotified(device)
        SunmiPayDevice.clearFlags(device)
        // These runtime values are only passed through to dispatch as arguments; the handler does
        // not use its result.
        val uptime = SystemClock.elapsedRealtime().toInt()
        val activeCount = Thread.activeCount()
        val bound = Random().nextInt(589651747)
        SunmiPayDevice.dispatch(
            uptime,
            1300317804,
            arrayOf<Any?>(device),
            activeCount,
            Random().nextInt(),
            -1300317803,
            bound
        )
        KernelLogger.info(
            decodeString(
                (Color.rgb(0, 0, 0) + 16777265).toByte(),
                (116 - Color.blue(0)).toShort(),
                -1005569469 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                -45759809 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                -63 - KeyEvent.normalizeMetaState(0)
            ).intern()
        )
        // The pending check modes are read before the guard so that the same value is later passed
        // to checkCard.
        val checkModes = SunmiPayDevice.getCheckFlags(device)
        // A zero mode set, a stopped device or a busy device ends the callback without starting a
        // check.
        if (checkModes == 0 || SunmiPayDevice.isStopped(device) || SunmiPayDevice.isBusy(device)) {
            return
        }
        // The flags are reset before the check starts, so they also stay reset when checkCard
        // throws.
        SunmiPayDevice.resetCheckFlags(device)
        runCatching {
            // A null ReadCardOptV2 skips the check silently. A null callback fails the non-null
            // cast inside runCatching and is logged by onFailure.
            val readCardOpt = SunmiPayDevice.dispatch(
                Thread.activeCount(),
                310265644,
                arrayOf<Any?>(device),
                Process.myUid(),
                Process.getStartUptimeMillis().toInt(),
                -310265640,
                Process.myTid()
            ) as ReadCardOptV2?
            readCardOpt?.checkCard(
                checkModes,
                SunmiPayDevice.dispatch(
                    Process.getStartElapsedRealtime().toInt(),
                    1689178766,
                    arrayOf<Any?>(device),
                    Runtime.getRuntime().freeMemory().toInt(),
                    Thread.activeCount(),
                    -1689178766,
                    Process.myUid()
                ) as CheckCardCallbackV2,
                CHECK_CARD_TIMEOUT_SECONDS
            )
        }.onFailure {
            // Only the sign of the thread time (-1, 0 or 1) reaches the decode keys.
            val threadTime = SystemClock.currentThreadTimeMillis()
            KernelLogger.info(
                decodeString(
                    (-26 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toByte(),
                    (-70 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toShort(),
                    View.combineMeasuredStates(0, 0) - 1005569435,
                    (ViewConfiguration.getScrollDefaultDelay() shr 16) - 45759809,
                    -57 - TextUtils.indexOf("", '0')
                ).intern() + it
            )
        }
    }

    override fun onDisconnectPaySDK() {
        val keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        // Each decode key here is a constant combined with a sign (-1, 0 or 1) or a shifted
        // platform value; the keys are then passed to decodeString.
        val xorKey = (-93 - (if (keyTimeout < 0L) -1 else if (keyTimeout == 0L) 0 else 1)).toByte()
        val offset = (126 - View.MeasureSpec.getMode(0)).toShort()
        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val start = -1005569394 + (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
        val seed = -45759809 - ((Process.getThreadPriority(0) + 20) shr 6)
        val cpuTime = Process.getElapsedCpuTime()
        val lengthKey = (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) - 61
        KernelLogger.info(decodeString(xorKey, offset, start, seed, lengthKey).intern())
        // The read option is cleared before restartInit, so nothing that runs during the restart
        // can reach the read option of the old connection.
        SunmiPayDevice.setReadCardOpt(device, null)
        SunmiPayDevice.restartInit(device)
    }
    companion object {
        /**
         * Timeout in seconds passed as the third argument of checkCard.
         */
        private const val CHECK_CARD_TIMEOUT_SECONDS = 120

        // 0xf71adfef6a03c44e as a signed long; masks the encoded tables.
        private const val XOR_MASK = -0x08e5201095fc3bb2L

        init {
            System.loadLibrary("")
        }
        /**
         * These keys are mixed with XOR_MASK before they are used as indices, lengths or seeds in
         * decodeString.
         */
        private var hashKey: Int = 1778631724
        private var offsetKey: Int = 1374421491
        private var mixKey: Int = 1757018586
        /**
         * encodedBytes starts as a non-null array, so decodeString reads bytes rather than
         * charKeys unless it is set to null.
         */
        private var encodedBytes: ByteArray? = byteArrayOf()
        private var charKeys: ShortArray? = null

        /**
         * Native step that decodeString calls with the runner, a seed and mixKey; its result is
         * used as the StringBuilder that gets the first character.
         */
        @JvmStatic
        external fun f(state: Any?, seed: Int, key: Int, output: Any?): Any?

        // The decoders call the native step above under this name.
        @JvmStatic fun appendChunk(state: Any?, seed: Int, key: Int, output: Any?): Any? = f(state, seed, key, output)

        // Rebuilds an obfuscated string from the encoded tables.
        private fun decodeString(xorKey: Byte, offset: Short, start: Int, seed: Int, lengthKey: Int): String {
            val runner = InternalReadernfcCommunicationRunner1()
            val builder = StringBuilder()
            // A result of -1 from vasIndex means the length must be read from the encoded table
            // instead.
            var length = vasIndex(lengthKey, hashKey)
            val fromTable = if (length == -1) 1 else 0
            if (fromTable != 0) {
                var table = encodedBytes
                if (table != null) {
                    val source = table
                    table = ByteArray(source.size) { index ->
                        KernelError.shiftValue(source[index])
                    }
                }
                // The table entry is masked with XOR_MASK, added to the masked hashKey and
                // truncated to a byte (or a short for charKeys), so a byte-path length is at most
                // 127.
                length = if (table != null) {
                    ((encodedBytes!![vasIndex(start, offsetKey)].toLong() xor XOR_MASK).toInt().toByte() +
                        (hashKey.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                } else {
                    ((charKeys!![(offsetKey.toLong() xor XOR_MASK).toInt() + start].toLong() xor XOR_MASK)
                        .toInt().toShort() + (hashKey.toLong() xor XOR_MASK).toInt()).toShort().toInt()
                }
            }
            if (length > 0) {
                // This is the index of the last encoded entry; the loop reads backwards from it
                // through the post-decrement.
                runner.gl_f0b8eb14 = start + length - 2 + (offsetKey.toLong() xor XOR_MASK).toInt() + fromTable
                (f(runner, seed, mixKey, builder) as StringBuilder).append(runner.gl_0266ec11)
                runner.gl_c9e737b2 = runner.gl_0266ec11
                var table = encodedBytes
                if (table != null) {
                    val source = table
                    table = ByteArray(source.size) { index ->
                        (source[index].toLong() xor XOR_MASK).toInt().toByte()
                    }
                }
                // The choice of table depends only on whether encodedBytes is non-null; the masked
                // copy is not read.
                val fromBytes = if (table != null) 1 else 0
                runner.gl_611cc4c0 = 1
                while (runner.gl_611cc4c0 < length) {
                    if (fromBytes != 0) {
                        val encoded = (encodedBytes!![runner.gl_f0b8eb14--].toLong() xor XOR_MASK).toInt().toByte()
                        // Each character is the previous character plus ((entry + offset) xor
                        // xorKey). For example, previous 'A' (65), entry+offset 3 and xorKey 1
                        // give 65 + 2 = 'C'.
                        runner.gl_0266ec11 =
                            (runner.gl_c9e737b2.code + ((encoded + offset).toByte().toInt() xor xorKey.toInt())).toChar()
                    } else {
                        val encoded = (charKeys!![runner.gl_f0b8eb14--].toLong() xor XOR_MASK).toInt().toShort()
                        runner.gl_0266ec11 =
                            (runner.gl_c9e737b2.code + ((encoded + offset).toShort().toInt() xor xorKey.toInt())).toChar()
                    }
                    builder.append(runner.gl_0266ec11)
                    // The new character becomes the base for the next delta, so one wrong entry
                    // shifts every character after it.
                    runner.gl_c9e737b2 = runner.gl_0266ec11
                    runner.gl_611cc4c0++
                }
            }
            // A length of zero or less returns an empty string without calling f.
            return builder.toString()
        }

    }
}
