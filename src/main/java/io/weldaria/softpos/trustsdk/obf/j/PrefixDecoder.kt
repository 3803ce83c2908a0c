/*
 * Pairs a plain string-prefix predicate with a companion of helpers that decode string literals
 * and use them as reflective class, method and field names. decryptString and decryptChars each
 * write their result into slot 0 of a caller-supplied array and run their per-character work
 * through methods fetched from ReflectionCache by numeric id, reading the companion's seed fields.
 * buildSeedState is the only public entry: it decodes names, reads two values from the Context,
 * walks an array of entries obtained through them, parses each entry's bytes and compares a value
 * from the parse with two expected objects. Every exit returns a four-slot array whose slots 1 and
 * 2 show whether a match was found.
 */
package io.weldaria.softpos.trustsdk.obf.j

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import io.weldaria.softpos.trustsdk.obf.cipher.ShuffleDecodeState
import io.weldaria.softpos.trustsdk.obf.cipher.XorDecodeState
import io.weldaria.softpos.trustsdk.obf.reflection.ReflectionCache

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.reflect.Array as ReflectArray
import java.lang.reflect.Method

/**
 * "String starts with prefix" predicate. The companion holds the string
 * decoders and the reflective check behind [buildSeedState].
 */
class PrefixDecoder(private val prefix: String) : (String) -> Boolean {
    /**
     * Delegates to String.startsWith, so an empty prefix accepts every string.
     */
    override fun invoke(s: String): Boolean = s.startsWith(prefix)

    companion object {
        // Seeds read by the decoders: seedLongA feeds decryptString, while seedLongB, seedInt and
        // seedChar are folded into one per-call constant in decryptChars.
        private var seedInt: Int = -838610109
        private var seedChar: Char = '\u0d22'
        private var seedLongA: Long = -3967738279537704235L
        private var seedLongB: Long = -3343193060757220541L
        // Byte table read by decodeName; with lengthShift 0 it is never indexed, because the name
        // is then a single byte.
        private var decodeTable: ByteArray? = byteArrayOf()
        private var DECODE_SEED: Int = 210

        /** Decodes an encoded string literal into out[0]. */
        private fun decryptString(encoded: String, key: Int, out: Array<Any?>) {
            // Works on the buffer returned by XorDecodeState.prepare, whose first four chars act
            // as a rolling key: each later char is XORed with buffer[index % 4] before the
            // reflective transform, and the final string drops those four chars. prepare must
            // return at least four chars, or the String constructor at the end throws on a
            // negative count.
            val chars = encoded.toCharArray()
            val state = XorDecodeState()
            val buffer = XorDecodeState.prepare(seedLongA xor 0xf54e7e8421db93c7uL.toLong(), chars, key)
            // Starts past the four key chars. The loop body never increments index itself, so the
            // loop only advances through the second reflective call, which receives the state.
            state.index = 4
            while (state.index < buffer.size) {
                state.offset = state.index - 4
                val position = state.index
                // Example: at index 6 the char is XORed with buffer[2] and offset is 2, so the
                // transform sees the char's distance from the start of the payload.
                val mixed = (buffer[state.index].code xor buffer[state.index % 4].code).toLong()
                val offset = state.offset.toLong()
                val seed = seedLongA
                try {
                    // Uses the method found under this id and resolves one only on a miss; the
                    // resolve arguments come from platform calls rather than literals, and the
                    // resolved method takes three longs.
                    val method = (ReflectionCache.cachedMethod(-1380283081) ?: run {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        ReflectionCache.resolveMethod(
                            (1 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                            3511 - View.resolveSizeAndState(0, 0, 0),
                            60 - Color.red(0),
                            -2092417055,
                            false,
                            decodeName(0, 0, 0xb),
                            arrayOf<Class<*>>(Long::class.java, Long::class.java, Long::class.java),
                        )
                    }) as Method
                    // Overwrites the slot in place. Later positions only read buffer[index % 4],
                    // indexes 0 to 3, so they always see the untouched key chars.
                    buffer[position] = method.invoke(null, mixed, offset, seed) as Char
                } catch (e: Throwable) {
                    // Unwraps the reflection wrapper, so callers see the invoked method's own
                    // exception instead of an InvocationTargetException.
                    throw e.cause ?: e
                }
                try {
                    // -16777216 - Color.rgb(0, 0, 0) is 0, because rgb(0, 0, 0) is 0xFF000000. The
                    // resolved method receives the state as both of its Object arguments.
                    val method = (ReflectionCache.cachedMethod(1066523733) ?: ReflectionCache.resolveMethod(
                        (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                        14767 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                        TextUtils.getOffsetAfter("", 0) + 57,
                        291729027,
                        false,
                        "",
                        arrayOf<Class<*>>(Any::class.java, Any::class.java),
                    )) as Method
                    method.invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Skips the four leading key chars, so the result has buffer.size - 4 chars.
            out[0] = String(buffer, 4, buffer.size - 4)
        }

        /** Decodes an encoded string literal into out[0] using a key and a substitution table. */
        private fun decryptChars(
            seed: Char,
            table: String,
            payload: String,
            shift: Int,
            key: String,
            out: Array<Any?>,
        ) {
            // Key and table are worked on as char buffers that the loop rewrites. The key needs at
            // least one char and the table at least three; once the payload reaches four chars,
            // the key also needs four, or the indexing below throws.
            val keyChars = key.toCharArray()
            val payloadChars = payload.toCharArray()
            val tableChars = table.toCharArray()
            val state = ShuffleDecodeState()
            val keyBuf = CharArray(keyChars.size)
            val tableBuf = CharArray(tableChars.size)
            System.arraycopy(keyChars, 0, keyBuf, 0, keyChars.size)
            System.arraycopy(tableChars, 0, tableBuf, 0, tableChars.size)
            // seed is XORed into the first key char and shift added to the third table char, so
            // one key and table give different output for different seed and shift values. The
            // addition wraps modulo 65536 through toChar.
            keyBuf[0] = (keyBuf[0].code xor seed.code).toChar()
            tableBuf[2] = (tableBuf[2].code + shift).toChar()
            val result = CharArray(payloadChars.size)
            state.index = 0
            while (state.index < payloadChars.size) {
                // Two reflective calls on the state return indexes: first picks a table char, and
                // second picks which key and table slots are rewritten in this round.
                val first = try {
                    val method = (ReflectionCache.cachedMethod(1038063937) ?: run {
                        val methodSeed = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
                        val methodId = TextUtils.lastIndexOf("", '0', 0) + 3512
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        ReflectionCache.resolveMethod(
                            methodSeed,
                            methodId,
                            (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 59,
                            321727383,
                            false,
                            decodeName(0, 0, 2),
                            arrayOf<Class<*>>(Any::class.java),
                        )
                    }) as Method
                    method.invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val second = try {
                    val method = (ReflectionCache.cachedMethod(-900259774) ?: run {
                        val methodSeed = (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar()
                        val methodId = TextUtils.indexOf("", '0', 0, 0) + 9802
                        val minVolume = AudioTrack.getMinVolume()
                        ReflectionCache.resolveMethod(
                            methodSeed,
                            methodId,
                            52 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                            -458911084,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java),
                        )
                    }) as Method
                    method.invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key char at index % 4 is multiplied by 32718 and passed with the chosen
                // table char to a call that takes the state. state.current, read a few lines
                // below, is not written anywhere in this method, so it comes from one of these
                // state calls.
                val mixed = keyBuf[state.index % 4].code * 32718
                val tableChar = tableBuf[first]
                try {
                    val method = (ReflectionCache.cachedMethod(232843525) ?: run {
                        val methodSeed = (14010 - TextUtils.lastIndexOf("", '0')).toChar()
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val methodId = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 1321
                        val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        ReflectionCache.resolveMethod(
                            methodSeed,
                            methodId,
                            45 - (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1),
                            588405715,
                            false,
                            decodeName(0, 0, 1),
                            arrayOf<Class<*>>(Any::class.java, Int::class.java, Int::class.java),
                        )
                    }) as Method
                    method.invoke(null, state, mixed, tableChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixed2 = keyBuf[second].code * 32718
                // Reads tableBuf[first] again; it equals tableChar because nothing has written the
                // table since.
                val tableChar2 = tableBuf[first]
                val next = try {
                    val method = (ReflectionCache.cachedMethod(1479290572) ?: ReflectionCache.resolveMethod(
                        (ExpandableListView.getPackedPositionChild(0L) + 1).toChar(),
                        (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1852,
                        45 - TextUtils.getCapsMode("", 0, 0),
                        1994300442,
                        false,
                        decodeName(0, 0, 0),
                        arrayOf<Class<*>>(Int::class.java, Int::class.java),
                    )) as Method
                    method.invoke(null, mixed2, tableChar2.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The rewritten slots are carried into later rounds, so each output char can
                // depend on earlier rounds through these buffers.
                tableBuf[second] = next
                keyBuf[second] = state.current
                val position = state.index
                val payloadChar = payloadChars[state.index]
                val mask = 0xd19a979fce03d343uL.toLong()
                // The three seed terms do not change during the loop, so each payload char is
                // XORed with keyBuf[second] and one fixed value. seedInt and seedChar are XORed
                // with mask, then cut to 32 and 16 bits, and the final toChar keeps only the low
                // 16 bits.
                result[position] = ((keyBuf[second].code xor payloadChar.code).toLong() xor
                    (seedLongB xor mask) xor
                    (seedInt.toLong() xor mask).toInt().toLong() xor
                    (seedChar.code.toLong() xor mask).toInt().toChar().code.toLong()).toInt().toChar()
                state.index++
            }
            // The output has exactly one char per payload char.
            out[0] = String(result)
        }

        /** Builds a short ASCII name from [decodeTable]. */
        private fun decodeName(lengthShift: Int, startIndex: Int, initial: Int): String {
            // Produces 1 - 4*lengthShift bytes, so lengthShift must be 0 or negative. The first
            // byte is 111 - 4*initial; each later byte is the previous one minus the next table
            // byte, read from index 4 - 2*startIndex onward. With lengthShift 0 it returns at
            // once: initial 11 gives one char of code 111 - 44 = 67, and the table is not read.
            // Bytes map to chars 0 to 255.
            val scaled = lengthShift * 4
            val table = decodeTable
            val firstValue = 111 - initial * 4
            var cursor = 4 - startIndex * 2
            val bytes = ByteArray(1 - scaled)
            val last = 0 - scaled
            var step: Int
            var written: Int
            var readIndex: Int
            if (table == null) {
                // With no table, the single byte is (4 - 2*startIndex) - (111 - 4*initial); a
                // longer name reaches table!! and needs a table.
                step = firstValue
                written = 0
                readIndex = cursor
            } else {
                bytes[0] = firstValue.toByte()
                written = 1
                if (0 == last) {
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                step = table[cursor].toInt()
                readIndex = cursor
                cursor = firstValue
            }
            while (true) {
                readIndex++
                cursor += -step
                val index = written
                bytes[index] = cursor.toByte()
                written = index + 1
                // Stops after writing index last, which is the final slot of bytes.
                if (index == last) {
                    break
                }
                step = table!![readIndex].toInt()
            }
            return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
        }

        /**
         * Compares two expected values against the values read from the context.
         * Returns [null, value, value or value xor 1 on a match, mixed hash].
         */
        @JvmStatic
        fun buildSeedState(context: Context?, value: Int, seed: Int): Array<Any?> {
            // A null context skips all reflective work and returns the no-match shape, with value
            // in both slot 1 and slot 2.
            if (context == null) {
                // Slots 1 to 3 are one-element IntArrays that callers read as boxes, and slot 0 is
                // null.
                val result = arrayOfNulls<Any>(4)
                val first = IntArray(1)
                result[1] = first
                val second = IntArray(1)
                result[2] = second
                val third = IntArray(1)
                result[3] = third
                first[0] = value
                second[0] = value
                result[0] = null
                val inverted = value.inv()
                // Folds value into seed through fixed masks and factors, then scrambles the sum
                // with an xorshift using shifts 13, 17 and 5. Each exit path uses its own
                // constants for this hash.
                val mixed = seed + (1389092427 +
                    ((0xfffebffb.toInt() or inverted).inv() or (0xf7bffcd6.toInt() or value).inv() or
                        (0x88ed577f.toInt() or value).inv()) * 765 +
                    ((0xf7bebcd2.toInt() or inverted).inv() or 0x14004) * 1530 +
                    ((value or 0xf7bebcd2.toInt()).inv() or (inverted or 0x88ed577f.toInt()).inv()) * 765)
                val shifted = mixed xor (mixed shl 13)
                val shifted2 = shifted xor (shifted ushr 17)
                third[0] = shifted2 xor (shifted2 shl 5)
                return result
            }
            // Every reflective step sits in one try, so any missing class, method or field, any
            // failed cast and any thrown error ends at the no-match result below.
            try {
                val arrayTypeName = arrayOfNulls<Any>(1)
                // The decoded name sets the element type of the two-slot array that holds the
                // expected objects.
                decryptString("", Gravity.getAbsoluteGravity(0, 0), arrayTypeName)
                @Suppress("UNCHECKED_CAST")
                val expected = ReflectArray.newInstance(
                    Class.forName((arrayTypeName[0] as String).intern()), 2,
                ) as Array<Any?>
                val firstArgument = arrayOfNulls<Any>(1)
                decryptChars(
                    (26242 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(), "", "",
                    (ViewConfiguration.getTapTimeout() shr 16) - 861850398, "", firstArgument,
                )
                val firstValue = (firstArgument[0] as String).intern()
                val firstClassName = arrayOfNulls<Any>(1)
                decryptString("", ViewConfiguration.getScrollDefaultDelay() shr 16, firstClassName)
                // Each expected object is built by passing a decoded string to a single-String
                // constructor of a decoded class.
                expected[0] = Class.forName((firstClassName[0] as String).intern())
                    .getDeclaredConstructor(String::class.java).newInstance(firstValue)

                val secondArgument = arrayOfNulls<Any>(1)
                decryptChars(
                    (KeyEvent.getModifierMetaStateMask().toByte() + 49892).toChar(), "", "",
                    -316752913 - ExpandableListView.getPackedPositionGroup(0L), "", secondArgument,
                )
                val secondValue = (secondArgument[0] as String).intern()
                val threadTime = SystemClock.currentThreadTimeMillis()
                val secondClassName = arrayOfNulls<Any>(1)
                decryptString(
                    "", (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) - 1, secondClassName,
                )
                expected[1] = Class.forName((secondClassName[0] as String).intern())
                    .getDeclaredConstructor(String::class.java).newInstance(secondValue)

                // Two values are read from the context through zero-argument getters with decoded
                // names. The first becomes the receiver of the lookup call below, and the second
                // its String argument.
                val contextClassName = arrayOfNulls<Any>(1)
                decryptString("", View.getDefaultSize(0, 0), contextClassName)
                val contextClass = Class.forName((contextClassName[0] as String).intern())
                val getterSeed = ((KeyEvent.getMaxKeyCode() shr 16) + 38313).toChar()
                val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                val firstGetterName = arrayOfNulls<Any>(1)
                decryptChars(
                    getterSeed, "", "",
                    (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1) + 686274, "", firstGetterName,
                )
                val firstContextValue = contextClass.getMethod((firstGetterName[0] as String).intern())
                    .invoke(context)

                val secondContextClassName = arrayOfNulls<Any>(1)
                decryptString("", ViewConfiguration.getJumpTapTimeout() shr 16, secondContextClassName)
                val secondContextClass = Class.forName((secondContextClassName[0] as String).intern())
                val secondGetterName = arrayOfNulls<Any>(1)
                decryptString("", ViewConfiguration.getScrollBarSize() shr 8, secondGetterName)
                val secondContextValue = secondContextClass.getMethod((secondGetterName[0] as String).intern())
                    .invoke(context)

                val lookupSeed = (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar()
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val lookupClassName = arrayOfNulls<Any>(1)
                decryptChars(
                    lookupSeed, "", "",
                    (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 1213029482,
                    "", lookupClassName,
                )
                val lookupClass = Class.forName((lookupClassName[0] as String).intern())
                val lookupMethodName = arrayOfNulls<Any>(1)
                decryptChars(
                    (Drawable.resolveOpacity(0, 0) + 57692).toChar(), "", "",
                    TextUtils.getTrimmedLength(""), "", lookupMethodName,
                )
                // Invokes a (String, int) method on the first context value, with the constant 64
                // as the int.
                val lookupResult = lookupClass
                    .getMethod((lookupMethodName[0] as String).intern(), String::class.java, Int::class.java)
                    .invoke(firstContextValue, secondContextValue, 64)

                val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val holderClassName = arrayOfNulls<Any>(1)
                decryptChars(
                    (18720 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)).toChar(),
                    "", "", ViewConfiguration.getDoubleTapTimeout() shr 16, "", holderClassName,
                )
                val holderClass = Class.forName((holderClassName[0] as String).intern())
                val fieldName = arrayOfNulls<Any>(1)
                decryptString("", ViewConfiguration.getPressedStateDuration() shr 16, fieldName)
                @Suppress("UNCHECKED_CAST")
                val entries = holderClass.getField((fieldName[0] as String).intern()).get(lookupResult) as Array<Any?>
                // Names are decoded again on every pass. With no entries the loop is skipped and
                // the no-match result is returned.
                for (entry in entries) {
                    val parserArgumentName = arrayOfNulls<Any>(1)
                    decryptChars(
                        (View.resolveSize(0, 0) + 35349).toChar(), "", "",
                        View.combineMeasuredStates(0, 0) - 325338527, "", parserArgumentName,
                    )
                    val parserArgument = (parserArgumentName[0] as String).intern()
                    val parserClassName = arrayOfNulls<Any>(1)
                    decryptString("", View.getDefaultSize(0, 0), parserClassName)
                    val parserClass = Class.forName((parserClassName[0] as String).intern())
                    val parserFactoryName = arrayOfNulls<Any>(1)
                    decryptString("", -1 - TextUtils.indexOf("", '0', 0), parserFactoryName)
                    // A static factory that takes the decoded string builds the parser used for
                    // this entry's bytes.
                    val parser = parserClass
                        .getMethod((parserFactoryName[0] as String).intern(), String::class.java)
                        .invoke(null, parserArgument)

                    val entryClassName = arrayOfNulls<Any>(1)
                    decryptString("", -1 - ExpandableListView.getPackedPositionChild(0L), entryClassName)
                    val entryClass = Class.forName((entryClassName[0] as String).intern())
                    val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                    val bytesGetterName = arrayOfNulls<Any>(1)
                    decryptString(
                        "", (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 1, bytesGetterName,
                    )
                    // The entry's bytes are wrapped in a stream and passed to the parser's method
                    // that takes an InputStream.
                    val bytes = entryClass.getMethod((bytesGetterName[0] as String).intern()).invoke(entry) as ByteArray
                    val stream = ByteArrayInputStream(bytes)

                    val parseClassName = arrayOfNulls<Any>(1)
                    decryptString("", -1 - TextUtils.lastIndexOf("", '0', 0, 0), parseClassName)
                    val parseClass = Class.forName((parseClassName[0] as String).intern())
                    val parseMethodName = arrayOfNulls<Any>(1)
                    decryptString("", ViewConfiguration.getLongPressTimeout() shr 16, parseMethodName)
                    val parsed = parseClass
                        .getMethod((parseMethodName[0] as String).intern(), InputStream::class.java)
                        .invoke(parser, stream)

                    // Checks the parsed value against both expected objects. In Kotlin, == calls
                    // equals, so a match with either returns at once and no later entries are
                    // examined.
                    for (k in 0 until 2) {
                        val candidate = expected[k]
                        val valueClassName = arrayOfNulls<Any>(1)
                        decryptString("", -1 - TextUtils.lastIndexOf("", '0', 0), valueClassName)
                        val valueClass = Class.forName((valueClassName[0] as String).intern())
                        val valueGetterName = arrayOfNulls<Any>(1)
                        decryptString("", ViewConfiguration.getKeyRepeatDelay() shr 16, valueGetterName)
                        val actual = valueClass.getMethod((valueGetterName[0] as String).intern()).invoke(parsed)
                        if (candidate == actual) {
                            val result = arrayOfNulls<Any>(4)
                            val first = IntArray(1)
                            result[1] = first
                            val second = IntArray(1)
                            result[2] = second
                            val third = IntArray(1)
                            result[3] = third
                            first[0] = value
                            // Flips the lowest bit to mark a match: value 6 gives 7 in slot 2,
                            // while the other exits leave 6.
                            second[0] = value xor 1
                            result[0] = null
                            // This hash mixes in the runtime's current free memory, so unlike the
                            // other exits it can differ between calls with the same value and
                            // seed.
                            val free = Runtime.getRuntime().freeMemory().toInt()
                            val mixed = seed + (1875784009 +
                                ((0x85aac78 or free).inv() or 0x81050086.toInt() or (0x76fa7f39 or free).inv()) * -744 +
                                (free.inv() or 0x5a2c38) * 744 +
                                (free or 0x7efaff79) * 744 + 16)
                            val shifted = (mixed shl 13) xor mixed
                            val shifted2 = shifted xor (shifted ushr 17)
                            third[0] = shifted2 xor (shifted2 shl 5)
                            return result
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure falls through to the mismatch result.
            }
            // No-match result, also reached after any exception: slots 1 and 2 are equal, and the
            // hash uses its own constants.
            val result = arrayOfNulls<Any>(4)
            val first = IntArray(1)
            result[1] = first
            val second = IntArray(1)
            result[2] = second
            val third = IntArray(1)
            result[3] = third
            first[0] = value
            second[0] = value
            result[0] = null
            val inverted = value.inv()
            val mixed = seed + (1914400041 +
                ((0xfc8498d7.toInt() or value).inv() or (0x7bd9c489 or inverted).inv()) * -1808 +
                ((0xfca6bbf7.toInt() or value).inv() or (inverted or 0x7bfbe7a9).inv()) * 904 +
                ((value or 0x84263b76.toInt()).inv() or 0x222320 or (0x37b6728 or inverted).inv()) * 904)
            val shifted = mixed xor (mixed shl 13)
            val shifted2 = shifted xor (shifted ushr 17)
            third[0] = shifted2 xor (shifted2 shl 5)
            return result
        }
    }
}
