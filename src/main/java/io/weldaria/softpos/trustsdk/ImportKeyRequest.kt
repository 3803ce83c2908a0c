/*
 * Holds an import request made of a token and an alias, compares and hashes instances by both
 * fields, and renders them as text. toString asks the companion's decryptString for two label
 * strings. Each label is built by mapping input characters through a table whose entries and shift
 * come from methods looked up at runtime through MethodResolver. The companion's flags pick which
 * of three inputs decryptString reads, and each label comes back through the first slot of a
 * one-element array rather than as a return value.
 */
package io.weldaria.softpos.trustsdk

import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import io.weldaria.softpos.trustsdk.obf.decode.DecodeState
import io.weldaria.softpos.trustsdk.obf.reflect.MethodResolver
import java.lang.reflect.Method

data class ImportKeyRequest(val token: String,val alias: String)
{
    private companion object {
        /**
         * Checked first in decryptString; while true, the byte-array branch runs and the other two
         * inputs are ignored.
         */
        private var useAltMode: Boolean = true;
        /**
         * Consulted only when useAltMode is false, where it selects the char-array branch over the
         * int-array branch.
         */
        private var useDirectMode: Boolean = true;
        /**
         * Passed through a resolved method to get the value subtracted from every mapped
         * character.
         */
        private var xorKey: Int = -2127616182
        /**
         * Source of the lookup table rebuilt on every decryptString call; its size bounds every
         * index used into the table.
         */
        private var encodedChars: CharArray = charArrayOf()

        // Decodes an encoded string through the character table and writes it to output[0]
        private fun decryptString(
            mode: Int,
            expectedSeed: String?,
            seed: IntArray?,
            sourceKey: String?,
            output: Array<Any?>
        ) {
            // ISO-8859-1 maps each char up to 255 to exactly one byte, so the byte count equals
            // the string length.
            val sourceBytes: ByteArray? = sourceKey?.toByteArray(Charsets.ISO_8859_1)
            val seedChars: CharArray? = expectedSeed?.toCharArray()
            val state = DecodeState()
            // Every table entry is mapped through a runtime-resolved method
            val table = CharArray(encodedChars.size) { index ->
                try {
                    // The cached lookup is tried first; resolve runs only when the cache has no
                    // entry, with arguments computed from platform calls at call time.
                    val method = MethodResolver.findCached(1990522079) ?: run {
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        MethodResolver.resolve(
                            (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                            10108 - TextUtils.indexOf("", '0', 0, 0),
                            76 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1),
                            1482049033, false, "", arrayOf<Class<*>>(Int::class.java)
                        )
                    }
                    (method as Method).invoke(null, encodedChars[index].code) as Char
                } catch (e: Throwable) {
                    // Reflection wraps a failure inside the invoked method in an exception whose
                    // cause is the real error, so the cause is rethrown when present.
                    throw e.cause ?: e
                }
            }
            val seedValue = try {
                val method = MethodResolver.findCached(-1338129125) ?: MethodResolver.resolve(
                    Color.green(0).toChar(), 14043 - Color.alpha(0),
                    69 - (ViewConfiguration.getScrollBarSize() shr 8), -1630570547, false, "",
                    arrayOf<Class<*>>(Int::class.java)
                )
                (method as Method).invoke(null, xorKey) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val decodedChars: CharArray
            if (useAltMode) {
                // Throws if sourceKey was null.
                state.length = sourceBytes!!.size
                decodedChars = CharArray(state.length)
                state.index = 0
                // The body never changes state.index itself, so the loop advances only through the
                // invoked method that receives state.
                while (state.index < state.length) {
                    // Reads the input back to front: for length 3, position 0 takes byte 2 and
                    // position 2 takes byte 0.
                    val tempHolder = state.length - 1 - state.index
                    // Bytes are signed, so a char above 127 gives a negative value before mode is
                    // added; byte -1 with mode 126 gives index 125.
                    val sourceVal = sourceBytes[tempHolder] + mode
                    // Subtracting an Int from a Char shifts its code point and yields a Char; an
                    // index outside the table throws.
                    decodedChars[state.index] = table[sourceVal] - seedValue
                    try {
                        val method = MethodResolver.findCached(-657896976) ?: MethodResolver.resolve(
                            Gravity.getAbsoluteGravity(0, 0).toChar(), 12251 - Color.blue(0),
                            TextUtils.lastIndexOf("", '0', 0) + 52, -163841242, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            } else if (useDirectMode) {
                // Throws if expectedSeed was null; this branch subtracts mode from each char code
                // instead of adding it.
                state.length = seedChars!!.size
                decodedChars = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    val reverseIndex = state.length - 1 - state.index
                    val charCode = seedChars[reverseIndex].code
                    val mappedIndex = charCode - mode
                    val mappedChar = table[mappedIndex]
                    decodedChars[state.index] = mappedChar - seedValue
                    try {
                        val method = MethodResolver.findCached(-657896976) ?: MethodResolver.resolve(
                            Color.red(0).toChar(), (ViewConfiguration.getScrollBarSize() shr 8) + 12251,
                            51 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), -163841242, false,
                            "", arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            } else {
                // Throws if seed was null; unlike the other branches, this loop increments
                // state.index directly.
                state.length = seed!!.size
                decodedChars = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    val origVal = seed[state.length - 1 - state.index] - mode
                    decodedChars[state.index] = table[origVal] - seedValue
                    state.index++
                }
            }
            output[0] = String(decodedChars)
        }
    }
    /**
     * Equality rests on token and alias alone, matching the fields hashed below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImportKeyRequest) return false
        if (token != other.token) return false
        if (alias != other.alias) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is 31 times the token hash plus the alias hash; token hash 1 and alias hash 2
        // give 33.
        var result = token.hashCode()
        result = 31 * result + alias.hashCode()
        return result
    }

    override fun toString(): String {
        // The sign of this value shifts the first label's mode by one: negative gives 127, zero
        // gives 126 and positive gives 125.
        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
        val tokenLabel = arrayOfNulls<Any>(1)
        decryptString(
            126 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1),
            null, null, "", tokenLabel
        )
        val aliasLabel = arrayOfNulls<Any>(1)
        decryptString((ViewConfiguration.getScrollDefaultDelay() shr 16) + 127, null, null, "", aliasLabel)
        // The output is the first label, the token, the second label, the alias, then a closing
        // parenthesis; intern returns the pooled instance of each label.
        return StringBuilder()
            .append((tokenLabel[0] as String).intern())
            .append(token)
            .append((aliasLabel[0] as String).intern())
            .append(alias)
            .append(')')
            .toString()
    }
}
