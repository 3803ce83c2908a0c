/*
 * Holds one cell's identity and signal reading: name, cid, lac, psc, carrier, network and signal.
 * Most getters, and the equals, hashCode and toString overrides, step the two shared companion
 * counters branchSeed and branchState modulo 128. They throw when the resulting step has the
 * guarded parity, so the order of calls across all instances decides which branches run. toString
 * joins decoded label strings with the field values. Each label comes from decode, which needs the
 * masks set by initCipherKeys during companion initialization and advances native state through
 * CellInfoList.F.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import cipher.state.model.EndTransactionOnce

import io.weldaria.softpos.kernelsdk.CharCipher
import io.weldaria.softpos.kernelsdk.KernelConfigResult

class CellInfo(
    name: String,
    cid: Long?,
    @JvmField var lac: Int? = null,
    @JvmField var psc: Int? = null,
    carrier: String? = null,
    network: String? = null,
    signal: CellSignal
) {
    private val nameValue: String = name
    private val cidValue: Long? = cid
    private val carrierValue: String? = carrier
    private val networkValue: String? = network
    private val signalValue: CellSignal = signal

    /**
     * Starting from branchSeed 1, step is 4, which is even, so the name is returned; an odd step
     * throws instead.
     */
    val name: String
        get() {
            val seed = branchSeed
            branchState = (seed + 93) % 128
            val result = nameValue
            val step = seed + 3
            branchState = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return result
        }

    val cid: Long?
        get() {
            // Each field getter follows one pattern: add a constant to one counter, store the sum
            // modulo 128 in the other counter, and return the field only when the sum has the
            // allowed parity.
            val step = branchSeed + 57
            branchState = step % 128
            val result = cidValue
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return result
        }

    val carrier: String?
        get() {
            val step = branchSeed + 73
            branchState = step % 128
            val result = carrierValue
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            return result
        }

    val network: String?
        get() {
            // Unlike name, cid and carrier, this getter and signal read branchState, write
            // branchSeed, and return only on an odd step.
            val state = branchState
            branchSeed = (state + 101) % 128
            val result = networkValue
            val step = state + 71
            branchSeed = step % 128
            if (step % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return result
        }

    val signal: CellSignal
        get() {
            val step = branchState + 29
            branchSeed = step % 128
            val result = signalValue
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return result
        }

    /**
     * Returns true for the same instance, or for a CellInfo whose seven fields all match. Fields
     * are compared in declaration order, and the first mismatch ends the check.
     */
    override fun equals(other: Any?): Boolean {
        val seed = branchSeed
        branchState = (seed + 55) % 128
        if (this === other) {
            branchState = (seed + 91) % 128
            return true
        }
        if (other !is CellInfo) return false

        if (nameValue != other.nameValue) return false
        val step: Int
        if (cidValue != other.cidValue) {
            step = branchSeed + 39
        } else {
            if (lac != other.lac) return false
            if (psc != other.psc) {
                step = branchSeed + 47
            } else {
                if (carrierValue == other.carrierValue) {
                    if (networkValue != other.networkValue) return false
                    if (signalValue != other.signalValue) return false

                    return true
                }
                step = branchSeed + 105
            }
        }
        branchState = step % 128
        return false
    }

    override fun hashCode(): Int {
        // Folds the fields with the usual multiply-by-31 scheme, in the same order that equals
        // compares them; a null lac, psc, carrier or network adds 0.
        val nameHash = nameValue.hashCode() * 31
        val cidHash: Int
        if (cidValue == null) {
            val cidStep = branchSeed + 95
            branchState = cidStep % 128
            cidHash = if (cidStep % 2 != 0) 1 else 0
        } else {
            cidHash = cidValue.hashCode()
        }
        var result = (nameHash + cidHash) * 31
        result = (result + (lac?.hashCode() ?: 0)) * 31
        result = (result + (psc?.hashCode() ?: 0)) * 31
        result = (result + (carrierValue?.hashCode() ?: 0)) * 31
        val networkHash: Int
        val step: Int
        if (networkValue == null) {
            networkHash = 0
            step = branchState + 101
        } else {
            networkHash = networkValue.hashCode()
            step = branchState + 55
        }
        branchSeed = step % 128
        return (result + networkHash) * 31 + signalValue.hashCode()
    }

    override fun toString(): String {
        val builder = StringBuilder()

        // Every label below is built the same way. A seed and a key char are computed from
        // platform calls with fixed arguments plus constants, decode writes the string into a
        // one-slot array, and the interned result is appended before its field value.
        val nameSeed = TextUtils.indexOf("", '0', 0) + 1
        val nameKey = (3262 - KeyEvent.normalizeMetaState(0)).toChar()
        val namePart = arrayOfNulls<Any>(1)
        decode(nameSeed, nameKey, "", "\u0000\u0000\u0000\u0000", "", namePart)
        builder.append((namePart[0] as String).intern()).append(nameValue)

        val elapsedNanos = SystemClock.elapsedRealtimeNanos()
        val cidSeed = 2049775615 - (if (elapsedNanos < 0L) -1 else if (elapsedNanos == 0L) 0 else 1)
        val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val cidKey = ((if (actionKeyTimeout < 0L) -1 else if (actionKeyTimeout == 0L) 0 else 1) - 1).toChar()
        val cidPart = arrayOfNulls<Any>(1)
        decode(cidSeed, cidKey, "", "\u0000\u0000\u0000\u0000", "", cidPart)
        builder.append((cidPart[0] as String).intern()).append(cidValue)

        val pointLength = PointF.length(0.0f, 0.0f)
        val lacSeed = if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1
        val lacKey = (36910 - View.MeasureSpec.getSize(0)).toChar()
        val lacPart = arrayOfNulls<Any>(1)
        decode(lacSeed, lacKey, "", "\u0000\u0000\u0000\u0000", "", lacPart)
        builder.append((lacPart[0] as String).intern()).append(lac)

        val pscSeed = Color.blue(0)
        val uptime = SystemClock.uptimeMillis()
        val pscKey = ((if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1) + 39626).toChar()
        val pscPart = arrayOfNulls<Any>(1)
        decode(pscSeed, pscKey, "", "\u0000\u0000\u0000\u0000", "", pscPart)
        builder.append((pscPart[0] as String).intern()).append(psc)

        val carrierSeed = ViewConfiguration.getEdgeSlop() shr 16
        val carrierKey = (43172 - View.resolveSizeAndState(0, 0, 0)).toChar()
        val carrierPart = arrayOfNulls<Any>(1)
        decode(carrierSeed, carrierKey, "", "\u0000\u0000\u0000\u0000", "", carrierPart)
        builder.append((carrierPart[0] as String).intern()).append(carrierValue)

        val networkSeed = ExpandableListView.getPackedPositionType(0L)
        val networkKey = (KeyEvent.getDeadChar(0, 0) + 19592).toChar()
        val networkPart = arrayOfNulls<Any>(1)
        decode(networkSeed, networkKey, "", "\u0000\u0000\u0000\u0000", "", networkPart)
        builder.append((networkPart[0] as String).intern()).append(networkValue)

        val minVolume = AudioTrack.getMinVolume()
        val signalSeed = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) - 1986947931
        val signalKey = TextUtils.getOffsetBefore("", 0).toChar()
        val signalPart = arrayOfNulls<Any>(1)
        decode(signalSeed, signalKey, "", "\u0000\u0000\u0000\u0000", "", signalPart)
        // signal is the last field, and ')' ends the text.
        val result = builder.append((signalPart[0] as String).intern()).append(signalValue).append(')').toString()

        // The step runs after the string is complete, so the finished string is returned only when
        // the step is odd.
        val step = branchState + 21
        branchSeed = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return result
    }

    companion object {
        // Counters that select guard branches; the guarded branches throw.
        private var decodeCounter = 0
        private var decodeShadow = 1
        private var branchSeed = 1
        private var branchState = 0
        /**
         * The three masks are zero until initCipherKeys runs, and decode folds all three into
         * every output char.
         */
        private var cipherMaskLong = 0L
        private var initCounter = 0
        private var cipherMaskInt = 0
        private var cipherMaskChar = '\u0000'
        private var initShadow = 1

        /**
         * Runs once, when the class is first used, so the masks are set before any toString call
         * reaches decode.
         */
        init {
            initCipherKeys()
            val step = initCounter + 37
            initShadow = step % 128
        }

        @JvmStatic
        internal fun initCipherKeys() {
            // decode xors each of these values with its mask constant before using it.
            cipherMaskLong = -8129128653987572712L
            cipherMaskInt = 631182360
            cipherMaskChar = '\uB2D2'
        }

        // Rebuilds an obfuscated string from two key strings, stepping the cipher state natively.
        private fun decode(seed: Int, key: Char, data: String?, secondKey: String?, firstKey: String?, out: Array<Any?>) {
            val firstKeySource = firstKey?.toCharArray()
            val secondKeySource: CharArray?
            if (secondKey != null) {
                val branchStep = decodeCounter + 63
                decodeShadow = branchStep % 128
                secondKeySource = secondKey.toCharArray()
                if (branchStep % 2 == 0) {
                    throw ArithmeticException("/ by zero")
                }
            } else {
                secondKeySource = null
            }
            val dataChars = data?.toCharArray()
            val state = EndTransactionOnce()
            // Both keys must be non-null, or the !! operators throw NullPointerException. The keys
            // are copied, so the in-place edits below never touch the caller's strings.
            val firstKeyLength = firstKeySource!!.size
            val firstKeyChars = CharArray(firstKeyLength)
            val secondKeyLength = secondKeySource!!.size
            val secondKeyChars = CharArray(secondKeyLength)
            System.arraycopy(firstKeySource, 0, firstKeyChars, 0, firstKeyLength)
            System.arraycopy(secondKeySource, 0, secondKeyChars, 0, secondKeyLength)
            // firstKey needs at least one char and secondKey at least three. The key char and the
            // low 16 bits of seed alter the copies before the loop starts.
            firstKeyChars[0] = (firstKeyChars[0].code xor key.code).toChar()
            secondKeyChars[2] = (secondKeyChars[2].code + seed.toChar().code).toChar()
            val dataLength = dataChars!!.size
            val output = CharArray(dataLength)
            state.index = 0
            val step = decodeShadow + 105
            decodeCounter = step % 128
            // Same bits as 0x8f2f888f259f1418.
            val mask = -0x70D07770DA60EBE8L
            // The loop runs once per data char, so data with zero chars gives an empty result.
            while (state.index < dataLength) {
                // Both returned slots index into the key arrays, so they must stay below the
                // arrays' lengths. state.index % 4 also requires firstKey to hold at least four
                // chars.
                val sourceSlot = KernelError.advanceKeyA(state)
                val targetSlot = KernelConfigResult.Failure.advanceKeyB(state)
                CellInfoList.F(state, firstKeyChars[state.index % 4].code * 32718, secondKeyChars[sourceSlot].code)
                // The second-key slot is remixed first; then the first-key slot takes the value F
                // left in state, so each char's key depends on every earlier step.
                secondKeyChars[targetSlot] = CharCipher.mixChar(firstKeyChars[targetSlot].code * 32718, secondKeyChars[sourceSlot])
                firstKeyChars[targetSlot] = state.value
                val position = state.index
                val dataChar = dataChars[state.index]
                // The output char is the evolving first-key char xor the data char xor the three
                // masks, each with the same constant removed. The int mask is cut to 32 bits and
                // the char mask to 16 bits, and only the low 16 bits of the total survive the
                // final toChar.
                val mixed = (firstKeyChars[targetSlot].code xor dataChar.code).toLong() xor
                        (cipherMaskLong xor mask) xor
                        (cipherMaskInt.toLong() xor mask).toInt().toLong() xor
                        (cipherMaskChar.code.toLong() xor mask).toInt().toChar().code.toLong()
                output[position] = mixed.toInt().toChar()
                state.index++
            }
            // decode returns nothing, so the caller reads the result from out[0].
            out[0] = String(output)
        }
    }
}
