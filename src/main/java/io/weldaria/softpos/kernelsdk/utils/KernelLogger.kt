/*
 * Routes log messages and exception traces either to logcat or to KernelCrashReporting, depending
 * on the flag that configure reads from KernelBuildConfig. When the flag is set, logging goes to
 * logcat at every level, and when it is clear, crash reporting is turned on instead. Until
 * configure runs, both switches are off and every message is dropped. The logcat tag is rebuilt on
 * each call by decrypt, whose key fields initKeys fills when the object is first used.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.text.TextUtils
import android.view.KeyEvent
import cipher.stream.support.CharMixState
import io.weldaria.softpos.kernelsdk.`InternalReader$spinEmvListener$1`
import io.weldaria.softpos.kernelsdk.KernelConfigResult
import io.weldaria.softpos.kernelsdk.KernelCrashReporting
import kotlin.jvm.JvmStatic

internal object KernelLogger {
    private const val MIX_MASK = -0x70d07770da60ebe8L

    private var keyMask: Long = 0L
    private var keyInt: Int = 0
    private var keyChar: Char = '\u0000'

    private var logEnabled: Boolean = false
    private var crashReportingEnabled: Boolean = false
    /**
     * minLevel only matters once logEnabled is true, and configure lowers it to VERBOSE at the
     * same moment, so every standard level then passes.
     */
    private var minLevel: Int = android.util.Log.ERROR

    init {
        initKeys()
        KeyEvent.keyCodeFromString("")
        TextUtils.getOffsetAfter("", 0)
    }

    @JvmStatic
    fun configure(config: KernelBuildConfig) {
        // Neither switch is ever cleared, so calling configure with both flag values leaves both
        // on, and logInternal then picks logcat.
        if (!config.isEnabled()) {
            crashReportingEnabled = true
        } else {
            logEnabled = true
            minLevel = android.util.Log.VERBOSE
        }
    }

    @JvmStatic
    fun debug(message: String?): Unit? {
        // The nullable Unit return lets a caller tell a skipped null message (null) from one that
        // was handled (Unit).
        message ?: return null
        logInternal(android.util.Log.DEBUG, message)
        return Unit
    }

    @JvmStatic
    fun info(message: String?): Unit? {
        message ?: return null
        logInternal(android.util.Log.INFO, message)
        return Unit
    }

    @JvmStatic
    fun warn(message: String?): Unit? {
        message ?: return null
        logInternal(android.util.Log.WARN, message)
        return Unit
    }

    @JvmStatic
    fun error(message: String?): Unit? {
        message ?: return null
        logInternal(android.util.Log.ERROR, message)
        return Unit
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        logThrowable(throwable)
    }

    // Writes to logcat when enabled for this level, otherwise hands the message to crash reporting.
    private fun logInternal(level: Int, message: String) {
        // For example, with logEnabled set, a DEBUG (3) message meets VERBOSE (2) and goes to
        // logcat, and the early return keeps it out of crash reporting.
        if (logEnabled && level >= minLevel) {
            android.util.Log.println(level, decrypt(0, 21397.toChar()).intern(), message)
            return
        }

        if (crashReportingEnabled) {
            KernelCrashReporting.addLog(message, level)
        }
    }

    private fun logThrowable(throwable: Throwable) {
        // The when picks at most one target, and logcat wins when both switches are on.
        when {
            logEnabled -> {
                android.util.Log.println(
                    android.util.Log.ERROR,
                    decrypt(0, 21397.toChar()).intern(),
                    android.util.Log.getStackTraceString(throwable)
                )
            }

            crashReportingEnabled -> {
                val msg = android.util.Log.getStackTraceString(throwable)
                KernelCrashReporting.addLog(msg, android.util.Log.ERROR)
            }
        }
    }

    // Decodes an obfuscated string by mixing a four-char key with a four-char seed.
    private fun decrypt(
        offset: Int,
        salt: Char,
        data: String = "",
        seed: String = "\u0000\u0000\u0000\u0000",
        key: String = ""
    ): String {
        // Each data char is combined with a key char that changes as the loop runs, so the output
        // has the same length as data.
        val keyChars = key.toCharArray()
        val seedChars = seed.toCharArray()
        val dataChars = data.toCharArray()
        val state = CharMixState()
        val mixedKey = keyChars.copyOf()
        val mixedSeed = seedChars.copyOf()
        // The salt is folded into the first key char and the offset into the third seed char, so
        // an offset of 0 leaves the seed unchanged.
        mixedKey[0] = (mixedKey[0].code xor salt.code).toChar()
        mixedSeed[2] = (mixedSeed[2].code + offset).toChar()
        val out = CharArray(dataChars.size)
        state.index = 0
        while (state.index < dataChars.size) {
            val sourceIndex = KernelError.sourceIndex(state)
            val targetIndex = KernelConfigResult.Failure.targetIndex(state)
            CellInfoList.Companion.mixKey(state, mixedKey[state.index % 4].code * 32718, mixedSeed[sourceIndex])
            mixedSeed[targetIndex] = `InternalReader$spinEmvListener$1`.mixSeed(
                mixedKey[targetIndex].code * 32718,
                mixedSeed[sourceIndex]
            )
            mixedKey[targetIndex] = state.value
            val position = state.index
            val dataChar = dataChars[state.index]
            val mixed = (mixedKey[targetIndex].code xor dataChar.code).toLong() xor
                (keyMask xor MIX_MASK) xor
                (keyInt.toLong() xor MIX_MASK).toInt().toLong() xor
                (keyChar.code.toLong() xor MIX_MASK).toInt().toChar().code.toLong()
            out[position] = mixed.toInt().toChar()
            state.index++
        }
        return String(out)
    }

    private fun initKeys() {
        keyMask = -8129128653987572712L
        keyInt = 631182360
        keyChar = '\ud38e'
    }

}
