/*
 * Holds an optional Arabic and an optional English text, writes them to JSON under keys from
 * decode, and renders them as a labelled string. decode builds each key or label from
 * CharDecoder.prepare output, rewriting each character through a static method looked up by
 * MethodResolver. A second looked-up method then takes the decoder state, and the loop depends on
 * it to advance. buildName supplies the member name that the first lookup uses when no cached
 * method exists.
 */
package io.weldaria.softpos.trustsdk

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.text.AndroidCharacter
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import io.weldaria.softpos.trustsdk.obf.resolver.MethodResolver
import io.weldaria.softpos.trustsdk.obf.decoder.CharDecoder
import java.lang.reflect.Method
import kotlin.math.sign
import org.json.JSONException
import org.json.JSONObject

/**
 * Both texts default to null; equality, hashing and copy come from these two fields.
 */
data class LocalizedMessage(
    val arabic: String? = null,
    val english: String? = null
) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val obj = JSONObject()
        // A null text adds no entry, so a message with neither text yields an empty object.
        arabic?.let {
            // uptimeMillis is positive once the device is running, so sign gives key 1.
            obj.put(decode("", SystemClock.uptimeMillis().sign).intern(), it)
        }
        english?.let {
            // Any slop below 256 shifts to 0, giving key 1.
            obj.put(decode("", 1 - (ViewConfiguration.getWindowTouchSlop() shr 8)).intern(), it)
        }
        return obj
    }


    override fun toString(): String {
        // Color.argb(0, 0, 0, 0) is 0, so the key here is 1; a null text is rendered as "null" by
        // the template.
        return StringBuilder(
            "${decode("", Color.argb(0, 0, 0, 0) + 1).intern()}$arabic"
        ).append("${decode("", 1 - (ViewConfiguration.getPressedStateDuration() shr 16)).intern()}$english")
            .append(")").toString()
    }

    companion object {
        /**
         * Used both in the value passed to prepare and as the third argument of each per-character
         * call.
         */
        private const val DECODE_SEED = 6994987817102120382L

        private val nameBytes: ByteArray? = byteArrayOf()

        // Decodes an encoded string; each character is restored through reflectively resolved helpers.
        private fun decode(encoded: String?, key: Int): String {
            val chars = encoded?.toCharArray()
            val state = CharDecoder()
            // The first four characters act as a header; only positions from 4 onward are
            // rewritten.
            val decoded = CharDecoder.prepare(DECODE_SEED xor 0xf54e7e8421db93c7uL.toLong(), chars, key)
            state.position = 4
            while (state.position < decoded.size) {
                state.index = state.position - 4
                val target = state.position
                // Mixes each character with a header character, e.g. position 5 with position 1.
                val mixed = (decoded[state.position].code xor decoded[state.position % 4].code).toLong()
                val charValue = try {
                    val method = MethodResolver.cached(-1380283081) ?: MethodResolver.resolve(
                        (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                        3559 - AndroidCharacter.getMirror('0').code,
                        ImageFormat.getBitsPerPixel(0) + 61,
                        -2092417055, false, buildName(0, 0, 0),
                        arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
                    )
                    (method as Method).invoke(null, mixed, state.index.toLong(), DECODE_SEED) as Char
                } catch (e: Throwable) {
                    // Rethrows the cause so the invoked method's own exception reaches the caller.
                    throw e.cause ?: e
                }
                decoded[target] = charValue
                // Nothing else in the loop changes state.position, so this call must advance it.
                try {
                    val method = MethodResolver.cached(1066523733) ?: MethodResolver.resolve(
                        (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                        14767 - ExpandableListView.getPackedPositionGroup(0L),
                        Color.alpha(0) + 57, 291729027, false, "",
                        arrayOf<Class<*>>(Any::class.java, Any::class.java)
                    )
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Drops the four-character header.
            return String(decoded, 4, decoded.size - 4)
        }

        // Builds a member name from nameBytes; each byte becomes one char with a zero high byte.
        private fun buildName(start: Short, offset: Byte, length: Short): String {
            var pos = offset * 2 + 4
            var value = 67 - start * 2
            val source = nameBytes
            val doubled = length * 2
            // For length 0, the output holds one byte and the source is never read.
            val out = ByteArray(1 - doubled)
            val end = 0 - doubled
            if (source == null) {
                pos++
                value = -value + end
            }
            var i = 0
            while (true) {
                out[i] = value.toByte()
                val next = i + 1
                if (i == end) {
                    // Masking keeps bytes above 127 from sign-extending into large char values.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xFF).toChar() })
                }
                val b = source!![pos]
                pos++
                value = -b + value
                i = next
            }
        }
    }

}
