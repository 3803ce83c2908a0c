/*
 * Holds an optional data string and merchant id and converts them to and from a JSONObject. The
 * JSON key names are not written as literals but rebuilt at runtime by two private decoders in the
 * companion, decodeString for toJson and decodeIndexedString for fromJson. Both decoders read
 * shared companion state (character tables, a seed and mode flags) and hand back their string
 * through a one-element array, which the caller casts and interns.
 */
package io.weldaria.softpos.kernelsdk

import android.graphics.Color
import android.view.ViewConfiguration
import d.b.a.InternalReaderinitReader1
import d.b.a.InternalReaderonDeclinedOutcome1
import d.b.a.InternalReaderonMessageSet1WhenMappings
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.spin.TransactionSequenceCounter
import org.json.JSONObject

data class Vas(
        val data: String? = null,
        val merchant_id: String? = null
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        // A property is written only when it is non-null, so a null field yields no key at all
        // rather than a JSON null.
        data?.let {
            val result = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), "", false, result)
            json.put((result[0] as String).intern(), it)
        }
        merchant_id?.let {
            val result = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), "", false, result)
            json.put((result[0] as String).intern(), it)
        }
        return json
    }

    companion object {
        private var maskChars: CharArray = charArrayOf()
        private var keyChars: CharArray = charArrayOf()
        private var keySeed = -1036904697
        private var useForwardMode = true
        private var useReverseMode = true

        /**
         * Absent or JSON-null keys come back as null through getOptionalString, so a partial
         * object still builds a Vas.
         */
        fun fromJson(json: JSONObject): Vas {
            val dataKey = arrayOfNulls<Any>(1)
            // Color.argb(0, 0, 0, 0) is 0, so the offset passed here is 127.
            decodeIndexedString(null, "", null, 127 - Color.argb(0, 0, 0, 0), dataKey)
            val data = json.getOptionalString((dataKey[0] as String).intern())
            val merchantKey = arrayOfNulls<Any>(1)
            // A key repeat timeout below 65536 shifts to 0, so this offset is also 127.
            decodeIndexedString(null, "", null, (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 127, merchantKey)
            val merchantId = json.getOptionalString((merchantKey[0] as String).intern())
            return Vas(data, merchantId)
        }

        // Rebuilds an encoded string from a slice of the masked character table and stores it in result[0].
        private fun decodeString(lookupIndices: IntArray, initValue: String?, flag: Boolean, result: Array<Any?>) {
            val input = initValue?.toByteArray(charset(""))
            val params = InternalReaderonMessageSet1WhenMappings()
            // The four leading entries select the table slice (start, length) and the later offset
            // and rotation steps.
            val start = lookupIndices[0]
            val length = lookupIndices[1]
            val offset = lookupIndices[2]
            val rotation = lookupIndices[3]
            // The whole mask table is unmasked on every call before the slice is copied out.
            val source = CharArray(maskChars.size) { TransactionSequenceCounter.unmaskChar(maskChars[it]) }
            var output = CharArray(length)
            java.lang.System.arraycopy(source, start, output, 0, length)

            // When an input string is given, each byte picks the mixing direction (1 forward,
            // otherwise backward), chained through the previous mixed character.
            if (input != null) {
                val mixed = CharArray(length)
                params.position = 0
                var previous = '\u0000'
                while (params.position < length) {
                    mixed[params.position] = if (input[params.position] == 1.toByte()) {
                        KernelState.PinRequested.mixForward(output[params.position], previous)
                    } else {
                        VasMerchant.mixBackward(output[params.position], previous)
                    }
                    previous = mixed[params.position]
                    KernelState.PinRequested.advanceMask(params, params)
                }
                output = mixed
            }

            // Rotates left by rotation places: with length 5 and rotation 2, split is 3, so
            // "abcde" becomes "cdeab".
            if (rotation > 0) {
                val clear = CharArray(length)
                java.lang.System.arraycopy(output, 0, clear, 0, length)
                val split = length - rotation
                java.lang.System.arraycopy(clear, 0, output, split, rotation)
                java.lang.System.arraycopy(clear, rotation, output, 0, split)
            }

            // Reverses the buffer, so "abc" becomes "cba".
            if (flag) {
                val out = CharArray(length)
                params.position = 0
                while (params.position < length) {
                    out[params.position] = output[length - params.position - 1]
                    params.position++
                }
                output = out
            }

            // Shifts every character down by the offset entry; an offset of 4 turns 'e' into 'a'.
            if (offset > 0) {
                params.position = 0
                while (params.position < length) {
                    output[params.position] = output[params.position] - lookupIndices[2]
                    params.position++
                }
            }
            result[0] = String(output)
        }

        // Rebuilds an encoded string by reverse lookup in the key character table and stores it in result[0].
        private fun decodeIndexedString(text: String?, byteText: String?, codes: IntArray?, offset: Int, result: Array<Any?>) {
            val bytes = byteText?.toByteArray(charset(""))
            val chars = text?.toCharArray()
            val cursor = InternalReaderinitReader1()
            val keyTable = CharArray(keyChars.size) { WeldariaDeviceManager.decodeTableChar(keyChars[it]) }
            val key = WeldariaDeviceManager.decodeKey(keySeed)

            // Reverse mode is checked first, so with both flags as initialized only this byte
            // branch runs.
            if (useReverseMode) {
                cursor.length = bytes!!.size
                val out = CharArray(cursor.length)
                cursor.index = 0
                while (cursor.index < cursor.length) {
                    out[cursor.index] = keyTable[bytes[cursor.length - 1 - cursor.index] + offset] - key
                    InternalReaderonDeclinedOutcome1.advanceIndex(cursor, cursor)
                }
                result[0] = String(out)
                return
            }

            // Unlike the byte branch, this one subtracts offset from each character code.
            if (useForwardMode) {
                cursor.length = chars!!.size
                val out = CharArray(cursor.length)
                cursor.index = 0
                while (cursor.index < cursor.length) {
                    out[cursor.index] = keyTable[chars[cursor.length - 1 - cursor.index].code - offset] - key
                    InternalReaderonDeclinedOutcome1.advanceIndex(cursor, cursor)
                }
                result[0] = String(out)
                return
            }

            // Reached only when both mode flags are false.
            cursor.length = codes!!.size
            val out = CharArray(cursor.length)
            cursor.index = 0
            while (cursor.index < cursor.length) {
                out[cursor.index] = keyTable[codes[cursor.length - 1 - cursor.index] - offset] - key
                cursor.index++
            }
            result[0] = String(out)
        }
    }
}
