/*
 * Handles a magnetic stripe swipe for a MelveliaDevice and builds a Bundle that maps three decoded
 * key strings to the hex form of the three tracks. The key strings are stored encoded and
 * recovered on each successful swipe by decodeString, which feeds decodeChars, a 16-round pair
 * mixer built on WeldariaDeviceManager.mixChar and the four key characters in the companion. The
 * callback also sets the device's cardType, which MelveliaDevice reads to route later commands.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.os.Bundle
import android.text.TextUtils
import android.view.ViewConfiguration
import com.melvelia.basesdk.device.msr.MSRTrackData
import com.melvelia.basesdk.device.msr.OnMSRCardHandlerListener
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.toHexString
import strings.cipher.state.PairState
import strings.cipher.state.PairStepper

/**
 * Swipe listener for MelveliaDevice. On success it sets cardType to MAGNETIC and puts each track,
 * hex-encoded, into a Bundle.
 */
class ByteDecoder(private val device: MelveliaDevice) : OnMSRCardHandlerListener() {
    /**
     * The native library is loaded when the companion is first initialized, before q can be
     * called; if it cannot be found, loadLibrary throws UnsatisfiedLinkError.
     */
    companion object {
        init {
            System.loadLibrary("b5a488")
        }

        // key characters for decodeChars()
        private var leftAddKey = '\uf85e'
        private var leftXorKey = '\uff79'
        private var rightAddKey = '\udf85'
        private var rightXorKey = '\uaa0c'

        @JvmStatic
        external fun q(first: Long, second: Long, third: Long): Char

        // The decoders call the native step above under this name.
        @JvmStatic fun decodeChar(value: Int, position: Int, key: Long): Char = q(value.toLong(), position.toLong(), key)

        @JvmStatic
        private fun decodeString(encodedString: String?, theSize: Int, out: Array<Any?>) {
            // A null encodedString throws NullPointerException here through the !! operator.
            decodeChars(encodedString!!.toCharArray(), theSize, out)
        }

        // Decodes the characters pair by pair in 16 rounds; the result goes to out[0].
        @JvmStatic
        private fun decodeChars(
            encodedString: CharArray,
            theSize: Int,
            out: Array<Any?>
        ) {
            val state = PairState()
            val decoded = CharArray(encodedString.size)
            state.messageCode = 0
            val pair = CharArray(2)
            // Each pass reads the characters at messageCode and messageCode + 1, so the input
            // needs a character after every position PairStepper.advance visits.
            while (state.messageCode < encodedString.size) {
                pair[0] = encodedString[state.messageCode]
                pair[1] = encodedString[state.messageCode + 1]
                // sum starts at 58224 and drops by 40503 after each of the 16 rounds, so every
                // round mixes in its own value.
                var sum = 58224
                for (round in 0 until 16) {
                    val right = pair[1]
                    val left = pair[0]
                    // The right half is remixed from the left half first, then the left half from
                    // the new right half, so swapping these two steps changes the result; each key
                    // character is XORed with the same Long constant and cut to its low 16 bits
                    // before use.
                    val newRight = WeldariaDeviceManager.mixChar(
                        right,
                        (left.code + sum) xor ((left.code shl 4) +
                                (rightAddKey.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        left.code ushr 5,
                        rightXorKey
                    )
                    pair[1] = newRight
                    pair[0] = WeldariaDeviceManager.mixChar(
                        pair[0],
                        (newRight.code + sum) xor ((newRight.code shl 4) +
                                (leftAddKey.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        newRight.code ushr 5,
                        leftXorKey
                    )
                    sum -= 40503
                }
                decoded[state.messageCode] = pair[0]
                decoded[state.messageCode + 1] = pair[1]
                PairStepper.advance(state, state)
            }
            // Only the first theSize characters are kept; a theSize above the input length makes
            // the String constructor throw IndexOutOfBoundsException.
            out[0] = String(decoded, 0, theSize)
        }
    }

    override fun handleCardReaderResult(result: Int, trackData: MSRTrackData) {
        // Only result 1 is handled; for any other result cardType stays as it was and no Bundle is
        // built.
        if (result == 1) {
            device.cardType = CardType.MAGNETIC
            val data = Bundle()
            val obj = arrayOfNulls<Any>(1)
            decodeString(
                "\u40bd\u957e\uc207\u22b2\u746a\ua686",
                6 + TextUtils.getOffsetAfter("", 0),
                obj
            )
            // The decoded string is interned and becomes the Bundle key for track 1; the same
            // steps repeat below for tracks 2 and 3 with their own encoded keys.
            val string = (obj[0] as String).intern()
            data.putString(string, trackData.track1.toHexString())
            val obj2 = arrayOfNulls<Any>(1)
            decodeString(
                "\u40bd\u957e\uc207\u22b2\ue75d\uc971",
                (ViewConfiguration.getLongPressTimeout() shr 16) + 6,
                obj2
            )
            val string2 = (obj2[0] as String).intern()
            data.putString(string2, trackData.track2.toHexString())
            val obj3 = arrayOfNulls<Any>(1)
            decodeString(
                "\u40bd\u957e\uc207\u22b2\u41d6\udeaf", 7 + TextUtils.lastIndexOf("", '0', 0), obj3
            )
            val string3 = (obj3[0] as String).intern()
            data.putString(string3, trackData.track3.toHexString())
            device.cardListener
        }
    }
}
