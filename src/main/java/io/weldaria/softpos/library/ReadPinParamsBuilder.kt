/*
 * Collects the settings for a PIN read through chained setters and turns them into a ReadPinParams
 * in build(), which requires the profile id, activity, reader envelope and callback. Each setter
 * stores its value and returns the same builder, so calls can be chained in any order and
 * repeated, and the last call wins. pinDisplayId is optional, and pinPosition falls back to the
 * bottom-centre gravity. The companion's decodeString produces the exception messages by passing
 * each input char through reflectively loaded methods that share one ReaderServiceApi state
 * object.
 */
package io.weldaria.softpos.library

import android.app.Activity
import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewConfiguration
import io.weldaria.softpos.reader.obf.a.ReaderServiceApi
import io.weldaria.softpos.reader.obf.loader.MethodLoader
import java.lang.reflect.Method

class ReadPinParamsBuilder {

    private var _profileId:String?=null
    private var _activity:Activity?=null
    /**
     * Held as a raw gravity Int so both pinPosition overloads write the same field; it defaults to
     * PinPosition.BOTTOM_CENTER's gravity.
     */
    private var _pinPosition =PinPosition.BOTTOM_CENTER.gravity
    private var _pinDisplayId:Int?=null
    private var _pinJobCallBack:PinJobCallBack?=null
    private var _readerEnvelope: ReaderEnvelope?=null

    fun profileId(profileId:String):ReadPinParamsBuilder{
        _profileId=profileId
        return this
    }

    fun activity(activity:Activity):ReadPinParamsBuilder{
        _activity=activity
       return this
    }

    /**
     * Accepts null, which clears an earlier display id; build passes the value through unchecked.
     */
    fun pinDisplayId(displayId:Int?):ReadPinParamsBuilder{
        _pinDisplayId=displayId
        return this
    }
    /**
     * Stores any Int as given, with no check that it is a valid Gravity value.
     */
    fun pinPosition(gravity:Int):ReadPinParamsBuilder{
        _pinPosition=gravity
        return this
    }

    fun pinPosition(pinPosition: PinPosition):ReadPinParamsBuilder{
        _pinPosition=pinPosition.gravity
        return this
    }

    fun pinJobCallBack(pinJobCallBack: PinJobCallBack):ReadPinParamsBuilder{
        _pinJobCallBack=pinJobCallBack
        return this
    }

    fun readerEnvelope(readerEnvelope: ReaderEnvelope):ReadPinParamsBuilder{
        _readerEnvelope=readerEnvelope
        return this
    }

    /**
     * Arguments are evaluated in written order, so when several required values are unset the
     * exception reports profileId first, then activity, readerEnvelope and pinJobCallBack. Fields
     * are not reset, so the builder can be reused.
     */
    fun build():ReadPinParams{
        return ReadPinParams(
            profileId = _profileId?:throw IllegalStateException(decodeString("", 29989 - KeyEvent.getDeadChar(0, 0)).intern()),
            activity = _activity?:throw IllegalStateException(decodeString("", (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 9029).intern()),
            pinDisplayId = _pinDisplayId,
            pinPosition = _pinPosition,
            readerEnvelope=_readerEnvelope?:throw IllegalStateException(decodeString("", 25931 - Color.argb(0, 0, 0, 0)).intern()),
            pinJobCallBack =_pinJobCallBack?:throw IllegalStateException(decodeString("", TextUtils.lastIndexOf("", '0', 0, 0) + 10008).intern()),
            )
    }

    companion object {
        private const val STRING_KEY = -5144330292467581393L

        // Same bits as 0x9b226bd5ca4f5809
        private const val KEY_MASK = -0x64dd942a35b0a7f7L

        private val NAME_TABLE = byteArrayOf()

        // Runs the block and rethrows the cause of a failed reflective call when there is one
        private inline fun <T> rethrowingCause(block: () -> T): T =
            try {
                block()
            } catch (e: Throwable) {
                // Method.invoke wraps a thrown exception in InvocationTargetException, so
                // unwrapping the cause lets the callee's own exception reach the caller; an
                // exception without a cause is rethrown unchanged.
                throw e.cause ?: e
            }

        // Decodes an encrypted string through the reflectively loaded key stream
        private fun decodeString(encoded: String, seed: Int): String {
            val chars = encoded.toCharArray()
            // One state object carries seed and index, and it is passed as both trailing arguments
            // to every invoked method.
            val state = ReaderServiceApi()
            state.seed = seed
            val keyed = LongArray(chars.size)
            state.index = 0
            // Nothing in this loop body increments state.index, so progress depends on the second
            // invoked method changing it. The index is captured beforehand so the value lands in
            // the slot for the char just read.
            while (state.index < chars.size) {
                val index = state.index
                val value = rethrowingCause {
                    val character = chars[state.index]
                    // The method is looked up in the cache by id, and load runs only on a miss;
                    // the result is invoked statically with a null receiver.
                    val method = MethodLoader.findCached(-409295118) ?: run {
                        val maxVolume = AudioTrack.getMaxVolume()
                        MethodLoader.load(
                            (63873 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar(),
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 48,
                            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 2401,
                            -1018773545,
                            false,
                            methodName(0, 0, -1),
                            arrayOf<Class<*>>(Int::class.java, Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, character.code, state, state) as Long
                }
                // Only the low 16 bits of this XOR result survive, because the second pass
                // converts it with toInt().toChar().
                keyed[index] = value xor (STRING_KEY xor KEY_MASK)
                rethrowingCause {
                    val method = MethodLoader.findCached(-367324495) ?: MethodLoader.load(
                        TextUtils.getOffsetBefore("", 0).toChar(),
                        44 - TextUtils.getTrimmedLength(""),
                        (ViewConfiguration.getTouchSlop() shr 8) + 2512,
                        -825816172,
                        false,
                        methodName(0, 1, -1),
                        arrayOf<Class<*>>(Any::class.java, Any::class.java)
                    )
                    (method as Method).invoke(null, state, state)
                }
            }
            val result = CharArray(chars.size)
            state.index = 0
            // The second pass resets the index to 0 and again relies on the invoked method to
            // advance it while copying keyed values into chars.
            while (state.index < chars.size) {
                result[state.index] = keyed[state.index].toInt().toChar()
                rethrowingCause {
                    val method = MethodLoader.findCached(-367324495) ?: run {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        MethodLoader.load(
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            Gravity.getAbsoluteGravity(0, 0) + 44,
                            (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 2511,
                            -825816172,
                            false,
                            methodName(0, 1, -1),
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, state, state)
                }
            }
            return String(result)
        }

        // Builds the name of a reflectively loaded method from the name table
        private fun methodName(count: Int, start: Byte, offset: Byte): String {
            // The output holds count*3 + 1 bytes: the first is 109 - start, and each later one is
            // the previous value minus NAME_TABLE at the next position, starting at offset + 5.
            // With count 0, last is 0, so the loop returns after one byte without reading
            // NAME_TABLE.
            val last = count * 3
            var value = 109 - start
            var position = offset + 4
            val out = ByteArray(last + 1)
            var i = 0
            while (true) {
                out[i] = value.toByte()
                position++
                if (i == last) {
                    // ISO-8859-1 maps each byte to one char, so the string length equals the byte
                    // count.
                    return String(out, Charsets.ISO_8859_1)
                }
                i++
                value = -NAME_TABLE[position] + value
            }
        }
    }
}
