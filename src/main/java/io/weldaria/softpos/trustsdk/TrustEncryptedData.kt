/*
 * Holds an encrypted payload, its IV and an optional authentication tag, and turns them into a
 * JSONObject or a display string. Every JSON key and every fixed text fragment in toString comes
 * from the private decode function at run time, called with arguments built from integer literals
 * and Android framework calls. decode invokes helper methods reflectively through MethodResolver
 * to get a length and a first character. It then builds the remaining characters from table
 * entries XORed with XOR_KEY, each one offset from the character before it. decodeName builds a
 * string that decode passes to MethodResolver.resolve.
 */
package io.weldaria.softpos.trustsdk

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import io.weldaria.softpos.trustsdk.obf.reflect.MethodResolver
import io.weldaria.softpos.trustsdk.obf.text.DecodeState
import java.lang.reflect.Method
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypted payload together with its IV and optional authentication tag.
 *
 * @property encryptedData the encrypted payload
 * @property iv the initialization vector
 * @property authTag the authentication tag, if any
 */
data class TrustEncryptedData(
    val encryptedData: String,
    val iv: String,
    val authTag: String?
){
    /**
     * Convert to JSON
     *
     * @return JSONObject with the encrypted data and IV, plus the auth tag when present
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // apply returns the same JSONObject after the puts, so the caller gets all entries in one
        // object; each put throws JSONException on an invalid key or value, which toJson declares.
        return JSONObject().apply {
            // The key comes from decode and is interned, so repeated calls reuse one pooled String
            // instance for the same text.
            put(
                decode(
                    (-16777209 - Color.rgb(0, 0, 0)).toShort(),
                    1042593556 - Color.argb(0, 0, 0, 0),
                    -1687290031 - TextUtils.indexOf("", '0'),
                    (Color.argb(0, 0, 0, 0) + 38).toByte(),
                    (ViewConfiguration.getDoubleTapTimeout() shr 16) - 59
                ).intern(),
                encryptedData
            )
            put(
                decode(
                    ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 50).toShort(),
                    1042593560 - (ViewConfiguration.getScrollBarSize() shr 8),
                    -1687290022 - TextUtils.lastIndexOf("", '0', 0),
                    (-23 - TextUtils.lastIndexOf("", '0', 0, 0)).toByte(),
                    ExpandableListView.getPackedPositionChild(0L) - 58
                ).intern(),
                iv
            )
            // With a null authTag no third key is written, so the resulting object holds only the
            // payload and IV entries.
            authTag?.let {
                put(
                    decode(
                        (TextUtils.getTrimmedLength("") - 120).toShort(),
                        1042593552 - (KeyEvent.getMaxKeyCode() shr 16),
                        -1687290020 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
                        (ExpandableListView.getPackedPositionType(0L) - 72).toByte(),
                        -58 - SystemClock.uptimeMillis().compareTo(0L)
                    ).intern(),
                    it
                )
            }
        }
    }
    
    /**
     * Joins three decoded fragments with encryptedData, iv and authTag and ends with a closing
     * parenthesis; a null authTag is written as the text null, because Kotlin string concatenation
     * turns a null operand into that text.
     */
    override fun toString(): String {
        return decode(
            (SystemClock.currentThreadTimeMillis().compareTo(-1L) + 108).toShort(),
            1042593538 - TextUtils.lastIndexOf("", '0'),
            -1687290011 - View.resolveSizeAndState(0, 0, 0),
            (TextUtils.indexOf("", "", 0, 0) - 51).toByte(),
            ExpandableListView.getPackedPositionChild(0L) - 58
        ).intern() + encryptedData + decode(
            (44 - (ViewConfiguration.getScrollBarSize() shr 8)).toShort(),
            TextUtils.indexOf("", "") + 1042593499,
            TextUtils.getTrimmedLength("") - 1687289978,
            (Color.red(0) + 90).toByte(),
            TextUtils.getOffsetAfter("", 0) - 59
        ).intern() + iv + decode(
            (-110 - TextUtils.lastIndexOf("", '0')).toShort(),
            (ViewConfiguration.getFadingEdgeLength() shr 16) + 1042593499,
            -1687289973 - (ViewConfiguration.getPressedStateDuration() shr 16),
            TextUtils.getOffsetAfter("", 0).toByte(),
            -59 - View.MeasureSpec.getSize(0)
        ).intern() + authTag + ")"
    }

    /**
     * Holds the tables and keys that decode and decodeName read; they are fixed at class load and
     * never reassigned.
     */
    companion object {
        /**
         * Each table entry and the offsetKey and lengthKey values are widened to Long and XORed
         * with this constant; narrowing back with toInt, toShort or toByte keeps only the low 32,
         * 16 or 8 bits of the result.
         */
        private const val XOR_KEY: Long = 0x343c32de453c18f3L
        /**
         * Read by decodeName as a running sum of deltas, and its first element seeds the
         * decodeName call inside decode.
         */
        private val nameData: ByteArray? = byteArrayOf()
        /**
         * After the XOR, this is added to offset to get the starting table index.
         */
        private val offsetKey: Int = 565057629
        /**
         * Passed to the length helper and, after the XOR, added to the length read from a table.
         */
        private val lengthKey: Int = 1161566409
        /**
         * Passed to the reflective first-character method together with seed.
         */
        private val charKey: Int = -2065215070
        /**
         * When non-null, decode reads bytes from this table; otherwise it falls back to
         * encodedShorts.
         */
        private val encodedBytes: ByteArray? = byteArrayOf()
        private val encodedShorts: ShortArray? = null

        /**
         * Decodes an obfuscated string from the encoded tables.
         */
        private fun decode(shift: Short, seed: Int, offset: Int, mask: Byte, lengthIndex: Int): String {
            try {
                val state = DecodeState()
                val builder = StringBuilder()
                // MethodResolver.lookup is tried first with the id, and only a null result leads
                // to resolve, with a signature of two Int parameters.
                val lengthMethod = MethodResolver.lookup(-1798833028) ?: MethodResolver.resolve(
                    (47630 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toChar(),
                    359 - TextUtils.lastIndexOf("", '0', 0, 0),
                    52 - Drawable.resolveOpacity(0, 0),
                    -1170911574, false, "",
                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                )
                // The helper is static, so invoke gets null as receiver; it returns the length
                // used below, or -1 to ask for the length to be read from a table instead.
                var length = (lengthMethod as Method).invoke(null, lengthIndex, lengthKey) as Int
                // fromBytes becomes 1 only when the helper returned -1, and is added to the start
                // index later, so a table-read length shifts reading by one entry.
                val fromBytes = if (length == -1) 1 else 0
                if (fromBytes != 0) {
                    var bytes = encodedBytes
                    if (bytes != null) {
                        val transformed = ByteArray(bytes.size)
                        for (index in bytes.indices) {
                            val transform = MethodResolver.lookup(-183661423) ?: run {
                                val priorityChar = ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar()
                                val maxVolume = AudioTrack.getMaxVolume()
                                MethodResolver.resolve(
                                    priorityChar,
                                    (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 12587,
                                    69 - TextUtils.lastIndexOf("", '0', 0, 0),
                                    -604029369, false, "",
                                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                                )
                            }
                            // Each byte goes through the reflective transform one at a time, with
                            // the same method applied to every index.
                            transformed[index] = (transform as Method).invoke(null, bytes[index].toInt()) as Byte
                        }
                        bytes = transformed
                    }
                    if (bytes != null) {
                        val indexMethod = MethodResolver.lookup(-1798833028) ?: MethodResolver.resolve(
                            (TextUtils.indexOf("", '0', 0) + 47631).toChar(),
                            Drawable.resolveOpacity(0, 0) + 360,
                            51 - ImageFormat.getBitsPerPixel(0),
                            -1170911574, false, "",
                            arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                        )
                        val index = (indexMethod as Method).invoke(null, offset, offsetKey) as Int
                        // The byte read from the table and the XORed lengthKey are added and
                        // narrowed to a byte, so the length is limited to the byte range; example:
                        // a decoded byte of 5 plus a key term of 2 gives 7.
                        length = ((encodedBytes!![index].toLong() xor XOR_KEY).toInt().toByte()
                                + (lengthKey.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                    } else {
                        // Same derivation as the byte case, but it indexes encodedShorts directly
                        // with offset and narrows to a short.
                        length = ((encodedShorts!![offset + (offsetKey.toLong() xor XOR_KEY).toInt()].toLong()
                                xor XOR_KEY).toInt().toShort()
                                + (lengthKey.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                    }
                }
                // A length of zero or less skips all decoding and returns an empty string.
                if (length > 0) {
                    // Reading starts at the last entry of the string and walks backward; example:
                    // offset 10, length 4, key term 0 and fromBytes 0 give a start index of 12.
                    state.index = offset + length - 2 + (offsetKey.toLong() xor XOR_KEY).toInt() + fromBytes
                    // The first character is produced by a reflective method that takes state,
                    // seed, charKey and builder, and it leaves its result in state.current for the
                    // append below.
                    val firstCharMethod = MethodResolver.lookup(692911544) ?: run {
                        val firstChar = (-1 - TextUtils.lastIndexOf("", '0')).toChar()
                        val id = 3310 - TextUtils.indexOf("", '0', 0, 0)
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val nameLength = elapsedCpuTime.compareTo(0L) + 44
                        val nameByte = (nameData!![0] - 1).toByte()
                        MethodResolver.resolve(
                            firstChar, id, nameLength, 129912686, false,
                            decodeName(nameByte.toShort(), nameByte.toInt(), nameByte.toInt()),
                            arrayOf<Class<*>>(
                                Any::class.java,
                                Int::class.javaPrimitiveType!!,
                                Int::class.javaPrimitiveType!!,
                                Any::class.java
                            )
                        )
                    }
                    ((firstCharMethod as Method).invoke(null, state, seed, charKey, builder) as StringBuilder)
                        .append(state.current)
                    // Each later character is computed relative to previous, so previous must be
                    // set before the loop begins.
                    state.previous = state.current
                    var bytes = encodedBytes
                    if (bytes != null) {
                        val decoded = ByteArray(bytes.size)
                        for (index in bytes.indices) {
                            decoded[index] = (bytes[index].toLong() xor XOR_KEY).toInt().toByte()
                        }
                        bytes = decoded
                    }
                    val useBytes = bytes != null
                    // The counter starts at 1 because the first character is already appended, so
                    // the loop adds length minus 1 more characters.
                    state.counter = 1
                    while (state.counter < length) {
                        if (useBytes) {
                            val value = (encodedBytes!![state.index--].toLong() xor XOR_KEY).toInt().toByte()
                            // Adds shift to the entry, narrows to a byte, XORs with mask and adds
                            // the result to the previous char; example: previous 65, narrowed
                            // value 3, mask 0 gives 68.
                            state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                        } else {
                            // The short branch narrows to a short instead, so entries keep 16 bits
                            // before the XOR with mask.
                            val value = (encodedShorts!![state.index--].toLong() xor XOR_KEY).toInt().toShort()
                            state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                        }
                        builder.append(state.current)
                        state.previous = state.current
                        state.counter++
                    }
                }
                return builder.toString()
            } catch (e: Throwable) {
                // Reflective calls wrap the real failure
                throw e.cause ?: e
            }
        }

        /**
         * Produces halfLength times 2 plus 1 characters, each taken from the low byte of a running
         * sum that starts from seed and grows by one nameData element per step.
         */
        private fun decodeName(seed: Short, offset: Int, halfLength: Int): String {
            val length = halfLength * 2 + 1
            var value = seed * 2 + 102
            // position starts at 3 minus four times offset and is incremented before each read, so
            // the first element read is at 4 minus four times offset.
            var position = 3 - offset * 4
            val source = nameData
            val out = ByteArray(length)
            var index = 0
            if (source == null) {
                value += position
            }
            while (true) {
                val next = index + 1
                // The running value is narrowed to a byte, so only its low eight bits are stored.
                out[index] = value.toByte()
                position++
                if (next == length) {
                    // Each byte becomes the char with the same low eight bits
                    return String(CharArray(length) { (out[it].toInt() and 0xff).toChar() })
                }
                // This step runs only after the last byte has been checked for, so a length of 1
                // returns without reading source.
                value += source!![position]
                index = next
            }
        }
    }
}
