/*
 * Builds a Spin EMV instance from a terminal JSON configuration by passing the JSON's text form to
 * SpinEMVConfig.Builder and handing the built config to SpinEMVFactory. If either step throws, a
 * message produced by decodeString is logged together with the stack trace and
 * SpinInitializingException is thrown. decodeString reads the file-level table, seed key and
 * input-mode flags. Both functions also rewrite the file-level step and state counters, so these
 * are shared mutable state with no synchronization.
 */
package io.weldaria.softpos.kernelsdk

import android.text.TextUtils
import android.util.Log
import android.view.ViewConfiguration
import d.b.a.InternalReaderinitReader1
import d.b.a.InternalReaderonDeclinedOutcome1
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.ISpinEMV
import io.weldaria.spin.SpinEMVConfig
import io.weldaria.spin.SpinEMVFactory
import org.json.JSONObject

/**
 * Each counter update stores a sum modulo 128, so for non-negative sums the stored values stay in
 * 0..127.
 */
private var decodeFlowState = 0
private var decodeFlowStep = 1
private var createFlowStep = 1
private var createFlowState = 0
/**
 * Each input code, after its offset, indexes this table. Every decodeString call builds a remapped
 * copy of it, and the stored table itself is never replaced.
 */
private var charTable: CharArray? = charArrayOf()
/**
 * Passed to WeldariaDeviceManager.mapKey, and the result is subtracted from every looked-up char
 * code.
 */
private var seedKey = -1036904871
/**
 * useByteInput is checked first and then useCharInput. intInput is used only when both flags are
 * false.
 */
private var useCharInput = true
private var useByteInput = true

@Throws(SpinInitializingException::class)
fun createSpinEmv(terminalJsonConfigObject: JSONObject): ISpinEMV {
    // With createFlowStep at 1, flow is 12 and createFlowState becomes 12.
    var flow = createFlowStep + 11
    createFlowState = flow % 128
    val spinEMVConfig: SpinEMVConfig
    try {
        spinEMVConfig = SpinEMVConfig.Builder().setTerminalJsonConfig(
            terminalJsonConfigObject.toString()
        ).build()
    } catch (th: Throwable) {
        val builder = StringBuilder()
        val subtractValue = 127 - TextUtils.getOffsetBefore("", 0)
        val outputString = arrayOfNulls<Any>(1)
        decodeString(null, "", null, subtractValue, outputString)
        KernelLogger.error(
            builder.append((outputString[0] as String).intern()).append(Log.getStackTraceString(th))
                .toString()
        )
        // The caught Throwable is not attached to the exception, so its details survive only in
        // the log line.
        throw SpinInitializingException
    }
    flow = createFlowState + 47
    createFlowStep = flow % 128
    val emv: ISpinEMV
    try {
        emv = SpinEMVFactory.createInstance(spinEMVConfig)
    } catch (th: Throwable) {
        val builder = StringBuilder()
        // Any key repeat delay below 65536 ms shifts down to 0, which makes subtractValue 127.
        val subtractValue = 127 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
        val outputString = arrayOfNulls<Any>(1)
        decodeString(null, "", null, subtractValue, outputString)
        KernelLogger.error(
            builder.append((outputString[0] as String).intern()).append(Log.getStackTraceString(th))
                .toString()
        )
        throw SpinInitializingException
    }
    // createFlowStep is written twice here, and only the second value remains.
    flow = createFlowState + 17
    createFlowStep = flow % 128
    flow = createFlowState + 105
    createFlowStep = flow % 128
    return emv
}

// Decodes a string through the character table and writes it to outputString[0].
private fun decodeString(
    charInput: String?,
    byteInput: String?,
    intInput: IntArray?,
    subtractValue: Int,
    outputString: Array<Any?>
) {
    var byteSource: Any? = byteInput
    var charSource: Any? = charInput
    val step = decodeFlowStep + 27
    decodeFlowState = step % 128
    if (step % 2 != 0) {
        98 / 0
    }
    if (byteInput != null) {
        // ISO-8859-1 gives one byte per char, but Kotlin bytes are signed. For example, 'A' is
        // byte 65, and with subtractValue 127 it indexes table position 192.
        byteSource = byteInput.toByteArray(Charsets.ISO_8859_1)
    }
    val dataByte = byteSource as ByteArray?
    if (charInput != null) {
        val charStep = decodeFlowState + 125
        decodeFlowStep = charStep % 128
        if (charStep % 2 == 0) {
            charInput.toCharArray()
            throw NullPointerException()
        }
        charSource = charInput.toCharArray()
    }
    val dataChar = charSource as CharArray?
    val originalStringReader = InternalReaderinitReader1()
    var charArray = charTable
    if (charArray != null) {
        val length = charArray.size
        val mappedTable = CharArray(length)
        var position = 0
        while (position < length) {
            val loopStep = decodeFlowState + 115
            decodeFlowStep = loopStep % 128
            if (loopStep % 2 == 0) {
                mappedTable[position] = WeldariaDeviceManager.mapChar(charArray[position])
                continue
            }
            mappedTable[position] = WeldariaDeviceManager.mapChar(charArray[position])
            position++
        }
        charArray = mappedTable
    }
    // Computed once per call and applied to every output char.
    val mapi = WeldariaDeviceManager.mapKey(seedKey)
    if (useByteInput) {
        originalStringReader.length = dataByte!!.size
        val charArrayDefaultLanguage = CharArray(originalStringReader.length)
        originalStringReader.index = 0
        while (originalStringReader.index < originalStringReader.length) {
            // The input is read from last to first, so the output is reversed. For a length of 3,
            // output position 0 comes from input element 2. In this branch the offset is added,
            // whereas the other two branches subtract it.
            val c = charArray!![dataByte[originalStringReader.length - 1 - originalStringReader.index] + subtractValue].code - mapi
            charArrayDefaultLanguage[originalStringReader.index] = c.toChar()
            InternalReaderonDeclinedOutcome1.advance(originalStringReader, originalStringReader)
        }
        // The result is returned through the array slot, and callers cast it to String.
        outputString[0] = String(charArrayDefaultLanguage)
        return
    }
    if (useCharInput) {
        originalStringReader.length = dataChar!!.size
        val charArrayDefaultLanguage = CharArray(originalStringReader.length)
        originalStringReader.index = 0
        while (originalStringReader.index < originalStringReader.length) {
            // The char's code minus subtractValue selects the table entry.
            val charToDecode = charArray!![dataChar[originalStringReader.length - 1 - originalStringReader.index].code - subtractValue].code - mapi
            charArrayDefaultLanguage[originalStringReader.index] = charToDecode.toChar()
            InternalReaderonDeclinedOutcome1.advance(originalStringReader, originalStringReader)
        }
        outputString[0] = String(charArrayDefaultLanguage)
        return
    }
    // Reached only when both flags are false, and intInput must then be non-null.
    originalStringReader.length = intInput!!.size
    val charArrayDefaultLanguage = CharArray(originalStringReader.length)
    originalStringReader.index = 0
    while (originalStringReader.index < originalStringReader.length) {
        val c = charArray!![intInput[originalStringReader.length - 1 - originalStringReader.index] - subtractValue].code - mapi
        charArrayDefaultLanguage[originalStringReader.index] = c.toChar()
        originalStringReader.index++
    }
    outputString[0] = String(charArrayDefaultLanguage)
}
